/*
 * Draws an optional coloured underline beneath the first line of text before the normal drawing,
 * so the text paints over the line. A colour of 0 turns the underline off.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;

public class UnderlinedTextView extends AdjustableTextView {
    public UnderlinedTextView(Context context) {
        super(context);
    }

    public UnderlinedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UnderlinedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Starts at 0, which means no underline until underlineColor sets a non-zero colour.
     */
    private int m_underlineColor;

    @Override
    public void draw(Canvas canvas) {
        if (m_underlineColor != 0) {
            final Paint paint = new Paint();
            paint.setStrokeWidth(2);
            paint.setColor(m_underlineColor);

            Rect r = new Rect();
            // Bounds of the first line only, so text wrapping to more lines gets no underline
            // below them.
            int baseline = getLineBounds(0, r);

            // The line sits 15% of the line height below the baseline; with a 40-pixel line height
            // that is 6 pixels.
            float underlineOffset = getLineHeight() * .15f;

            Layout layout = getLayout();
            // Before layout there is no Layout object, and the underline is skipped for that
            // frame.
            if (layout != null) {
                float lineLeft = layout.getLineLeft(0);
                float lineRight = layout.getLineRight(0);
                final float y = baseline + underlineOffset;
                float paddingLeft = getPaddingLeft();
                // Layout positions are relative to the text area, so the left padding is added to
                // both ends to match where the text is drawn.
                canvas.drawLine(lineLeft + paddingLeft, y, lineRight + paddingLeft, y, paint);
            }
        }

        super.draw(canvas);
    }

    public void underlineColor(int color) {
        m_underlineColor = color;
    }
}
