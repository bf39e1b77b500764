/*
 * Forwards each touch on a root view to a list of TouchDelegates, each enlarging one child view's
 * hit area; the group's own bounds are an empty rectangle.
 */
package atws.shared.util;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class TouchDelegateGroup extends TouchDelegate {

    public static final Rect emptyRect = new Rect();

    public final List<TouchDelegate> delegates = new ArrayList<TouchDelegate>();

    public TouchDelegateGroup(View rootView) {
        super(emptyRect, rootView);
    }

    public void clearDelegates() {
        delegates.clear();
    }

    public void expandTouchArea(final View view, final int top, final int left, final int bottom, final int right) {
        // Posted so getHitRect reads bounds after layout; offsets add to edges, so top=-10,
        // left=-10, bottom=10, right=10 grows the area by 10 on every side.
        view.post(new Runnable() {
            public void run() {
                Rect bounds = new Rect();
                view.getHitRect(bounds);
                bounds.right += right;
                bounds.left += left;
                bounds.top += top;
                bounds.bottom += bottom;
                TouchDelegate delegate = new TouchDelegate(bounds, view);
                delegates.add(delegate);
            }
        });
    }

    public void expandTouchAreaByRect(View view, Rect rect) {
        expandTouchArea(view, rect.top, rect.left, rect.bottom, rect.right);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = false;
        float x = event.getX();
        float y = event.getY();
        for (TouchDelegate delegate : delegates) {
            // Each delegate gets the original coordinates, since TouchDelegate may move the event;
            // the result is true if any delegate consumed it.
            event.setLocation(x, y);
            boolean delegateResult = delegate.onTouchEvent(event);
            consumed |= delegateResult;
        }
        return consumed;
    }
}
