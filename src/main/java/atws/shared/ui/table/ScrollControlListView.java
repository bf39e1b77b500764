package atws.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List view that remembers the position it was last asked to scroll to, so the viewport can be
 * saved before that scroll has been laid out. Once the list shows another first row, the
 * remembered position is dropped.
 */
public class ScrollControlListView extends ListView {

    private Integer m_listScrollIndex;

    public ScrollControlListView(Context context) {
        super(context);
    }

    public ScrollControlListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollControlListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void scrollToPosition(int position) {
        m_listScrollIndex = position;
        setSelection(position);
    }

    /**
     * @return the position of the pending scroll, or null when there is none
     */
    public Integer getListScrollIndex() {
        return m_listScrollIndex;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (m_listScrollIndex != null && !isLayoutRequested() && getFirstVisiblePosition() != m_listScrollIndex) {
            m_listScrollIndex = null;
        }
    }
}
