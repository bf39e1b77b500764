package atws.shared.activity.orders;

import android.graphics.Rect;
import android.view.View;

import com.google.android.material.appbar.AppBarLayout;

public class AppBarScroller {
    public final AppBarLayout appBar;
    public final View anchorView;

    public AppBarScroller(AppBarLayout appBar, View anchorView) {
        this.appBar = appBar;
        this.anchorView = anchorView;
    }

    /**
     * Collapses the app bar before scrolling; returns whether the scroll request was consumed.
     * Example: a 100 px view with a 48 px anchor requests a 148 px tall rect.
     */
    public boolean collapseAndScrollTo(View view) {
        // extend the requested area by the anchor view's height so the view is not hidden under it
        Rect rect = new Rect();
        view.getDrawingRect(rect);
        rect.bottom += anchorView.getHeight();
        appBar.setExpanded(false);
        return view.requestRectangleOnScreen(rect, false);
    }
}
