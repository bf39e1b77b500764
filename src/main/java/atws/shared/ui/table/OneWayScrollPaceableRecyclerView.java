package atws.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Table list that scrolls one way at a time: once a drag has gone past the touch slop along one
 * axis, the other axis stays fixed until the finger is lifted. Horizontal scrolling can be
 * switched off. A tap on a row is reported to the row click listener with the adapter position;
 * the horizontal scroll listener is handed to the layout manager, which paces horizontal scrolls.
 */
public class OneWayScrollPaceableRecyclerView extends RecyclerView {
    private static final int AXIS_NONE = 0;
    private static final int AXIS_HORIZONTAL = 1;
    private static final int AXIS_VERTICAL = 2;

    private final int m_touchSlop;
    private final GestureDetector m_tapDetector;
    private BaseFixedColumnTableRowAdapter.RowClickListener m_rowClickListener;
    private FixedColumnTableLayoutManager.ScrollListener m_hScrollListener;
    private boolean m_horizontalScrollAllowed = true;
    private int m_lockedAxis = AXIS_NONE;
    private float m_downX;
    private float m_downY;

    public OneWayScrollPaceableRecyclerView(Context context) {
        this(context, null);
    }

    public OneWayScrollPaceableRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OneWayScrollPaceableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        m_tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return onRowTapped(e);
            }
        });
    }

    public void setOnRowClickListener(BaseFixedColumnTableRowAdapter.RowClickListener listener) {
        m_rowClickListener = listener;
    }

    public void setHScrollListener(FixedColumnTableLayoutManager.ScrollListener listener) {
        m_hScrollListener = listener;
    }

    public FixedColumnTableLayoutManager.ScrollListener getHScrollListener() {
        return m_hScrollListener;
    }

    public void allowHorizontalScroll(boolean allow) {
        m_horizontalScrollAllowed = allow;
    }

    private boolean onRowTapped(MotionEvent e) {
        if (m_rowClickListener == null) {
            return false;
        }
        View child = findChildViewUnder(e.getX(), e.getY());
        int position = child == null ? NO_POSITION : getChildAdapterPosition(child);
        if (position == NO_POSITION) {
            return false;
        }
        m_rowClickListener.onRowClick(position, getAdapter());
        return true;
    }

    /**
     * Decides the axis of the gesture and keeps the other coordinate at its down value, so the
     * list moves along one axis only.
     */
    private MotionEvent lockAxis(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_downX = e.getX();
                m_downY = e.getY();
                m_lockedAxis = m_horizontalScrollAllowed ? AXIS_NONE : AXIS_VERTICAL;
                break;
            case MotionEvent.ACTION_MOVE:
                if (m_lockedAxis == AXIS_NONE) {
                    float dx = Math.abs(e.getX() - m_downX);
                    float dy = Math.abs(e.getY() - m_downY);
                    if (dx > m_touchSlop || dy > m_touchSlop) {
                        m_lockedAxis = dx > dy ? AXIS_HORIZONTAL : AXIS_VERTICAL;
                    }
                }
                break;
            default:
                break;
        }
        if (m_lockedAxis == AXIS_NONE) {
            return e;
        }
        MotionEvent locked = MotionEvent.obtain(e);
        if (m_lockedAxis == AXIS_HORIZONTAL) {
            locked.setLocation(e.getX(), m_downY);
        } else {
            locked.setLocation(m_downX, e.getY());
        }
        return locked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        MotionEvent locked = lockAxis(e);
        boolean result = super.onInterceptTouchEvent(locked);
        if (locked != e) {
            locked.recycle();
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        m_tapDetector.onTouchEvent(e);
        MotionEvent locked = lockAxis(e);
        boolean result = super.onTouchEvent(locked);
        if (locked != e) {
            locked.recycle();
        }
        return result;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        if (m_lockedAxis == AXIS_HORIZONTAL) {
            velocityY = 0;
        } else if (m_lockedAxis == AXIS_VERTICAL) {
            velocityX = 0;
        }
        return super.fling(velocityX, velocityY);
    }
}
