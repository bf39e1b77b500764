/*
 * Row adapter for the positions page that ties every row holder, and every idle viewport sync, to
 * the owning fragment's pull-down refresh adapter.
 */
package atws.activity.partitions;

import android.view.View;

import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.Layout2;

import partitions.PartitionedPortfolioTableModel;

import app.portfolio.rows.PartitionedPortfolioRow;

public class PartitionedPortfolioFragmentAdapter extends BasePartitionedPortfolioFragment.BasePortfolioAdapter {

    public final PartitionedPortfolioFragment owner;

    public PartitionedPortfolioFragmentAdapter(PartitionedPortfolioFragment owner, BasePartitionedPortfolioFragment fragment, PartitionedPortfolioTableModel table) {
        // Qualified superclass call: BasePortfolioAdapter is an inner class, so owner becomes its
        // enclosing fragment.
        owner.super(fragment, table);
        this.owner = owner;
    }

    @Override
    public void syncViewport(boolean isScrolling) {
        super.syncViewport(isScrolling);
        // Only a settled viewport updates the sort-refreshed banner; this reads the field that the
        // owner sets in onViewCreatedGuarded.
        if (!isScrolling) {
            owner.m_pullDownAdapter.showSortRefreshed();
        }
    }

    @Override
    public BaseFixedColumnTableRowAdapter.RowHolder createHolderHelper(Layout2<PartitionedPortfolioRow> lo, View view, int tv) {
        return new PullDownRowHolder(this, view, lo, tv);
    }
}
