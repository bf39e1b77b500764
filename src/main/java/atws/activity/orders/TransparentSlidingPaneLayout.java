/*
 * Sliding pane layout that lets taps through to its slideable child, the child at index 1. While
 * the pane is flagged closed, that child is hit-tested with its leading padding removed, and a
 * short tap on it while open closes the pane. A slide listener keeps the closed flag up to date.
 * onTouchEvent records the flag and the x position on ACTION_DOWN and uses them on ACTION_UP.
 */
package atws.activity.orders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import utils.CommonUtils2;

public class TransparentSlidingPaneLayout extends SlidingPaneLayout {

    final private int m_touchSlop;
    private boolean m_touchWhenClosed;
    private float m_histX;
    private boolean m_rightPanelClosed;

    public TransparentSlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m_touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        init();
    }

    public TransparentSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        init();
    }

    public TransparentSlidingPaneLayout(Context context) {
        super(context);
        m_touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        init();
    }

    private void init() {
        addPanelSlideListener(new SimplePanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                boolean closed = false;
                // The flag is true only at an offset of exactly 1.0; any other offset, including
                // intermediate ones, clears it.
                if (slideOffset == 1.0f) {
                    closed = true;
                }
                m_rightPanelClosed = closed;
            }
        });
    }

    /**
     * When the pane is closed, the leading padding strip does not count as inside the view: the
     * left padding in left-to-right layouts, the right padding in right-to-left ones.
     */
    private boolean isViewUnder(View view, int x, int y, boolean isRightPanelClosed) {
        if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            return x <= view.getRight() - (isRightPanelClosed ? view.getPaddingRight() : 0) &&
                    x > view.getLeft() &&
                    y >= view.getTop() &&
                    y < view.getBottom();
        } else {
            return x >= view.getLeft() + (isRightPanelClosed ? view.getPaddingLeft() : 0) &&
                    x < view.getRight() &&
                    y >= view.getTop() &&
                    y < view.getBottom();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final float x = ev.getX();
        final float y = ev.getY();

        final View slideable = getChildAt(1);

        final int action = ev.getActionMasked();

        // Snapshot taken before super.onTouchEvent, which may slide the pane and change the flag.
        final boolean rightPanelClosed = m_rightPanelClosed;
        final boolean slideablePaneUnderMotionEvent = isViewUnder(slideable, (int) x, (int) y, rightPanelClosed);

        if (action == MotionEvent.ACTION_UP && slideablePaneUnderMotionEvent) {
            // The event is consumed here and never reaches the superclass.
            if (rightPanelClosed) {
                return true;
            }
            CommonUtils2.logMessage("UP, touchWhenClosed=" + m_touchWhenClosed);
            // Only gestures that began while the pane was open can close it.
            if (!m_touchWhenClosed) {
                // With a touch slop of 16 px and a down at x=200, an up at x=210 gives |10| <= 16
                // and counts as a tap; an up at x=230 counts as a drag.
                if (Math.abs(x - m_histX) <= m_touchSlop) {  // single tap event
                    closePane();
                }
            }
        }
        boolean handled = super.onTouchEvent(ev);

        if (action == MotionEvent.ACTION_DOWN) {
            m_touchWhenClosed = rightPanelClosed;
            m_histX = x;
            // Only ACTION_DOWN can report handled, and only over the slideable child. Every other
            // action returns false after the superclass has seen it.
            return slideablePaneUnderMotionEvent && handled;
        } else {
            return false;
        }
    }
}
