/*
 * Paints a row background split at its horizontal middle into two colors that pickColor takes from
 * the current item, and draws a one-pixel line along the bottom. It then writes the item's type
 * name turned a quarter turn counterclockwise, so it reads from bottom to top. setItem must supply
 * an item before the first draw.
 */
package app.alrafen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import app.ids.AttrIds;
import app.ids.ColorIds;
import app.ids.ResourceIds;
import app.orderpanel.OrderPanel;
import app.resources.AndroidResources;
import utils.CommonUtils2;

import atws.shared.ui.BaseDrawable;
import atws.shared.util.BaseUIUtil;

/** Draws a two-colored row background with a rotated label. */
public class SideIndicatorDrawable extends BaseDrawable {

    public OrderPanel.Column item;

    public TextPaint textPaint;

    public Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    public int lastHeight = Integer.MAX_VALUE;
    public String lastText = "";
    public int textX;
    public float textY;

    public static final float labelTextSize = AndroidResources.getDimension2(ResourceIds.side_label_text_size);
    public int textColor, lineColor;

    public SideIndicatorDrawable(TextPaint textPaint, Context context) {
        this.textPaint = textPaint;
        textColor = AndroidResources.getColor(ColorIds.side_label_text);
        lineColor = BaseUIUtil.getThemeColor(context, AttrIds.side_indicator_line);
    }

    public TextPaint getTextPaint() {
        return textPaint;
    }

    /**
     * Starts from labelTextSize and lets the auto-size helper fit the text to 95 percent of the
     * height, for example 95 for a height of 100. Because the text is rotated, the height is the
     * length it runs along, so textX centers it there and textY = size - descent keeps the glyphs
     * inside.
     */
    public final void layoutText(int height, String text) {
        textPaint.setTextSize(labelTextSize);
        int maxTextSize = (int) (height * 0.95);
        BaseUIUtil.setTextWithAutoSize(textPaint, text, maxTextSize);
        textPaint.getFontMetrics(fontMetrics);
        textX = (int) ((height - textPaint.measureText(text)) / 2);
        textY = textPaint.getTextSize() - fontMetrics.descent;
    }

    /**
     * Index 0 uses the code unless it is -1. Any other index, or a code of -1, uses the mask, or
     * the offset when the mask is also -1. Example: code 5, mask -1 and offset 9 give 5 for the
     * left half and 9 for the right.
     */
    public final int pickColor(int idx) {

        int color = item.getCode();
        int notSelColor = item.getMask();
        if (idx != 0 || color == -1) {
            if (notSelColor != -1) {
                color = notSelColor;
            } else {
                color = item.getOffset();
            }
        }
        return color;
    }

    public OrderPanel.Column getItem() {
        return item;
    }

    @Override
    public void draw(Canvas canvas) {

        final Rect bounds = getBounds();
        final int xMiddle = (int) bounds.exactCenterX();

        // left side
        textPaint.setColor(pickColor(0));
        canvas.drawRect(0, 0, xMiddle, bounds.bottom, textPaint);

        // right side
        textPaint.setColor(pickColor(1));
        canvas.drawRect(xMiddle, 0, bounds.right, bounds.bottom, textPaint);

        Paint linePaint = sharedPaint;
        linePaint.setColor(lineColor);
        final float lineY = bounds.bottom - 1;
        canvas.drawLine(0, lineY, bounds.right, lineY, linePaint);

        final String text = item.getTypeName();
        // With no type name the two halves and the line are still drawn; only the label is
        // skipped.
        if (!CommonUtils2.isNotEmpty(text)) {
            return;
        }

        final int height = bounds.height();
        if (lastHeight != height || CommonUtils2.equalStrings(lastText, text)) {
            layoutText(height, text);
        }
        textPaint.setColor(textColor);
        canvas.save();
        // Rotating by -90 turns the x axis upward, and the translation by -height moves the origin
        // to the bottom-left, so the text runs upward from the bottom edge.
        canvas.rotate(-90);
        canvas.translate(-height, 0);
        canvas.drawText(text, textX, textY, textPaint);
        canvas.restore();
    }

    public void setItem(OrderPanel.Column item) {
        this.item = item;
    }
}
