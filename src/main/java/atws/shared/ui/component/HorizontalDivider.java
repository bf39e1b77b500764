/*
 * Draws its text centred in the view with a horizontal line on each side, stopping lineGap short
 * of the text. Sizes and colours are read from resources once, into static fields. onDraw does not
 * call the TextView implementation, so the only text that appears is what this code draws with its
 * own Paint.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import app.ids.ColorIds;
import app.ids.ResourceIds;
import app.resources.AndroidResources;

public class HorizontalDivider extends TextView {
    public static final float lineGap = AndroidResources.getDimensionPixels(ResourceIds.horizontal_divider_text_gap);
    public static final float textSize = AndroidResources.getDimensionPixels(ResourceIds.horizontal_divider_text_size);
    public static final float strokeWidth = AndroidResources.getDimensionPixels(ResourceIds.horizontal_divider_stroke_width);
    public static final int textColor = AndroidResources.getColor(ColorIds.horizontal_divider_text);
    public static final int lineColor = AndroidResources.getColor(ColorIds.horizontal_divider_line);

    public final Paint paint;

    public HorizontalDivider(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void onDraw(Canvas canvas) {
        final String text = getText().toString();

        final float centerY= getMeasuredHeight() / 2;
        final float centerX = getMeasuredWidth() / 2f;
        paint.setTextSize(textSize);
        // The text size is set before measuring, so the width matches the size used when drawing.
        float halfTextWidth = paint.measureText(text) / 2f;

        paint.setColor(lineColor);
        paint.setStrokeWidth(strokeWidth);

        float leftTextBound = centerX - halfTextWidth;
        float rightTextBound = centerX + halfTextWidth;
        // With a 400 px width, 100 px of text and an 8 px gap, the bounds are 150 and 250, so the
        // lines run from 0 to 142 and from 258 to 400.
        canvas.drawLine(0, centerY, leftTextBound - lineGap, centerY, paint);
        canvas.drawLine(rightTextBound + lineGap, centerY, getMeasuredWidth(), centerY, paint);

        paint.setColor(textColor);
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the glyphs sit centred on centerY.
        final float textYOffset = centerY - (paint.descent() + paint.ascent()) / 2.0f;
        canvas.drawText(text, leftTextBound, textYOffset, paint);
    }
}
