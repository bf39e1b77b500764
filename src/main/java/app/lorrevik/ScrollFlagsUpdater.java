/*
 * After each global layout, turns the toolbar's scroll flag on or off so the app bar collapses
 * only when the scroll view's content is taller than the space it has. It then runs pendingAction,
 * if one is set, exactly once and clears it. It works only once registered as a global layout
 * listener, and callers set pendingAction to run after the next layout pass.
 */
package app.lorrevik;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.android.material.appbar.AppBarLayout;

import utils.CommonUtils2;

public class ScrollFlagsUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

    public final View toolbar;
    public final ViewGroup scrollView;
    public Runnable pendingAction;

    public ScrollFlagsUpdater(View toolbar, ViewGroup scrollView) {
        this.toolbar = toolbar;
        this.scrollView = scrollView;
    }

    @Override
    public void onGlobalLayout() {
        View scrollChild = scrollView.getChildAt(0);
        if (scrollChild != null) {
            // The height the content needs includes the scroll view's top and bottom padding.
            int needHeight = scrollChild.getHeight()
                    + scrollView.getPaddingTop()
                    + scrollView.getPaddingBottom();
            AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            // toolbar scrolling is only enabled while the content does not fit
            if ((layoutParams.getScrollFlags() & AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL) > 0) {
                // With exit-until-collapsed the toolbar keeps its minimum height, so that height
                // is added back to the space. Example: scroll view 1000, toolbar 200, minimum 56,
                // so scrolling turns off when the content needs at most 856.
                if ((layoutParams.getScrollFlags() & AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED) > 0) {
                    if (needHeight <= scrollView.getHeight() - toolbar.getHeight() + toolbar.getMinimumHeight()) {
                        layoutParams.setScrollFlags(layoutParams.getScrollFlags() & ~AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
                        // requestLayout makes the AppBarLayout apply the changed scroll flags.
                        toolbar.requestLayout();
                    }
                } else if (needHeight <= scrollView.getHeight() - toolbar.getHeight()) {
                    layoutParams.setScrollFlags(layoutParams.getScrollFlags() & ~AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
                    toolbar.requestLayout();
                }
            } else {
                // Scrolling turns back on only when the content is taller than the whole scroll
                // view; for heights between the two thresholds the flag is left as it is.
                if (needHeight > scrollView.getHeight()) {
                    layoutParams.setScrollFlags(layoutParams.getScrollFlags() | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
                    toolbar.requestLayout();
                }
            }
        } else {
            CommonUtils2.logWarning("ScrollView doesn't have a child in Order Edit screen. It is strange.");
        }
        // The pending action runs after the flag check, even when the scroll view has no child,
        // and is then cleared so it runs only once.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }
}
