/*
 * Draws a tinted glyph with a small chevron above it, both placed from the bounds cached by the
 * setBounds overrides. The chevron points down or up according to the down flag, and alpha and
 * color filters are forwarded to both parts.
 */
package atws.shared.ui.component;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.ids.ColorIds;
import app.ids.DrawableIds;
import app.ids.ResourceIds;
import app.resources.AndroidResources;

public class ChevronArrowDrawable extends Drawable {
    public Drawable glyph;
    public Chevron chevron;
    /**
     * Initialised before the constructor body runs, so initParts can already use it.
     */
    public final int tintColor = AndroidResources.getColor(ColorIds.chevron_tint);
    public boolean down = false;

    public int height;
    public int width;
    public int top;
    public int left;

    public ChevronArrowDrawable() {
        initParts();
    }

    /**
     * Example: bounds 0,0,96,160 give a centre of 48,10 and half sizes 16 by 10, so the chevron
     * fills y 0 to 20, the top eighth, ending where the glyph begins.
     */
    public final void drawChevron(Canvas canvas) {
        int cx = left + width / 2;
        int cy = top + height / 16;
        // The half sizes depend only on the bounds size, so nonzero bounds offsets just move the shapes.
        int halfWidth = width / 6;
        int halfHeight = height / 16;

        chevron.setDirection(down ? Chevron.Direction.DOWN : Chevron.Direction.UP);
        chevron.setBounds(cx - halfWidth, cy - halfHeight, cx + halfWidth, cy + halfHeight);
        chevron.draw(canvas);
    }

    /**
     * Same bounds 0,0,96,160: centre 48,90 and half sizes 40 by 70 put the glyph at x 8 to 88 and
     * y 20 to 160, so it fills the lower seven eighths under the chevron.
     */
    public final void drawGlyph(Canvas canvas) {
        int cx = left + width / 2;
        int cy = top + 9 * height / 16;
        int halfWidth = 5 * width / 12;
        int halfHeight = 7 * height / 16;

        glyph.setBounds(cx - halfWidth, cy - halfHeight, cx + halfWidth, cy + halfHeight);
        glyph.draw(canvas);
    }

    public final void initParts() {
        glyph = AndroidResources.getDrawable(DrawableIds.chevron_glyph);
        // mutate keeps the color filter from reaching other users of the same resource drawable.
        glyph.mutate();
        glyph.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.MULTIPLY));

        chevron = new Chevron();
        chevron.setStrokeWidth(AndroidResources.getDimensionPixels(ResourceIds.chevron_stroke_width));
        chevron.setColor(tintColor);
    }

    public final void updateBounds(int left, int top, int right, int bottom) {
        this.height = bottom - top;
        this.width = right - left;
        this.top = top;
        this.left = left;
    }

    @Override
    public void draw(Canvas canvas) {
        drawGlyph(canvas);
        drawChevron(canvas);
    }

    /**
     * Only stores the flag; the new direction appears at the next draw.
     */
    public void setDown(boolean down) {
        this.down = down;
    }

    @Override
    public void setAlpha(int alpha) {
        glyph.setAlpha(alpha);
        chevron.setAlpha(alpha);
    }

    @Override
    public void setBounds(Rect bounds) {
        super.setBounds(bounds);
        updateBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        glyph.setColorFilter(cf);
        chevron.setColorFilter(cf);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        updateBounds(left, top, right, bottom);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
