/*
 * Shows a partitioned portfolio table in a recycler view and turns its scrolling into column
 * resizing in the table model. onViewCreatedGuarded builds the adapter from the located
 * subscription's table model, then wires a scroll listener and a row click listener. Both
 * listeners route through m_adapter, so they depend on that step having run. Scroll and sync
 * events all end in the three-argument onViewportPositionChanged, which passes the visible row
 * range to the model's resizeColumn. Subclasses supply the currency FAQ tag and may swap the
 * adapter by overriding createPartitionedPortfolioAdapter.
 */
package atws.activity.partitions;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.portfolio.BasePortfolioFragment;
import atws.activity.portfolio.PortfolioPages;
import atws.activity.portfolio.PortfolioSubscription;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.InteractiveAdvisorsDialog;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.Layout2;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.util.BaseUIUtil;

import org.json.JSONException;

import partitions.PartitionedPortfolioSubscription;
import partitions.PartitionedPortfolioTableModel;

import utils.CommonUtils2;

public abstract class BasePartitionedPortfolioFragment<SubsT extends PartitionedPortfolioSubscription> extends BasePortfolioFragment<SubsT> {

    /**
     * Set in setTableAdapter; read by row clicks, viewport changes and adapter().
     */
    private PartitionedPortfolioPage m_adapter;
    private final BaseFixedColumnTableRowAdapter.RowClickListener m_listItemClick = new BaseFixedColumnTableRowAdapter.RowClickListener() {

        @Override
        public void onRowClick(int row, RecyclerView.Adapter adapter) {
            CommonUtils2.logMessage("Click on PartitionedPortfolio item: rowNum=" + row);
            m_adapter.onRowClick(row);
        }
    };
    /**
     * Cached row count; 0 until it is first asked for.
     */
    private int m_viewportRowsCount;

    private void setTableAdapter(PartitionedPortfolioTableModel table) {
        m_adapter = createPartitionedPortfolioAdapter(table);
        OneWayScrollPaceableRecyclerView rv = getRecyclerView();
        rv.setAdapter(m_adapter);
        m_adapter.setRecyclerView(rv);
    }

    public BasePortfolioAdapter createPartitionedPortfolioAdapter(PartitionedPortfolioTableModel table) {
        return new BasePortfolioAdapter(this, table);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public Layout2 getColumnLayout() {
        return BaseLayoutManager.getPartitionedPortfolioLayout();
    }

    @Override
    public int getViewportRowsCount() {
        // Recomputed whenever the cached value is under 12. The initial 0 triggers a calculation,
        // a result such as 8 is recalculated on every call, and a result of 12 or more stays
        // cached.
        if (m_viewportRowsCount < 12) {
            m_viewportRowsCount = BaseUIUtil.calculateRowsCount(BaseUIUtil.getAvailableHeight(getContext()), true);
        }
        return m_viewportRowsCount;
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle bundle, Activity activity2) {
        // 107 is the interactive advisors dialog id
        return (id != 107) ? super.onCreateDialog(id, bundle, activity2) : InteractiveAdvisorsDialog.create(getActivity(), bundle);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // inset() returns 0 here; subclasses can override it to pad the recycler view.
        int padding = inset();
        initRecyclerView(padding);
        PartitionedPortfolioSubscription subs = (PartitionedPortfolioSubscription) locateSubscription();
        // With no subscription, the adapter is built over a null model.
        PartitionedPortfolioTableModel table = subs == null ? null : (PartitionedPortfolioTableModel) subs.getPortfolio();
        setTableAdapter(table);
        OneWayScrollPaceableRecyclerView rv = getRecyclerView();
        rv.addOnScrollListener(new PortfolioScrollListener());
        rv.setOnRowClickListener(m_listItemClick);
    }

    public int inset() {
        return 0;
    }

    /**
     * Only the first row comes from the caller. The last row is read from the layout manager,
     * which must be a FixedColumnTableLayoutManager, and the event is marked as not scrolling.
     */
    @Override
    public void onViewportPositionChanged(int firstVisibleRow) {
        RecyclerView.LayoutManager layoutManager = getRecyclerView().getLayoutManager();
        onViewportPositionChanged(false, firstVisibleRow, ((FixedColumnTableLayoutManager) layoutManager).getLastVisibleRow());
    }

    @Override
    public void viewportSynch(boolean isScrolling) {
        // Reads both rows from the layout manager and forwards the caller's scrolling flag.
        RecyclerView.LayoutManager rvlm = getRecyclerView().getLayoutManager();
        onViewportPositionChanged(isScrolling, ((FixedColumnTableLayoutManager) rvlm).getFirstVisibleRow(), ((FixedColumnTableLayoutManager) rvlm).getLastVisibleRow());
    }

    @Override
    public PartitionedPortfolioPage adapter() {
        return m_adapter;
    }

    @Override
    public SubsT createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        // args[0] must be the table model; the cast fails on any other type.
        return (SubsT) new PartitionedPortfolioSubscription((PartitionedPortfolioTableModel) args[0], key);
    }

    public void onViewportPositionChanged(boolean scrollingActionUpEvent, int firstVisibleRow, int lastVisibleRow) {
        PartitionedPortfolioPage adapter = this.m_adapter;
        adapter.getPartitionedTableModel().resizeColumn(firstVisibleRow, lastVisibleRow, scrollingActionUpEvent);
    }

    /**
     * Defers viewport syncs during a fling. An onScrolled in the settling state only sets
     * pendingViewportSync, and the next change to idle sends a single sync. For example, a fling
     * with twenty onScrolled calls yields one resizeColumn call at rest, while dragging syncs on
     * each call.
     */
    public class PortfolioScrollListener extends RecyclerView.OnScrollListener {

        public int scrollState;
        public boolean pendingViewportSync;

        /**
         * When true, onScrolled does nothing, but a sync that is already pending still fires on
         * idle.
         */
        public boolean ignoreScroll = false;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
            this.scrollState = scrollState;
            if (pendingViewportSync && scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                pendingViewportSync = false;
                notifyViewportChanged(recyclerView);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (ignoreScroll) {
                return;
            }
            if (scrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                pendingViewportSync = true;
                return;
            }

            // A direct sync supersedes any pending one.
            pendingViewportSync = false;
            notifyViewportChanged(recyclerView);
        }

        public final void notifyViewportChanged(RecyclerView recyclerView) {
            final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            int firstVisibleRow = ((FixedColumnTableLayoutManager) layoutManager).getFirstVisibleRow();
            onViewportPositionChanged(firstVisibleRow);
        }

    }

    public class BasePortfolioAdapter extends PartitionedPortfolioPage {
        public BasePortfolioAdapter(BasePartitionedPortfolioFragment owner, PartitionedPortfolioTableModel portfolio) {
            super(owner, portfolio);
        }

        @Override
        public boolean isFooterEnabled() {
            return PortfolioPages.showPortfolioWidget();
        }

        @Override
        public PortfolioSubscription createSubscription2(PartitionedPortfolioTableModel portfolio,
                BaseSubscription.SubscriptionKey contentFilteredPortfolioSubscriptionKey) {
            // The key argument is not used. The fragment's subscription is fetched or created from
            // the portfolio and stored on the fragment before it is returned.
            PartitionedPortfolioSubscription s = (PartitionedPortfolioSubscription) BasePartitionedPortfolioFragment.this.getOrCreateSubscription(portfolio);
            BasePartitionedPortfolioFragment.this.setSubscription((SubsT) s);
            return s;
        }

        @Override
        public PartitionedPortfolioTableModel createPresenter(int sortBy, PartitionedPortfolioPage adapter) {
            return new PartitionedPortfolioTableModel(adapter, sortBy, 0);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // 19 is the web widget row type
            if (viewType == 19) {
                // Inflated without attaching to the parent, since RecyclerView adds holder views
                // itself.
                return new WebWidgetHolder(BasePartitionedPortfolioFragment.this.getLayoutInflater().inflate(R.layout.portfolio_web_widget_container, parent, false));
            } else {
                return super.onCreateViewHolder(parent, viewType);
            }
        }

        @Override
        public String getConvertCurrencyFaqHeader() {
            return BasePartitionedPortfolioFragment.this.fxConvFAQTag();
        }
    }

    abstract public String fxConvFAQTag();

    private class WebWidgetHolder extends RecyclerView.ViewHolder {

        WebWidgetHolder(View view) {
            super(view);
        }
    }
}
