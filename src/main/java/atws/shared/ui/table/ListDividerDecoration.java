/*
 * Draws the theme's list divider over a RecyclerView, spanning the padded width, directly below
 * each child except the last. Children that implement DividerAware can turn off their own divider,
 * while all other children always get one.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ListDividerDecoration extends RecyclerView.ItemDecoration {
    /**
     * Theme attribute array used to read the platform list divider drawable.
     */
    public static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    public interface DividerAware {
        boolean isDividerEnabled();
    }

    public Drawable divider;

    public ListDividerDecoration(Context context) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        divider = styledAttributes.getDrawable(0);
        // The TypedArray is recycled once the drawable has been read, as the platform API
        // requires.
        styledAttributes.recycle();
    }
    
    public Drawable getDivider() {
        return divider;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        // no divider is drawn below the last child
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);
            // Children that do not implement DividerAware always get a divider.
            if (child instanceof DividerAware) {
                if (!((DividerAware)child).isDividerEnabled()) {
                    continue;
                }
            }

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider starts below the child's bottom margin and is as tall as the drawable's
            // intrinsic height. For example, a child bottom of 200, a margin of 4 and a height of
            // 1 give bounds from 204 to 205.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
