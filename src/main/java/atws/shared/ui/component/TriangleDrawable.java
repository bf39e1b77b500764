/*
 * A drawable that fills a triangle inside its bounds, pointing in one of four directions, with an
 * optional outline in a second color. Each draw rebuilds the shared path from the current bounds
 * and colors, so changes show up on the next draw. The setters only store values and request no
 * redraw.
 */
package atws.shared.ui.component;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TriangleDrawable extends Drawable {
    public enum Direction {
        SOUTH,
        NORTH,
        WEST,
        EAST
    }

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    public Direction direction = Direction.SOUTH;
    public int fillColor = Color.RED;
    /**
     * Null means no outline is drawn.
     */
    public Integer strokeColor;

    public TriangleDrawable() { }
    public TriangleDrawable(int fillColor) { this.fillColor = fillColor; }
    public TriangleDrawable(int fillColor, Integer strokeColor) {
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
    }

    public void setFillColor(int color) { this.fillColor = color; }
    public void setDirection(Direction dir) { this.direction = dir; }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        final int width = bounds.width();
        final int height = bounds.height();

        path.reset();

        switch (direction) {
            case WEST:
                // WEST: the tip sits at the middle of the left edge and the base runs along the
                // right edge; EAST mirrors this.
                path.moveTo(bounds.left, bounds.top + height / 2f);
                path.lineTo(bounds.right, bounds.top);
                path.lineTo(bounds.right, bounds.bottom);
                break;
            case EAST:
                path.moveTo(bounds.left, bounds.top);
                path.lineTo(bounds.right, bounds.top + height / 2f);
                path.lineTo(bounds.left, bounds.bottom);
                break;
            case SOUTH:
                // SOUTH, the default, with bounds 0,0,20,10 gives a base from (0,0) to (20,0) and
                // a tip at (10,10).
                path.moveTo(bounds.left, bounds.top);
                path.lineTo(bounds.right, bounds.top);
                path.lineTo(bounds.left + width / 2f, bounds.bottom);
                break;
            case NORTH:
                path.moveTo(bounds.left + width / 2f, bounds.top);
                path.lineTo(bounds.right, bounds.bottom);
                path.lineTo(bounds.left, bounds.bottom);
                break;
        }

        // close adds the third side, so the stroke outlines all three edges.
        path.close();

        // One paint is reused for both passes. Style and color are set for the fill and again for
        // the stroke, whose width is never set here.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        canvas.drawPath(path, paint);

        if (strokeColor != null) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(strokeColor);
            canvas.drawPath(path, paint);
        }
    }

    @Override public void setAlpha(int alpha) {} // ignored
    @Override public void setColorFilter(ColorFilter colorFilter) {}
    /**
     * Reports translucent because the corners outside the triangle are left undrawn; alpha and
     * color filters have no effect.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
