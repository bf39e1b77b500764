/*
 * Wires a swipe-to-refresh gesture to the abstract reloadData. stopRefreshing redraws the row at
 * position and then clears the refresh indicator.
 */
package app.layouts;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;

public abstract class TableRefreshHelper {
    
    public final SwipeRefreshLayout refreshLayout;

    public final OneWayScrollPaceableRecyclerView recyclerView;

    public final FixedColumnTableLayoutManager layoutManager;

    public int position;

    public TableRefreshHelper(OneWayScrollPaceableRecyclerView recyclerView, SwipeRefreshLayout refreshLayout) {
        this.recyclerView = recyclerView;
        this.refreshLayout = refreshLayout;
        // The cast requires the recycler view to already have a FixedColumnTableLayoutManager, or
        // it throws ClassCastException.
        this.layoutManager = (FixedColumnTableLayoutManager) this.recyclerView.getLayoutManager();
        this.refreshLayout.setOnRefreshListener(this::onSwipeRefresh);
    }

    private void onSwipeRefresh() {
        reloadData();
    }

    public abstract void reloadData();

    public void stopRefreshing() {
        refreshRows();
        refreshLayout.setRefreshing(false);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void refreshRows() {
        // position stays 0 until setPosition is called.
        recyclerView.getAdapter().notifyItemChanged(position);
        layoutManager.requestLayout();
    }

    public void setRefreshEnabled(boolean isEnabled) {
        refreshLayout.setEnabled(isEnabled);
    }
}
