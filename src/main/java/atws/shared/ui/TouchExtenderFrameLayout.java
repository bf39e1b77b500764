/*
 * Frame layout that takes every touch and forwards a copy to its first child, clamping x into the
 * child's width so presses beside the child act on its nearest edge; y is passed through
 * unchanged.
 */
package atws.shared.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * TouchExtenderFrameLayout extends first child view to the whole layout.
 */
public class TouchExtenderFrameLayout extends FrameLayout {

    public Rect m_childBounds;

    public TouchExtenderFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChildBounds();
    }

    public final void initChildBounds() {
        m_childBounds = new Rect();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int touchX = (int) ev.getX();
        int touchY = (int) ev.getY();

        // At least one child is required, since getChildAt(0) returns null otherwise.
        View child = getChildAt(0);
        child.getHitRect(m_childBounds);

        MotionEvent childEvent = MotionEvent.obtain(ev);

        // Example: child spanning 20 to 120, width 100: x 5 becomes 0, x 150 becomes 99, x 70
        // becomes 50.
        if (touchX < m_childBounds.left) {
            childEvent.setLocation(0, touchY);
        } else if (touchX > m_childBounds.right) {
            childEvent.setLocation(m_childBounds.width() - 1, touchY);
        } else {
            childEvent.setLocation(touchX - m_childBounds.left, touchY);
        }
        child.dispatchTouchEvent(childEvent);
        childEvent.recycle();

        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }
}
