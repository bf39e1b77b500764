package atws.shared.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.List;

/**
 * Behavior for a scrolling view laid out together with an AppBarLayout and a bottom sheet.
 * <p>
 * The height available to the child is the container height minus the app bar (taking into account whether the
 * app bar is expanded or collapsed) and minus the bottom sheet (its full height when expanded, its peek height otherwise).
 * <p>
 * This class locates the dependencies of its child when needed. For
 * {@link android.view.ViewGroup.LayoutParams#MATCH_PARENT} it sets the height of the child to the viewport it can have
 * in the current state of the dependency views. {@link android.view.ViewGroup.LayoutParams#WRAP_CONTENT} is not
 * supported when a bottom sheet is present.
 */
public class ShrinkBehavior extends AppBarLayout.ScrollingViewBehavior {

    /**
     * The four fields below are only set during a single measure or dependency pass, then cleared
     * so no views are held between passes.
     */
    private AppBarLayout.Behavior m_appBarBehavior;

    private AppBarLayout m_appBarLayout;

    private BottomSheetBehavior m_bottomSheetBehavior;

    private View m_bottomSheet;


    public ShrinkBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /*
     * Clear links between views after use.
     */
    private void clearDependencies() {
        m_appBarLayout = null;
        m_appBarBehavior = null;
        m_bottomSheet = null;
        m_bottomSheetBehavior = null;
    }

    /*
     * Get dependencies of current view.
     */
    private void locateDependencies(List<View> dependencies) {
        // Takes the first app bar and the first bottom sheet found, and stops early once both are
        // located. Fields that are already set are not replaced.
        for(int i = 0, size = dependencies.size(); i < size; i++) {
            View dependency = dependencies.get(i);
            CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams)(dependency.getLayoutParams())).getBehavior();
            if(m_appBarBehavior == null && (behavior instanceof AppBarLayout.Behavior)) {
                m_appBarBehavior = (AppBarLayout.Behavior)behavior;
                m_appBarLayout = (AppBarLayout) dependency;
                if(m_bottomSheetBehavior != null) {
                    break;
                }
            } else if (m_bottomSheetBehavior == null && (behavior instanceof BottomSheetBehavior)) {
                m_bottomSheetBehavior = (BottomSheetBehavior)behavior;
                m_bottomSheet = (View) dependency;
                if(m_appBarBehavior != null) {
                    break;
                }
            }
        }
    }

    /*
     * Get calculated height for current view. All views should be laid at this point.
     */
    private int calculateHeight(int parentHeight) {
        // Requires both the app bar and the bottom sheet to be located; a null app bar here would
        // throw. When the bar is offset (collapsed), its scroll range is given back. Example:
        // parent 1000, bar 200 with range 150, offset not 0, peek 100 gives 1000 - 200 + 150 - 100
        // = 850.
        int heightUsed = parentHeight - m_appBarLayout.getHeight();
        int totalRange = m_appBarLayout.getTotalScrollRange();
        if(m_appBarBehavior.getTopAndBottomOffset() != 0) {
            heightUsed += totalRange;
        }
        int heightAvailable = heightUsed - (m_bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ? m_bottomSheet.getHeight() : m_bottomSheetBehavior.getPeekHeight());

        return heightAvailable;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // also depend on a bottom sheet
        return ((CoordinatorLayout.LayoutParams) dependency.getLayoutParams()).getBehavior() instanceof BottomSheetBehavior || super.layoutDependsOn(parent, child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // only MATCH_PARENT and WRAP_CONTENT heights are handled here
        final int heightLP = child.getLayoutParams().height;
        if (heightLP != CoordinatorLayout.LayoutParams.MATCH_PARENT && heightLP != CoordinatorLayout.LayoutParams.WRAP_CONTENT) {
            return super.onDependentViewChanged(parent, child, dependency);
        }
        // locate dependencies
        locateDependencies(parent.getDependencies(child));

        // A bottom sheet alone does not guarantee an app bar was found, and calculateHeight
        // dereferences the app bar.
        if (m_bottomSheetBehavior != null && m_appBarBehavior != null) {
            // all dependencies should be located
            final int heightUsed = calculateHeight(parent.getHeight());
            switch (heightLP) {
                case CoordinatorLayout.LayoutParams.MATCH_PARENT:
                    // MATCH_PARENT fills remaining space, so height should be updated
                    if (heightUsed != child.getHeight()) {
                        child.requestLayout();
                        clearDependencies();
                        return false;
                    }
                    break;

                case CoordinatorLayout.LayoutParams.WRAP_CONTENT:
                    // not implemented yet
                    throw new UnsupportedOperationException("Child with WRAP_CONTENT is not supported by ShrinkBehavior. It should be implemented if needed.");

            }
        }
        clearDependencies();
        return super.onDependentViewChanged(parent, child, dependency);
    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        final boolean result = super.onMeasureChild(parent, child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
        if (result) {
            locateDependencies(parent.getDependencies(child));
            // Until both views exist and have been laid out, the default measure from super is
            // kept.
            if(m_appBarLayout == null || m_bottomSheet == null || !m_appBarLayout.isLaidOut() || !m_bottomSheet.isLaidOut()) {
                clearDependencies();
                return true;
            }
            int height = child.getMeasuredHeight();
            // An offset of 0 is treated as expanded: the scroll range is subtracted, unlike
            // calculateHeight, which adds it when the offset is non-zero.
            if(m_appBarBehavior.getTopAndBottomOffset() == 0) {
                height -= m_appBarLayout.getTotalScrollRange();
            }

            height -= (m_bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ? m_bottomSheet.getMeasuredHeight() : m_bottomSheetBehavior.getPeekHeight());

            // MATCH_PARENT gets exactly the remaining height; anything else is capped at it.
            final int measureSpec = View.MeasureSpec.makeMeasureSpec(height, child.getLayoutParams().height == CoordinatorLayout.LayoutParams.MATCH_PARENT ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST);
            parent.onMeasureChild(child, parentWidthMeasureSpec, widthUsed, measureSpec, heightUsed);
            clearDependencies();
            return true;
        }
        return false;
    }

}
