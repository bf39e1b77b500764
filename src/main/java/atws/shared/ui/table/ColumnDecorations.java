/*
 * Collects static helpers that decorate table cells: counting pip digits in a price string,
 * applying frozen-diamond and tick markers to FixedColumnTextView cells, and drawing an arrow or a
 * dot on a cell's canvas. Decorations are applied only to views of the matching type, so other
 * TextViews are left unchanged. The drawing helpers mirror their geometry under right-to-left
 * layout and use the cell's own paint.
 */
package atws.shared.ui.table;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import common.BaseUtils;

import contract.Tick;

import app.ids.ResourceIds;
import app.resources.AndroidResources;

public class ColumnDecorations {
    /**
     * Pixel sizes read once from dimension resources when the class loads.
     */
    public static final int tickSize = AndroidResources.getDimensionPixels(ResourceIds.tickSize);
    public static final int diamondSize = AndroidResources.getDimensionPixels(ResourceIds.diamondSize);
    public static final int defaultDecorationOffset = AndroidResources.getDimensionPixels(ResourceIds.decorationOffset);

    /**
     * Returns value length minus the index of the first '.' minus pointColor, with zero for empty
     * text, a non-positive pointColor, no point, a point at index 0, or a negative result.
     * Example: "1.23456" with 3 gives 7 - 1 - 3 = 3; "1.2" with 3 gives -1, so 0.
     */
    public static int countDecimalDigits(CharSequence value, int pointColor) {
        int result = 0;
        // The count is only done when BaseUtils.isNotEmpty(value) is true and pointColor is
        // positive.
        if (BaseUtils.isNotEmpty(value) && !BaseUtils.isNotPositive(pointColor)) {
            int pointIndex = value.toString().indexOf('.');

            int digitsAmount = 0;
            if (pointIndex > 0) {
                // substracting pointColor as we need only "pip digits"
                digitsAmount = value.length() - pointIndex - pointColor;
            }

            if (digitsAmount >= 0) {
                result = digitsAmount;
            }
        }

        return result;
    }

    public static int getPips(PrecisionProvider provider, String value) {
        // A null provider means no precision is known, so zero pips are reported.
        return provider != null ? countDecimalDigits(value, provider.getPrecision()) : 0;
    }

    public static void applyDiamond(TextView cellText, int frozen) {
        applyDiamondOffset(cellText, frozen, defaultDecorationOffset);
    }

    public static void applyDiamondOffset(TextView cellText, int frozen, int diamondDecorationOffset) {
        if (cellText instanceof FixedColumnTextView) {

            FixedColumnTextView textView = (FixedColumnTextView) cellText;
            CharSequence text = cellText.getText();

            textView.diamondDecorationOffset(diamondDecorationOffset);
            // The frozen marker is shown only when frozen equals 6 and the cell text is a valid
            // symbol; null text is tested as an empty string, and in every other case the marker
            // is cleared.
            textView.frozenDecoration(frozen == 6 &&
                    BaseUIUtil.isValidSymbol(text != null ? text.toString() : ""));
        }
    }

    public static void applyTick(TextView cellText, int quoteStyle) {
        applyTickOffset(cellText, quoteStyle, defaultDecorationOffset);
    }

    public static void applyTickOffset(TextView cellText, int quoteStyle, int tickDecorationOffset) {
        if (cellText instanceof FixedColumnTextView) {
            FixedColumnTextView textView = (FixedColumnTextView) cellText;

            textView.tickDecorationOffset(tickDecorationOffset);
            // The tick direction is derived from quoteStyle; the offset is set first so the tick
            // is placed with the new spacing.
            textView.tick(Tick.tickByDirection(quoteStyle));
        }
    }

    public static void setPips(PrecisionProvider precisionProvider, TextView textView, String value) {
        // Views that do not listen for pips are ignored
        if (textView instanceof PipListener) {
            int precision = getPips(precisionProvider, value);
            ((PipListener) textView).pips(precision);
        }
    }

    /**
     * Draws a filled diamond-shaped arrow, offset wide and tall, whose near point sits arrowWidth
     * in from the leading edge at the cell's vertical centre. Example, left-to-right, left 0,
     * offset 10, arrowWidth 4, centre 20: points (4,20), (9,15), (14,20), (9,25).
     */
    public static void drawArrow(TextView cellText, Canvas c, int offset, int arrowWidth) {
        TextPaint cellPaint = cellText.getPaint();
        Rect rec = new Rect();
        cellText.getDrawingRect(rec);
        Path arrowPath = new Path();

        if (BaseUIUtil.isRtl()) {
            int from = rec.right - arrowWidth;
            arrowPath.moveTo(from, rec.centerY());
            int half = offset / 2;
            arrowPath.lineTo(from - half, rec.centerY() - half);
            arrowPath.lineTo(from - offset, rec.centerY());
            arrowPath.lineTo(from - half, rec.centerY() + half);
        } else {
            int from = rec.left + arrowWidth;
            arrowPath.moveTo(from, rec.centerY());
            int half = offset / 2;
            arrowPath.lineTo(from + half, rec.centerY() - half);
            arrowPath.lineTo(from + offset, rec.centerY());
            arrowPath.lineTo(from + half, rec.centerY() + half);
        }

        arrowPath.close();

        c.drawPath(arrowPath, cellPaint);
    }

    public static void drawDot(TextView cellText, Canvas c, int circleMargin, int circleColor, int diameter) {
        Paint p = cellText.getPaint();
        int oldColor = p.getColor();
        p.setColor(circleColor);
        Rect rec = new Rect();
        cellText.getDrawingRect(rec);
        if (BaseUIUtil.isRtl()) {
            // circleMargin is the radius, and the centre sits diameter plus circleMargin in from
            // the leading edge.
            c.drawCircle(rec.right - diameter - circleMargin, rec.centerY(), circleMargin, p);
        } else {
            c.drawCircle(rec.left + diameter + circleMargin, rec.centerY(), circleMargin, p);
        }
        // The paint belongs to the text view, so its colour is put back to keep the cell text
        // drawn in its own colour.
        p.setColor(oldColor);
    }
}
