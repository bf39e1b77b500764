/*
 * Nested scroll view whose scrolling is gated by a bit mask. Children or code set and clear bits
 * to block user touches, size changes or programmatic scrolls, and until the first layout every
 * bit reads as set. Allowed move events feed an over-scroll detector. It reports a top or bottom
 * over-scroll to a listener when a drag passes a tolerance while the view is at an end of its
 * range.
 */
package atws.shared.chart;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

import app.navigation.AppPlatformHolder;

import atws.shared.util.BaseUIUtil;

import utils.CommonUtils2;

/**
 * XScroll
 * Custom ScrollView to allow/disallow scrolling by user.
 */
public class XScroll extends NestedScrollView {

    public static final long USER_SCROLLING = 0x0001; // User is dragging inside a child, blocks scrolling
    public static final long PROGRAMM_SCROLLING = 0x0002; // Programm scrolling, blocks onSizeChanged() and programmatic scrollBy()/scrollTo()
    public static final long RESIZE = 0x0004;
    /**
     * Set by onLayout and never cleared; while it is clear, isScrollBitSet returns true for any
     * bit.
     */
    private static final long LAYOUT_DONE = 0x10000;
    public static final long USER_DOWN = 0x8000; //to differ between user scrolling and just touch down

    private long m_stopScroll = 0;// disallow scrolling on init

    private OverScrollListener m_scrollListener;

    private final OverScrollDetector m_overScrollDetector = new OverScrollDetector();

    public XScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 12 percent of the longest screen side; with a 2000 px side, a drag must move more than 240
     * px.
     */
    private static final float TOLERANCE = (float) (BaseUIUtil.getScreenLongestSide(AppPlatformHolder.getApplicationHolder().getApplication()) * .12);

    public static class OverScrollDetector {
        public OverScrollType type = OverScrollType.NONE;

        /**
         * Float.MAX_VALUE means no start point yet; it is not updated on moves, so each diff is
         * measured from the start point.
         */
        public float lastY = Float.MAX_VALUE;

        public void reset() {
            type = OverScrollType.NONE;
            lastY = Float.MAX_VALUE;
        }

        public OverScrollType detect(int scrollY, int scrollRange, MotionEvent ev) {
            OverScrollType type = OverScrollType.NONE;
            
            if (ev != null) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN || (ev.getAction() == MotionEvent.ACTION_MOVE && lastY == Float.MAX_VALUE)) { // touched, set init
                    lastY = ev.getY();
                }
                if (ev.getAction() == MotionEvent.ACTION_MOVE && lastY != Float.MAX_VALUE) {       // move
                    float diffY = lastY - ev.getY();
                    if (Math.abs(diffY) > TOLERANCE) {
                        // A finger moving up, for example from 500 to 200, gives diffY 300 and a
                        // bottom over-scroll; moving down gives a top one.
                        type = diffY > 0 ? OverScrollType.BOTTOM_OVERSCROLLED : OverScrollType.TOP_OVERSCROLLED;
                    }
                }
            }
            // A repeat of the last reported direction, or a move under the tolerance, returns
            // NONE, so each direction is reported once until it changes or reset runs.
            if (type != OverScrollType.NONE && this.type == type || type == OverScrollType.NONE) {
                return OverScrollType.NONE;
            }
            // Strictly inside the range means not at an end, so the start point is dropped and the
            // next move sets a new one.
            if (scrollY > 0 && scrollY < scrollRange) {
                this.type = OverScrollType.NONE;
                lastY = Float.MAX_VALUE;
                return OverScrollType.NONE;
            }
            this.type = type;
            if (CommonUtils2.isDebugEnabled()) {
            	CommonUtils2.logDebug("OverScroll " + this.type);
            }
            return this.type;
        }
    }

    public XScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XScroll(Context context) {
        super(context);
    }

    private boolean allowScrolling(MotionEvent ev) {
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            m_overScrollDetector.reset();

        // USER_DOWN marks a finger on screen, which lets programmatic scrolls through even while
        // they are locked.
        if (action == MotionEvent.ACTION_DOWN)
            m_stopScroll |= USER_DOWN;
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE)
            m_stopScroll &= ~USER_DOWN;
        
        // Blocked only by USER_SCROLLING or, before the first layout, by LAYOUT_DONE being clear.
        boolean res = !isScrollBitSet(USER_SCROLLING);
        if (res && action == MotionEvent.ACTION_MOVE) {
            notifyListener(getScrollY(), ev);
        }
        return res;
    }

    public void notifyListener(int scrollY, MotionEvent ev) {
        if (m_scrollListener != null) {
            // The listener also receives NONE results.
            m_scrollListener.onOverScroll(m_overScrollDetector.detect(scrollY, getXScrollRange(), ev));
        }
    }

    private int getXScrollRange() {
        // Child height minus the visible height after insets: a 1500 child in a 1000 view with no
        // insets gives 500, never below 0.
        return (getChildCount() > 0) ? Math.max(0, getChildAt(0).getHeight() - (getHeight() - m_paddingBottom - m_paddingTop)) : 0;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (!isScrollBitSet(PROGRAMM_SCROLLING)) {
            super.onSizeChanged(w, h, oldw, oldh);
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        m_stopScroll |= LAYOUT_DONE;
    }

    @Override
    public void scrollBy(int x, int y) {
        // Runs when programmatic scrolling is not locked or a finger is down; before the first
        // layout both checks read true, so it runs.
        if (!isScrollBitSet(PROGRAMM_SCROLLING) || isScrollBitSet(USER_DOWN)) {
            super.scrollBy(x, y);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        if (!isScrollBitSet(PROGRAMM_SCROLLING) || isScrollBitSet(USER_DOWN)) {
            super.scrollTo(x, y);
        }
    }

    public boolean isScrollBitSet(long id) {
        return (m_stopScroll & id) > 0 || (m_stopScroll & LAYOUT_DONE) == 0;
    }

    public void allowScroll(long id) {
        m_stopScroll &= ~id;
        invalidate();
    }

    public void stopScroll(long id) {
        m_stopScroll |= id;
        invalidate();
    }

    public void setOnScrollListener(OverScrollListener l) {
        m_scrollListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (allowScrolling(ev)) {
            try {
                // An IllegalArgumentException from the base class is swallowed, and the event is
                // reported as handled.
                return super.onTouchEvent(ev);
            }
            catch (IllegalArgumentException e) {
            	//we can crash here
            }
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (allowScrolling(ev)) {
            return super.onInterceptTouchEvent(ev);
        } else {
            // Returning false leaves the gesture with the child.
            return false;
        }
    }

    private int m_paddingBottom;
    private int m_paddingTop;

    @Override
    public boolean fitSystemWindows(Rect insets) {
        boolean ret = super.fitSystemWindows(insets);
        // Insets are kept only when the base class applied them; getXScrollRange subtracts them.
        if (ret) {
            m_paddingBottom = insets.bottom;
            m_paddingTop = insets.top;
        }
        return ret;
    }

    public enum OverScrollType {
        TOP_OVERSCROLLED,
        BOTTOM_OVERSCROLLED,
        NONE;
    }

    public interface OverScrollListener {
        public void onOverScroll(OverScrollType type);
    }
}
