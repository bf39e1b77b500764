/*
 * Keeps an AppBarLayout fixed inside a CoordinatorLayout by answering every touch and
 * nested-scroll callback with "not handled" and doing nothing else. Because onStartNestedScroll
 * declines, the coordinator does not follow up with the other nested callbacks for that gesture,
 * and the empty overrides also keep the base behavior from moving the bar if they are called
 * anyway.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class NoScrollBehavior extends AppBarLayout.Behavior
{
    public NoScrollBehavior()
    {
    }

    /**
     * Needed when the behavior is named in a layout XML attribute, since CoordinatorLayout creates
     * such behaviors through this constructor.
     */
    public NoScrollBehavior( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    @Override
    public boolean onInterceptTouchEvent( CoordinatorLayout parent, AppBarLayout child, MotionEvent ev )
    {
        // Returning false leaves drags to the children, so the bar cannot be dragged open or
        // closed.
        return false;
    }

    @Override
    public boolean onTouchEvent( CoordinatorLayout parent, AppBarLayout child, MotionEvent ev )
    {
        return false;
    }

    @Override
    public boolean onStartNestedScroll( CoordinatorLayout parent, AppBarLayout child, View directTargetChild, View target, int nestedScrollAxes, int type )
    {
        // Declining here is what detaches the bar from the scrolling content.
        return false;
    }

    @Override
    public void onNestedScroll( CoordinatorLayout coordinatorLayout, AppBarLayout abl, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, int[] consumed )
    {

    }

    @Override
    public void onStopNestedScroll( CoordinatorLayout coordinatorLayout, AppBarLayout abl, View target, int type )
    {
    }

    @Override
    public void onNestedScrollAccepted( CoordinatorLayout coordinatorLayout, AppBarLayout child, View directTargetChild, View target, int nestedScrollAxes, int type )
    {
    }

    @Override
    public void onNestedPreScroll( CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed, int type )
    {
    }

    @Override
    public boolean onNestedPreFling( CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, float velocityX, float velocityY )
    {
        return false;
    }

    @Override
    public boolean onNestedFling( CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, float velocityX, float velocityY,
            boolean consumed )
    {
        return false;
    }
}
