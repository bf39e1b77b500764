/*
 * Takes over every touch on this linear layout and replays it to all children at once, each copy
 * shifted so that a child sees the point at the same place inside itself as in the child actually
 * pressed. An ACTION_DOWN fixes the down point and the per-child offsets that every later event of
 * the gesture reuses. A release within the touch slop counts as a tap, which completes only in the
 * pressed child and reaches the others as a cancel.
 */
package atws.shared.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public class SyncEventLinearLayout extends LinearLayout {

    public SyncEventLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchSlop(context);
    }

    public final void initTouchSlop(Context context) {
        m_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // An IllegalArgumentException from the default dispatch is swallowed and the event is
        // reported as consumed.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // ignore
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Multi-touch is prohibited.
        if (event.getPointerCount() > 1) {
            return true;
        }

        float x = event.getX();
        float y = event.getY();

        int action = event.getAction();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            m_downX = x;
            m_downY = y;
            // The arrays are sized by the child count at down time and read by the later events,
            // so the child list has to stay the same for the whole gesture.
            m_childOffsetX = new float[getChildCount()];
            m_childOffsetY = new float[getChildCount()];
            Rect hitRect = new Rect();
            float left = 0;
            float top = 0;
            Rect hit = hitRect;

            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.getHitRect(hit);
                // If several children contain the point the last one wins; if none does, the
                // origin stays at 0,0.
                if (hit.contains((int) x, (int) y)) {//found the view that was pressed
                    left = hit.left;
                    top = hit.top;
                }
            }
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.getHitRect(hit);
                int width = hit.width();
                // Example: pressed child left 100, width 50; x 120 lies within one width, so the
                // offset is 100 and the child sees 20; x 230 lies 130 past, (int)(130/50) is 2,
                // the offset is 200 and the child sees 30.
                m_childOffsetX[i] = (width >= x - left) ? left
                // Integer handling is the source of cell X offset shift
                        : ((int) ((x - left) / width)) * width + left;
                int height = hit.height();
                m_childOffsetY[i] = (height >= y - top) ? top
                // Integer handling is the source of cell Y offset shift
                        : ((int) ((y - top) / height)) * height + top;
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP && ((int) Math.abs(x - m_downX)) < m_touchSlop
                && ((int) Math.abs(y - m_downY)) < m_touchSlop) { // tap
            Rect hitRect = new Rect();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.getHitRect(hitRect);
                if (!hitRect.contains((int) x, (int) y)) {
                    event.setAction(MotionEvent.ACTION_CANCEL);//im not in the view that was pressed...
                }
                event.setLocation(x - m_childOffsetX[i], y - m_childOffsetY[i]);
                MotionEvent copy = MotionEvent.obtainNoHistory(event);
                child.dispatchTouchEvent(copy);
                copy.recycle();
                // Location and action are put back after each copy so the next child starts from
                // the original event.
                event.setLocation(x, y);
                event.setAction(action);
            }
        } else {
            for (int i = 0; i < getChildCount(); i++) {//send to all views
                View child = getChildAt(i);
                event.setLocation(x - m_childOffsetX[i], y - m_childOffsetY[i]);
                MotionEvent copy = MotionEvent.obtainNoHistory(event);
                child.dispatchTouchEvent(copy);
                copy.recycle();
                event.setLocation(x, y);
            }
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting every event keeps children from receiving touches directly, so all delivery
        // to them goes through onTouchEvent.
        return true;
    }

    public float m_downX;
    public float m_downY;
    public int m_touchSlop;
    public float[] m_childOffsetX;
    public float[] m_childOffsetY;
}
