/*
 * Row holder whose title, binding, toggle and expanded state all come from the fragment's
 * pull-down refresh adapter, reached through fragmentAdapter.owner.
 */
package atws.activity.partitions;

import android.view.View;

import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.Layout2;

public class PullDownRowHolder extends BaseFixedColumnTableRowAdapter.ExpandableRowHolder {

    public final PartitionedPortfolioFragmentAdapter fragmentAdapter;

    public PullDownRowHolder(PartitionedPortfolioFragmentAdapter fragmentAdapter, View view, Layout2 lo, int tv) {
        // Qualified superclass call: ExpandableRowHolder is an inner class of the adapter.
        fragmentAdapter.super(view, lo, tv);
        this.fragmentAdapter = fragmentAdapter;
    }

    @Override
    public String getTitle() {
        return fragmentAdapter.owner.m_pullDownAdapter.getBannerText();
    }

    @Override
    public void bindExtra(int curRow) {
        fragmentAdapter.owner.m_pullDownAdapter.setPosition(curRow);
    }

    @Override
    public void toggle() {
        // Toggling clears the sort state instead of flipping a local flag.
        fragmentAdapter.owner.m_pullDownAdapter.clearSortState();
    }

    @Override
    public boolean isExpanded() {
        return fragmentAdapter.owner.m_pullDownAdapter.isRefreshBannerNeeded();
    }
}
