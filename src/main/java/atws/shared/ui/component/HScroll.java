/*
 * Detects horizontal swipes that go past the edge of this scroll view's content and reports their
 * direction to a SwipeListener. Each gesture's start X and scroll offset are recorded; on release,
 * the finger travel minus the distance the content itself scrolled is compared against a
 * tolerance. Both the intercept and touch callbacks pass events through handleTouchEvent, which
 * also forwards them so an attached table adapter switches between an idle and an active pace
 * while a finger is down.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import atws.shared.ui.table.BaseTableAdapter;
import atws.shared.util.BaseUIUtil;

import control.Control;

import app.navigation.AppPlatformHolder;

import utils.CommonUtils2;

/**
 * Horizontal scroll view that reports swipes beyond its scroll range to a listener
 */
public class HScroll extends HorizontalScrollView {
    /**
     * Computed once when the class loads, as a quarter of the screen's short side; a 1080 px short
     * side gives 270 px.
     */
    public static final float swipeTolerance = (float) (0.25 * BaseUIUtil.getScreenShortSide(AppPlatformHolder.getApplicationHolder().getApplication()));
    /**
     * Float.MAX_VALUE means no gesture start is recorded; onTouchUp resets it to this value.
     */
    public float touchStartX = Float.MAX_VALUE;
    public int startScrollX;

    public BaseTableAdapter<?> tableView;
    /**
     * A zero activeKey turns off forwarding to tableView, whatever idleKey holds.
     */
    public long activeKey;
    public long idleKey;

    public SwipeListener swipeListener;

    public HScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns -1 when there is no child, which getScrollMax treats as having no scroll range.
     */
    private int getChildWidth() {
        View child = getChildAt(0);
        int width = -1;
        if (child != null)
            width = child.getWidth();

        return width;
    }

    public final void log(String s) {
        if (Control.isExtLogEnabled()) {
            CommonUtils2.logMessageWithFlag("HScroll:" + s, true);
        }
    }

    /**
     * Notifies the listener about a swipe; the right param tells the direction.
     */
    public final void notifySwipe(boolean right) {
        if (swipeListener != null)
            swipeListener.onSwipe(right);

        if (Control.isExtLogEnabled())
            log("Swipe right:" + right);
    }

    public final void handleTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // A MOVE with no recorded start opens the gesture here, so onTouchUp still has a
                // start point to measure from.
                if (touchStartX == Float.MAX_VALUE) {
                    onTouchDown(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp(ev);
                break;
        }

        // Runs for every action, after the swipe bookkeeping above.
        forwardToTable(ev);
    }

    public void onTouchDown(MotionEvent ev) {
        touchStartX = ev.getX();
        startScrollX = getScrollX();

        if (Control.isExtLogEnabled())
            log("Start delta: txS:" + touchStartX + " scrlxS:" + startScrollX);
    }

    /**
     * Check if swipe was finished within scrollable view and shift page if necessary 
     */
    public final void onTouchUp(MotionEvent ev) {
        float tx = ev.getX();
        int scrollx = getScrollX();
        float dx = tx - touchStartX;

        // Removes the part of the finger travel that the content absorbed by scrolling: a finger
        // moving +400 while scrollX drops from 300 to 0 leaves delta = 400 - 300 = 100, below a
        // 270 tolerance.
        float delta = dx - (startScrollX - scrollx);

        int max = getScrollMax();
        int widht = getChildWidth();

        if (Control.isExtLogEnabled())
            log("UP delta:" + delta + " tolerance:" + swipeTolerance +
                    " max:" + max + " chld:" + widht +
                    " tx:" + tx + " txS:" + touchStartX +
                    " scrlx:" + scrollx + " scrlxS:" + startScrollX);
        if (delta > swipeTolerance) {
            // A right-moving finger counts only if the content cannot scroll (max < 1) or the
            // gesture began within 10% of the child width of the left end, e.g. within 200 px for
            // a 2000 px child.
            if (max < 1 || Math.abs(startScrollX) < widht * 0.1) {
                notifySwipe(false); //Take into account the fact that we have started in first position of the screen
            }
        } else if (delta < -swipeTolerance) {
            // The mirror case needs the gesture to begin within 10% of the child width of the
            // right end, where scrollX equals max.
            if (max < 1 || Math.abs(startScrollX - max) < widht * 0.1) {
                notifySwipe(true);
            }
        }

        // Clears the start so the next MOVE without a DOWN begins a new gesture.
        touchStartX = Float.MAX_VALUE;
    }

    public final void forwardToTable(MotionEvent ev) {
        // DOWN and MOVE set the idle pace, UP and OUTSIDE restore the active pace; other actions
        // leave it as it is.
        if (tableView != null && activeKey != 0) {
            final int action = ev.getAction();

            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    tableView.setPace(idleKey);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_OUTSIDE:
                    tableView.setPace(activeKey);
                    break;
            }
        }
    }


    /**
     * Child width minus this view's width less its horizontal padding: a 1500 px child in a 1100
     * px view with 50 px padding on each side gives 1500 - 1000 = 500. The result is -1 when there
     * is no child or the child has zero width, and it is negative when the content is narrower
     * than the view.
     */
    public int getScrollMax() {
        int result = -1;
        int width = getChildWidth();

        if (width > 0) {
            int screenW = getWidth();
            int paddings = getPaddingLeft() + getPaddingRight();
            int visibleWidth = screenW - paddings;

            result = width - visibleWidth;
        }

        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        handleTouchEvent(ev);

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            handleTouchEvent(ev);

            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException iae) {
            return true;
        }
    }

    public void setHScrollListener(SwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    public interface SwipeListener {
        void onSwipe(boolean right);
    }
}
