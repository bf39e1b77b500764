package atws.shared.ui.table;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import atws.app.R;

/**
 * Header cell of a sortable column: its background marks the sort column and an arrow at the end
 * shows the direction (a faded arrow when the column is sorted by absolute value).
 */
public class SortableHeaderView extends TextView {
    private static final long SORT_ANIMATION_DURATION = 300;
    private static final int ABS_SORTED_ALPHA = 128;

    private ValueAnimator m_animator;

    public SortableHeaderView(Context context) {
        super(context);
    }

    public SortableHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SortableHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param ascending null when the column is not sorted: no arrow is shown
     */
    public void setSorting(int bgColor, Boolean ascending, boolean absSorted) {
        if (m_animator != null) {
            m_animator.cancel();
            m_animator = null;
        }
        setBackgroundColor(bgColor);
        Drawable arrow = null;
        if (ascending != null) {
            arrow = getResources().getDrawable(ascending ? R.drawable.ic_scanner_up : R.drawable.ic_scanner_down, getContext().getTheme()).mutate();
            if (absSorted) {
                arrow.setAlpha(ABS_SORTED_ALPHA);
            }
        }
        setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrow, null);
    }

    /**
     * Shows a new sort state: the background fades from the ascending colour to the descending one
     * (the colour of a sorted column) and the arrow switches at once.
     */
    public void animateSortChange(int ascendingColor, final int descendingColor, final Boolean ascending, final boolean absSorted) {
        setSorting(ascendingColor, ascending, absSorted);
        final ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), ascendingColor, descendingColor);
        animator.setDuration(SORT_ANIMATION_DURATION);
        animator.addUpdateListener(a -> setBackgroundColor((Integer) a.getAnimatedValue()));
        m_animator = animator;
        animator.start();
    }
}
