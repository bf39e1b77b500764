/*
 * Makes the WebView a nested-scrolling child that reports its vertical scrolling to a parent
 * through NestedScrollingChildHelper. During a touch drag, onTouchEvent works out the step itself,
 * offers it to the parent first, clips it at the top and at a computed limit, and reports the
 * remainder as unconsumed overscroll. Scroll changes outside a touch-driven nested scroll are
 * reported from onScrollChanged as non-touch nested scrolls. m_totalScrollY is the running offset
 * passed to the ScrollChangeListener, and an optional local broadcast carries every overscroll
 * delta.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.NestedScrollingChild3;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ids.StyleableIds;

public class NestedScrollingWebView extends GuardedWebView implements NestedScrollingChild3 {

    public static final String OVERSCROLL_ACTION = "WebViewOverscrollAction";
    public static final String HORIZONTAL_OVERSCROLL = "WebViewHorizontalOverscroll";
    public static final String VERTICAL_OVERSCROLL = "WebViewVerticalOverscroll";

    /**
     * Filled by dispatchNestedPreScroll; index 1 holds the vertical amount the parent consumed.
     */
    private final int[] m_scrollConsumed = new int[2];
    private final int[] m_offsetInWindow = new int[2];
    /**
     * True only from a DOWN whose startNestedScroll found a parent until the next UP or CANCEL.
     */
    private boolean m_isNestedScrolling;
    private int m_totalScrollY = 0;
    /**
     * The vertical step of the last onScrollChanged call, reported as unconsumed scroll when the
     * page reaches the top.
     */
    private int m_lastScrollY = 0;
    private float m_lastY;
    private final NestedScrollingChildHelper m_childHelper;
    private ScrollChangeListener m_verticalScrollChangeListener;
    /**
     * Stays null unless the notifyOverscroll attribute is true, and overScrollBy sends broadcasts
     * only when it is set.
     */
    private LocalBroadcastManager m_localBroadcastManager;

    public NestedScrollingWebView(Context context) {
        super(context);
        // setNestedScrollingEnabled is overridden to delegate to m_childHelper, so the helper must
        // be assigned before that call.
        m_childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
        init(context, null, 0);
    }

    public NestedScrollingWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
        init(context, attrs, 0);
    }

    public NestedScrollingWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m_childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        if (attrs != null) {
            final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.NestedScrollingWebView, defStyleAttr, 0);
            boolean notifyOverscroll = a.getBoolean(StyleableIds.NestedScrollingWebView_notifyOverscroll, false);
            // The typed array is recycled as soon as the flag is read.
            a.recycle();

            if (notifyOverscroll)
                m_localBroadcastManager = LocalBroadcastManager.getInstance(context);
        }
    }

    private void notifyListener() {
        if (m_verticalScrollChangeListener != null) {
            m_verticalScrollChangeListener.onVerticalScroll(m_totalScrollY);
        }
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return m_childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return m_childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return m_childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return m_childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return m_childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return m_childHelper.isNestedScrollingEnabled();
    }

    @Override
    public void onDetachedFromWindow() {
        m_childHelper.onDetachedFromWindow();
        super.onDetachedFromWindow();
    }

    @Override
    public void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        if (!m_isNestedScrolling) {
            // Scrolls not driven by a touch that a parent accepted are reported as one-off
            // non-touch nested scrolls.
            startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_NON_TOUCH);

            final int dy = top - oldTop;
            m_totalScrollY += dy;
            // Re-syncs the total with the real offset: if the total was 100 and the page moves
            // from 120 to 150, dy is 30, the total becomes 130, excessDy is 20, the parent is told
            // 50 was consumed and the total ends at 150.
            int excessDy = top - m_totalScrollY;
            m_totalScrollY += excessDy;

            // At the top of the page the previous step is passed as unconsumed scroll.
            dispatchNestedScroll(0, dy + excessDy, 0, top == 0 ? m_lastScrollY : 0, m_offsetInWindow, ViewCompat.TYPE_NON_TOUCH);
            stopNestedScroll(ViewCompat.TYPE_NON_TOUCH);
        } else if (m_totalScrollY != top) {
            // During a touch nested scroll only the gap between the real offset and the tracked
            // total is reported, after which the two match.
            final int dy = top - m_totalScrollY;
            dispatchNestedScroll(0, dy, 0, 0, m_offsetInWindow, ViewCompat.TYPE_TOUCH);
            m_totalScrollY += dy;
        }
        // Read by the next call when the page has reached the top.
        m_lastScrollY = top - oldTop;

        notifyListener();
    }

    @Override
    public void onStopNestedScroll(View child) {
        m_childHelper.onStopNestedScroll(child);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Raw Y is in screen coordinates, so the step is not thrown off when the parent
                // moves this view.
                m_lastY = event.getRawY();
                // Ends any earlier touch nested scroll before starting a fresh one, and records
                // whether a parent accepted it.
                stopNestedScroll(ViewCompat.TYPE_TOUCH);
                m_isNestedScrolling = startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (m_isNestedScrolling) {
                    stopNestedScroll(ViewCompat.TYPE_TOUCH);
                    m_isNestedScrolling = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (!m_isNestedScrolling) {
                    // With no accepting parent the move goes straight to the WebView.
                    return super.onTouchEvent(event);
                }

                // Positive when the finger moves up: a last Y of 500 and a current Y of 470 give
                // 30, and if the parent pre-consumes 10 the view keeps 20.
                int dy = Math.round(m_lastY - event.getRawY());
                if (dispatchNestedPreScroll(0, dy, m_scrollConsumed, m_offsetInWindow, ViewCompat.TYPE_TOUCH)) {
                    dy -= m_scrollConsumed[1];
                }
                m_lastY = event.getRawY();

                final int verticalScroll = getScrollY();
                final int targetScrollY = verticalScroll + dy;
                int overScroll = 0;
                if (dy > 0) {
                    final int webViewHeight = computeVerticalScrollOffset();
                    // The scroll offset is divided by computeVerticalScrollOffset; when either is
                    // zero the factor is 1.
                    final float pageFactor = verticalScroll != 0 && webViewHeight != 0 ? (float) verticalScroll / webViewHeight : 1f;
                    final int targetScrollYLimit = (int) (pageFactor * (computeVerticalScrollRange() - computeVerticalScrollExtent()));
                    // Clips at the limit: with range 3000, extent 1000 and a factor of 1 the limit
                    // is 2000, so scrollY 1990 plus dy 30 becomes dy 10 and overScroll 20.
                    if (targetScrollY >= targetScrollYLimit) {
                        dy = targetScrollYLimit - verticalScroll;
                        overScroll = targetScrollY - targetScrollYLimit;
                    }
                } else {
                    // Clips at the top: scrollY 10 plus dy -30 gives target -20, so dy becomes -10
                    // and overScroll is -20.
                    if (targetScrollY <= 0) {
                        dy -= targetScrollY;
                        overScroll = targetScrollY;
                    }
                }

                // Reports the clipped step as consumed and the overshoot as unconsumed, then the
                // move falls through to the WebView's own handling below.
                dispatchNestedScroll(0, dy, 0, overScroll, m_offsetInWindow, ViewCompat.TYPE_TOUCH);
                m_totalScrollY += dy;
                notifyListener();
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Broadcasts the raw deltas of every overscroll attempt before the default handling runs.
        if (m_localBroadcastManager != null) {
            Intent intent = new Intent(OVERSCROLL_ACTION);
            intent.putExtra(HORIZONTAL_OVERSCROLL, deltaX);
            intent.putExtra(VERTICAL_OVERSCROLL, deltaY);
            m_localBroadcastManager.sendBroadcast(intent);
        }

        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        m_childHelper.setNestedScrollingEnabled(enabled);
    }

    /**
     * Calls the new listener at once with the current total.
     */
    public void setOnVerticalScrollChangeListener(ScrollChangeListener verticalScrollChangeListener) {
        m_verticalScrollChangeListener = verticalScrollChangeListener;
        notifyListener();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return m_childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        m_childHelper.stopNestedScroll();
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow, int type) {
        return m_childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow, type);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow, int type) {
        return m_childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, type);
    }

    @Override
    public boolean hasNestedScrollingParent(int type) {
        return m_childHelper.hasNestedScrollingParent(type);
    }

    @Override
    public boolean startNestedScroll(int axes, int type) {
        return m_childHelper.startNestedScroll(axes, type);
    }

    @Override
    public void stopNestedScroll(int type) {
        m_childHelper.stopNestedScroll(type);
    }

    @Override
    public void dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, @Nullable int[] offsetInWindow, int type, @NonNull int[] consumed) {
        m_childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, type, consumed);
    }

    public interface ScrollChangeListener {
        void onVerticalScroll(int newScroll);
    }

}
