/*
 * Hosts a Chevron drawable inside a view and draws it within the view's padded area. Styled
 * attributes are read once in the constructor, and onDraw pushes the view's fields into the
 * chevron every time. The bounds rectangle is created lazily and kept current by onSizeChanged.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.ids.StyleableIds;

import utils.CommonUtils2;

public class ChevronView extends View {

    public Chevron chevron;
    public Chevron.Direction direction;
    public int color;
    public int offset;
    public Rect bounds;
    public boolean padded = true;

    public ChevronView(Context c, AttributeSet a) {
        super(c, a);
        readAttributes(c, a);
    }

    public void setColor(int i) {
        color = i;
        chevron.setColor(color);
        invalidate();
    }

    public final Rect createBounds(int width, int height) {
        return new Rect(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());
    }

    public void setDirection(Chevron.Direction direction) {
        this.direction = direction;
        chevron.setDirection(direction);
        invalidate();
    }

    public final void readAttributes(Context c, AttributeSet a) {
        chevron = new Chevron(c);
        if (a != null) {
            TypedArray ta = c.getTheme().obtainStyledAttributes(a, StyleableIds.ChevronView, 0, 0);
            try {
                // The direction attribute is an index into Direction.values() and defaults to 0,
                // which is LEFT. An out-of-range index throws and is logged, leaving colour,
                // offset and padded at their defaults.
                direction = Chevron.Direction.values()[ta.getInt(StyleableIds.ChevronView_direction, 0)];
                color = ta.getColor(StyleableIds.ChevronView_color, Color.GREEN);
                offset = ta.getDimensionPixelOffset(StyleableIds.ChevronView_offset, 0);
                padded = ta.getBoolean(StyleableIds.ChevronView_padded, true);
            } catch (Exception e) {
                CommonUtils2.logException(e);
            } finally {
                ta.recycle();
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // A zero colour or offset counts as unset, so the chevron keeps its resource colour and
        // stroke width. When set, offset is applied as the stroke width.
        if (this.color != 0) {
            chevron.setColor(this.color);
        }
        if (offset != 0) {
            chevron.setStrokeWidth(this.offset);
        }
        // Passing the direction on every draw runs resolveDirection again, so START and END follow
        // the current layout direction.
        if (direction != null) {
            chevron.setDirection(direction);
        }
        chevron.setPadded(padded);
        // draw only in bounds
        if (bounds == null) {
            bounds = createBounds(getWidth(), getHeight());
        }
        chevron.setBounds(bounds);
        chevron.draw(canvas);
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Once created, the bounds are updated in place and exclude the padding. A 100x50 view
        // with 8 px padding on each side draws into 8,8,92,42.
        if (bounds == null) {
            this.bounds = createBounds(width, height);
        } else {
            this.bounds.set(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());
        }
    }
}
