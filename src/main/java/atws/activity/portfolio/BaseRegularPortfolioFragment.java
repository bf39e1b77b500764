/*
 * Base for regular portfolio fragments. It takes the shared portfolio column layout, caches the
 * viewport row count computed from the screen's longest side, and syncs the table viewport from
 * the layout manager's first visible row. Table row indices and recycler positions differ by one:
 * scrollTo adds one, while viewport sync and scroll reports subtract one.
 */
package atws.activity.portfolio;

import androidx.recyclerview.widget.RecyclerView;

import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.Layout2;
import atws.shared.util.BaseUIUtil;

public abstract class BaseRegularPortfolioFragment<BPFS extends BasePortfolioSubscription<?,?>> extends BasePortfolioFragment<BPFS> {

    /**
     * Recomputed on each call while it is below 12, and kept once it reaches 12 or more. For
     * example, the first call sees 0 and computes the count.
     */
    private int m_viewportRowsCount;

    @Override
    public Layout2 getColumnLayout() {
        return BaseLayoutManager.getPortfolioLayout();
    }

    @Override
    public int getViewportRowsCount() {
        if (m_viewportRowsCount < 12) {
            m_viewportRowsCount = BaseUIUtil.calculateRowsCount(BaseUIUtil.getScreenLongestSide(getContext()), true);
        }
        return m_viewportRowsCount;
    }

    @Override
    public void scrollTo(int row) {
        // Shifts the table row by one to get the recycler position. For example, row 0 scrolls to
        // position 1.
        super.scrollTo(row + 1);
    }

    @Override
    public void viewportSynch(boolean fromUiThread) {
        FixedColumnTableLayoutManager llm = (FixedColumnTableLayoutManager) getRecyclerView().getLayoutManager();
        // The first visible row minus one gives the table index. For example, recycler row 5
        // synchs viewport index 4.
        int firstVisibleItemPosition = llm.getFirstVisibleRow() - 1;
        regularPortfolioAdapter().getPortfolioTable().synchViewport(firstVisibleItemPosition, fromUiThread);
    }

    public abstract PortfolioViewportTable regularPortfolioAdapter();

    /**
     * RecyclerView counterpart of PortfolioScrollListener. It starts unmuted and defers reports
     * while the list is settling, then reports once it becomes idle.
     */
    public class RegularScrollListener extends RecyclerView.OnScrollListener {
        public int scrollState;
        public boolean ignoreScroll = false;
        public boolean scrollPending;

        public final void reportViewportPosition(RecyclerView recyclerView) {
            FixedColumnTableLayoutManager llm = (FixedColumnTableLayoutManager) recyclerView.getLayoutManager();
            int firstVisibleItemPosition = llm.getFirstVisibleRow() - 1;
            onViewportPositionChanged(firstVisibleItemPosition);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            this.scrollState = newState;
            if (scrollPending && scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                scrollPending = false;
                reportViewportPosition(recyclerView);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (ignoreScroll) {
                return;
            }
            if (this.scrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                scrollPending = true;
            } else {
                scrollPending = false;
                reportViewportPosition(recyclerView);
            }
        }
    }
}
