/*
 * Draws a solid rectangle behind only the text of its host's TextView, not behind the whole view.
 * draw starts from the drawable's bounds and removes the view's padding. It then narrows the
 * horizontal extent to the host's text width on the side the gravity aligns to, flipping that side
 * in right-to-left layouts. A background color of 0 draws nothing.
 */
package atws.shared.ui.table;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.TextView;

import atws.shared.ui.BaseDrawable;
import atws.shared.util.BaseUIUtil;

/**
 * Draws a background onto a canvas for a TextView.
 */
public class TextBackgroundDrawable extends BaseDrawable {

    public interface TextBackgroundHost {
        // Current width of the text in pixels
        float textWidth();

        // TextView which text we draw.
        TextView getTextViewForBg();
    }

    public final TextBackgroundHost host;
    public final Rect textBounds = new Rect();
    public int backgroundColor;
    /**
     * Layout direction, read on the first draw and then kept for later draws.
     */
    public Boolean isRtl;

    public TextBackgroundDrawable(final TextBackgroundHost host) {
        this.host = host;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public void draw(Canvas canvas) {
        if (isRtl == null) {
            isRtl = BaseUIUtil.isRtl();
        }

        // A color value of 0 skips drawing; the check comes after the direction has been cached.
        if (backgroundColor == 0) {
            return;
        }


        // Works on a copy so that the drawable's own bounds stay unchanged.
        copyBounds(textBounds);

        if (host != null && host.getTextViewForBg() != null) {
            TextView tv = host.getTextViewForBg();
            textBounds.right -= tv.getPaddingRight();
            textBounds.left += tv.getPaddingLeft();
            textBounds.bottom -= tv.getPaddingBottom();
            textBounds.top += tv.getPaddingTop();

            // For END gravity in LTR, the rectangle is anchored at the right. For example, bounds
            // from 0 to 200 with 10 px padding on each side become 10 to 190, and a text width of
            // 50 moves left to 140. RTL anchors at the left instead.
            if ((tv.getGravity() & Gravity.END) == Gravity.END) { // justifies right in ltr, or left in rtl
                if (isRtl) {
                    textBounds.right = Math.max((int) (textBounds.left + host.textWidth()), 0);
                } else {
                    textBounds.left = Math.max((int) (textBounds.right - host.textWidth()), 0);
                }
            } else if ((tv.getGravity() & Gravity.START) == Gravity.START) { // justifies left in ltr, or right in rtl
                if (isRtl) {
                    textBounds.left = Math.max((int) (textBounds.right - host.textWidth()), 0);
                } else {
                    textBounds.right = Math.max((int) (textBounds.left + host.textWidth()), 0);
                }
            }

            // Clamps so that padding or text width larger than the bounds never yields a negative
            // width or height.
            if (textBounds.right < textBounds.left) {
                textBounds.right = textBounds.left;
            }

            if (textBounds.bottom < textBounds.top) {
                textBounds.bottom = textBounds.top;
            }
        }


        // The paint comes from BaseDrawable; its color is set fresh on each draw before the
        // rectangle is drawn.
        Paint paint = sharedPaint;
        paint.setColor(backgroundColor);
        canvas.drawRect(textBounds, paint);
    }
}
