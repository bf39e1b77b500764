/*
 * Paints a solid start color over the lower half of the clip area and, above it, a gradient from
 * the start color at the middle to the end color at the top. Each draw fills a rectangle and then
 * draws a bottom-to-top gradient drawable into the upper half.
 */
package atws.shared.ui.component;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class GradientFadeDrawable extends Drawable {

    public final int[] colors;
    public final int startColor;
    public final int endColor;
    public final Rect clipRect = new Rect();
    public final Paint paint = new Paint();

    public GradientFadeDrawable(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        colors = new int[] {this.startColor, this.endColor};
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.getClipBounds(clipRect);
        // Half the clip height, used as an absolute y; for a clip from 0 to 200 the solid part
        // spans 100 to 200 and the gradient spans 0 to 100.
        int midHeight = (clipRect.bottom - clipRect.top) / 2;
        paint.setColor(startColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(clipRect.left, midHeight, clipRect.right, clipRect.bottom, paint);
        // A new gradient is built on every draw from the fixed colors array.
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        gradient.setBounds(clipRect.left, clipRect.top, clipRect.right, midHeight);
        gradient.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {}

    @Override
    public void setColorFilter(ColorFilter colorFilter) {}

    @Override
    public int getOpacity() {
        // Reported as translucent whatever the colors; alpha and color filters are ignored.
        return PixelFormat.TRANSLUCENT;
    }
}
