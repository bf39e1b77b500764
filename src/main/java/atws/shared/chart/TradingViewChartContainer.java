/*
 * Frame layout that watches touches on their way to its children. Once a drag is mainly horizontal
 * and beyond the touch slop, it locks user scrolling on the nearest XScroll ancestor. The lock
 * holds until the finger lifts or the gesture is cancelled. It only observes, so children still
 * receive the events.
 */
package atws.shared.chart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

public class TradingViewChartContainer extends FrameLayout {

    /**
     * Static, so every new instance overwrites it with the scaled slop of its own context.
     */
    public static int touchSlop = 0;

    public TradingViewChartContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        final ViewConfiguration conf = ViewConfiguration.get(getContext());
        touchSlop = conf.getScaledTouchSlop();
    }

    public boolean dragging = false;
    public float downX, downY;

    public void handleTouch(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (!dragging) {
                final float x = ev.getX();
                final float y = ev.getY();

                final float dx = Math.abs(x - downX);
                final float dy = Math.abs(y - downY);

                // Slide detected: prevent parent from scrolling
                if (dx > dy && dx > touchSlop) {
                    // With a slop of 24, dx 30 and dy 10 locks; dx 30 and dy 40 does not, as that
                    // move is mostly vertical.
                    setScrollLocked(XScroll.USER_SCROLLING, true);
                    dragging = true;
                }
            }
        } else if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
            // Unlocks only if this gesture set the lock, then resets for the next gesture.
            if (dragging) {
                setScrollLocked(XScroll.USER_SCROLLING, false);
            }
            dragging = false;
        }
    }

    // Locks or unlocks the given scroll bit on the nearest XScroll parent
    public void setScrollLocked(long bit, boolean locked) {
        ViewParent parent = getParent();
        while (parent != null) {
            if (parent instanceof XScroll) {
                XScroll xscroll = (XScroll) parent;
                if (locked)
                    xscroll.stopScroll(bit);
                else
                    xscroll.allowScroll(bit);
                break;
            }
            parent = parent.getParent();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With no handler the view is not attached, and it intercepts every event.
        if (getHandler() == null)
            return true;
        handleTouch(ev);

        return super.onInterceptTouchEvent(ev);
    }
}
