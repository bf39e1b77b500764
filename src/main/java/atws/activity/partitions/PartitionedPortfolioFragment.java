/*
 * Positions page of the partitioned portfolio. It adds pull-to-refresh sorting, page config
 * callbacks, local search filtering and a currency-conversion path for some combo positions.
 * onViewCreatedGuarded creates m_pullDownAdapter after the base class has set up the recycler view
 * and table adapter. PartitionedPortfolioFragmentAdapter and PullDownRowHolder read that field to
 * drive the refresh banner. resubscribeData re-enables sorting and asks Control for market data
 * and a full refresh.
 */
package atws.activity.partitions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import atws.activity.base.BaseActivity;
import atws.activity.fxconversion.ConvertOrCloseCurrencyBottomSheetFragment;
import atws.activity.portfolio.PortfolioPages;
import atws.activity.portfolio.PortfolioSortRefresh;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.Layout2;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.util.RequestCodes;

import control.Control;

import partitions.PartitionedPortfolioTableModel;

import app.platform.ClientController;

import java.util.List;

import org.json.JSONException;

import portfolio.Position;

import uportfolio.UPortfolioType;

public class PartitionedPortfolioFragment extends BasePartitionedPortfolioFragment {

    PullDownRefreshAdapter m_pullDownAdapter;

    @Override
    public List<PageConfigContext<?>> configItemsList() {
        // Outside an activity, the base class list is used instead.
        BaseActivity activity = (BaseActivity) activity();
        if (activity != null) {
            return PortfolioPages.POSITIONS.configItemsList(activity, new PortfolioPages.PortfolioPageActions() {
                @Override
                public Layout2 columnsModel() {
                    return PartitionedPortfolioFragment.this.getColumnLayout();
                }

                @Override
                public void updateView() {
                    // A config change that needs a view update re-enables sorting and refreshes
                    // data through Control.
                    PartitionedPortfolioFragment.this.resubscribeData();
                }

                @Override
                public void setPortfolioType(UPortfolioType type) {
                    PartitionedPortfolioFragment.this.adapter().getPartitionedTableModel().setPortfolioType(type);
                }
            });
        } else {
            return super.configItemsList();
        }
    }

    @Override
    public BasePortfolioAdapter createPartitionedPortfolioAdapter(PartitionedPortfolioTableModel table) {
        return new PartitionedPortfolioFragmentAdapter(this, this, table);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Only a successful local search with a non-null text extra sets the filter; the base
            // class still receives every result.
            if (requestCode == RequestCodes.LOCAL_SEARCH && data != null) {
                String filterText = data.getStringExtra("atws.selectcontract.local_search_text");
                if (filterText != null) {
                    adapter().getPartitionedTableModel().setFilterText(filterText);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateViewGuarded(inflater, container, savedInstanceState);
        // When the client controller is not ready, the shared column layout is reset before use.
        if (!ClientController.getInstance().isReady()) {
            BaseLayoutManager.getPartitionedPortfolioLayout().resetColumns();
        }
        return view;
    }

    @Override
    public void onPositionClickAction(Position pos) {
        // Non-combo positions, and combos with flag T, take the default action; only a combo
        // without that flag opens the convert-or-close currency sheet.
        if (!pos.isCombo() || pos.hasFlagT()) {
            super.onPositionClickAction(pos);
        } else {
            ConvertOrCloseCurrencyBottomSheetFragment.convertCurrencyOrShowDialog(getChildFragmentManager(), requireActivity(), "cls1pch", pos);
        }
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // Must follow super, which creates the table adapter that the pull-down adapter reads in
        // its constructor.
        m_pullDownAdapter = new PullDownRefreshAdapter(getRecyclerView(), getSwipeRefresh());
    }

    @Override
    public void onViewportPositionChanged(boolean scrollingActionUpEvent, int firstVisibleRow, int lastVisibleRow) {
        // A pending scroll-to-top request is consumed once and makes this one call count as a
        // scroll end, whatever the caller passed.
        if (m_scrollToTopRequested) {
            m_scrollToTopRequested = false;
            scrollingActionUpEvent = true;
        }
        super.onViewportPositionChanged(scrollingActionUpEvent, firstVisibleRow, lastVisibleRow);
    }

    @Override
    public boolean configItemsPresent() {
        return true;
    }

    @Override
    public String fxConvFAQTag() {
        // Returned to the base adapter as the convert-currency FAQ header.
        return "atws_convert_currency";
    }

    @Override
    public int layoutResId() {
        return R.layout.partitioned_portfolio;
    }

    public class PullDownRefreshAdapter extends PortfolioSortRefresh {

        public PullDownRefreshAdapter(OneWayScrollPaceableRecyclerView rv, SwipeRefreshLayout swipeLayout) {
            super(rv, swipeLayout);
            // Refresh is enabled only when a page exists and its table is sortable. With no page
            // it stays disabled, and sortRefreshed keeps its inherited value.
            boolean sortable = false;
            PartitionedPortfolioPage page = PartitionedPortfolioFragment.this.adapter();
            if (page != null) {
                sortable = page.getPartitionedTableModel().getTable2().isSortable();
                sortRefreshed = sortable;
            }
            setRefreshEnabled(sortable);
        }

        @Override
        public void reloadData() {
            super.reloadData();
            // After the base reload, the page redraws its display.
            PartitionedPortfolioFragment.this.adapter().refreshDisplay();
        }

        @Override
        public Activity getActivity4() {
            return PartitionedPortfolioFragment.this.getActivity();
        }
    }

    public void resubscribeData() {
        adapter().getPartitionedTableModel().enableSorting();
        Control.getInstance().requestAllMarketData();
        Control.getInstance().refreshAll();
    }
}
