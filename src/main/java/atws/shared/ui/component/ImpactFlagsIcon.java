/*
 * Shows the impact flags drawable and, when a count string is set, a count badge, using the sizing
 * and drawing state inherited from ScaledIconView. setCount stores the text on both this view and
 * iconSizer, then asks for a redraw and a new layout.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import app.ids.AttrIds;
import app.ids.DrawableIds;

import utils.CommonUtils2;

public class ImpactFlagsIcon extends ScaledIconView {
    public String count;

    public ImpactFlagsIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getIconColor() {
        return AttrIds.impact_flags_icon_color;
    }

    @Override
    public Rect computeDrawBounds(int containerWidth, int containerHeight) {
        // Starts at the left edge and ends at the bottom edge, so only the top and right paddings
        // inset the icon.
        return new Rect(0, getPaddingTop(), containerWidth - getPaddingRight(), containerHeight);
    }

    @Override
    public void prepareMeasure(int contentWidth, int contentHeight) {
        // The badge is measured only when there is a count.
        if (CommonUtils2.isNotEmpty(count))
            iconSizer.measureBadge(bounds, count);
    }

    @Override
    public int getIconDrawable() {
        return DrawableIds.impact_flags;
    }

    @Override
    public void onDraw(Canvas canvas) {
        //Draw item icon
        canvas.drawBitmap(icon, iconBounds, drawBounds, paint);

        //Draw count badge
        iconSizer.drawBadge(canvas, bounds.height(), getMeasuredWidth() - bounds.width(), 0f, iconOffset);
    }

    /**
     * Does nothing, and leaves count as it was, while iconSizer is null. requestLayout makes
     * prepareMeasure measure the badge again for the new text.
     */
    public void setCount(String newCount) {
        if (iconSizer != null) {
            count = newCount;
            iconSizer.setText(newCount);
            invalidate();
            requestLayout();
        }
    }
}
