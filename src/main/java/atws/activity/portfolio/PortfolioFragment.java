/*
 * Shows the positions table in a recycler view and wires sorting, pull-down refresh, row taps and
 * a config switch around it. When the view is created, the largest screen side is compared with
 * the saved one. A large change cleans up subscriptions and drops the cached table model, so the
 * adapter is handed null instead. The adapter subclass routes section-header sort controls and
 * viewport syncs to the PullDownRefresh helper, which reads and changes the adapter's sorting
 * model. The adapter must exist before that helper is built, and the helper must exist before
 * those adapter overrides run.
 */
package atws.activity.portfolio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import atws.activity.base.BaseActivity;
import atws.activity.fxconversion.ConvertOrCloseCurrencyBottomSheetFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.Layout2;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.TableCallbacks;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import app.platform.ClientController;
import app.platform.SubscriptionManager;
import app.portfolio.rows.PortfolioRowBinder;
import app.resources.AndroidResources;
import app.settings2.CapabilityConfigRequest;
import app.sorting.SortingModel;
import app.ui.AppUiUtil;

import app.requests.CapabilitiesRequest;
import app.requests.ClientFlags;

import portfolio.Position;

import rows.PortfolioRow;
import rows.PortfolioRowBase;

import java.util.List;

import org.json.JSONException;

import uportfolio.PortfolioSortHelper;
import uportfolio.UPortfolioType;

/**
 * Main fragment for Positions view
 */
public class PortfolioFragment extends BaseRegularPortfolioFragment<PortfolioFragmentSubscription> {
    /**
     * Replaced by setTableAdapter on each view creation. Most methods dereference it without a
     * null check; only onViewportPositionChanged, canSort and the PullDownRefresh constructor test
     * it first.
     */
    private PortfolioAdapter2 m_adapter;
    private TextView m_loadingText;
    /**
     * Created after the adapter, because its constructor reads m_adapter's sort state. It is null
     * until then, yet the adapter's sort overrides call it.
     */
    private PullDownRefresh m_pullDownAdapter;

    @Override
    public boolean configItemsPresent() {
        return true;
    }

    @Override
    public List<PageConfigContext<?>> configItemsList() {
        BaseActivity act = (BaseActivity) getActivity();
        // Without an attached activity the base items are returned. Otherwise the positions page
        // items get callbacks into this fragment's column layout and adapter model, which assume
        // the view was already created.
        return act == null ? super.configItemsList() : PortfolioPages.POSITIONS.configItemsList(act, new PortfolioPages.PortfolioPageActions() {
            @Override
            public Layout2 columnsModel() {
                return getColumnLayout();
            }

            @Override
            public void updateView() {
                m_adapter.getModel().fireDataChanged();
            }

            @Override
            public void setPortfolioType(UPortfolioType pType) {
                m_adapter.getModel().setPortfolioType(pType);
            }
        });
    }

    @Override
    public int layoutResId() {
        return R.layout.portfolio_new;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public void onViewCreatedGuarded(View v, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(v, savedInstanceState);
        m_loadingText = (TextView) v.findViewById(R.id.loading_text);
        initRecyclerView();

        // The new maximum side is saved every time, so the next view creation compares against
        // this value rather than an older one.
        int oldMaxSize = TwsPersistentSettings.instance.getPortfolioScreenMaxHeight();
        int newMaxSize = AppUiUtil.maxScreenSide();
        boolean isSignificantChange = BaseUIUtil.isLargeDifference(oldMaxSize, newMaxSize);
        TwsPersistentSettings.instance.setPortfolioScreenMaxHeight(newMaxSize);

        PortfolioFragmentSubscription subscr = locateSubscription();
        PortfolioTableModel model = null;
        if (subscr != null) {
            model = subscr.getPortfolio();
        }

        // A large screen-size change with a live subscription clears all subscriptions and
        // discards the cached model. setTableAdapter then receives null. Without a subscription
        // there is no cached model to drop.
        if (isSignificantChange && subscr != null) {
            SubscriptionManager.cleanupSubscriptions(null);
            model = null;
        }

        // While disconnected, the portfolio column layout is reset before the adapter is built.
        if (!ClientController.getInstance().isConnected()) {
            BaseLayoutManager.getPortfolioLayout().resetColumns();
        }

        // Must run before PullDownRefresh is constructed below, since that constructor reads
        // m_adapter.sortModel to decide whether refresh is enabled.
        setTableAdapter(model);

        OneWayScrollPaceableRecyclerView listView = getRecyclerView();
        if (listView != null) {
            listView.addOnScrollListener(new RegularScrollListener());
            listView.setOnRowClickListener(m_listItemClick);
            // a tapped row asks its adapter's listener (the row takes the tap before the list)
            m_adapter.setRowClickListener(m_listItemClick);
        } else {
            logger().err(".onViewCreatedGuarded can't init recycler view. View is absent");
        }
        // listView may be null here (only logged above) and is passed on as it is.
        m_pullDownAdapter = new PullDownRefresh(listView, getSwipeRefresh());
    }

    private void setTableAdapter(PortfolioTableModel model) {
        // Anonymous adapter that hands sort-header actions and viewport-sync notifications to
        // m_pullDownAdapter.
        m_adapter = new PortfolioAdapter2(this, model) {
            @Override
            public void syncViewport(boolean forcePropagateViewportRegardlessViewportChange) {
                super.syncViewport(forcePropagateViewportRegardlessViewportChange);
                // After every viewport sync the pull-down helper is told the sort was refreshed.
                // m_pullDownAdapter must already be assigned when this runs.
                m_pullDownAdapter.showSortRefreshed();
            }

            @Override
            public BaseFixedColumnTableRowAdapter<PortfolioTableModel.PortfolioRow>.RowHolder createSectionRowHolder(View view, Layout2<PortfolioTableModel.PortfolioRow> adapterModelLayout, int baseColumnWidth) {
                // Each section header asks the pull-down helper whether sorting is allowed, what
                // label to show, and what to do on a tap or an order choice.
                return new SectionRowHolder(view, adapterModelLayout, baseColumnWidth) {
                    @Override
                    public boolean isSortEnabled() {
                        return m_pullDownAdapter.canSort();
                    }

                    @Override
                    public String sortLabel() {
                        return m_pullDownAdapter.getSortLabel();
                    }

                    @Override
                    public void onSortHeaderClick() {
                        m_pullDownAdapter.toggleSort();
                    }

                    @Override
                    public void onSortOrderSelected(int sortOrder) {
                        m_pullDownAdapter.selectSortOrder(sortOrder);
                    }
                };
            }

            @Override
            public BasePortfolioSubscription createBasePortfolioSubscription(PortfolioTableModel model, BaseSubscription.SubscriptionKey key) {
                // The key is ignored; the subscription is looked up or created from the model
                // alone.
                return getOrCreateSubscription(model);
            }

            @Override
            public String getHeaderFaqText() {
                return "atws_convert_currency";
            }
        };
        m_adapter.setTitleView(m_loadingText);

        OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView();
        // A missing recycler view is an error here, not a logged case as in onViewCreatedGuarded.
        if (recyclerView == null) {
            throw new IllegalStateException("Can't set adapter to missed recycler view");
        } else {
            recyclerView.setAdapter(m_adapter);
        }
    }

    @Override
    public PortfolioFragmentSubscription createSubscription(BaseSubscription.SubscriptionKey subscrKey, Object... args) {
        PortfolioTableModel model = null;
        // The model is taken only when the first argument is a PortfolioTableModel. No arguments,
        // or any other first argument, give a subscription with a null model.
        if (args != null && args.length > 0 && args[0] instanceof PortfolioTableModel) {
            model = (PortfolioTableModel) args[0];
        }
        return new PortfolioFragmentSubscription(model, subscrKey);
    }

    private void onViewportPositionChanged(boolean force, int firstVisiblePosition, int lastVisibleRow) {
        // A pending scroll-to-top request forces exactly one sync and is then cleared, so later
        // scrolls sync unforced again.
        if (m_scrollToTopRequested) {
            m_scrollToTopRequested = false;
            force = true;
        }
        if (m_adapter != null) {
            // Only the first visible position and the force flag are passed to the portfolio
            // table.
            m_adapter.getPortfolioTable().synchViewport(firstVisiblePosition, force);
        }
    }

    @Override
    public TableCallbacks adapter() {
        return m_adapter;
    }

    @Override
    public void onViewportPositionChanged(int num) {
        // Casts the layout manager to FixedColumnTableLayoutManager; any other manager type would
        // throw ClassCastException here.
        onViewportPositionChanged(false /*force*/, num, ((FixedColumnTableLayoutManager) getRecyclerView().getLayoutManager()).getLastVisibleRow());
    }

    @Override
    public PortfolioViewportTable regularPortfolioAdapter() {
        return m_adapter;
    }


    /**
     * Shared by the recycler view and the adapter, so a tap handled by either reaches the same
     * checks.
     */
    private final BaseFixedColumnTableRowAdapter.RowClickListener m_listItemClick = new BaseFixedColumnTableRowAdapter.RowClickListener() {
        @Override
        public void onRowClick(int i, RecyclerView.Adapter adapter) {
            int size = m_adapter.getRows().size();
            // Rows may have shrunk since the tap. For example, index 5 with 5 rows is logged and
            // ignored rather than read.
            if (i < size) {
                PortfolioRow row = (PortfolioRow) m_adapter.getRow(i);
                // Taps on rows marked unavailable do nothing.
                if (PortfolioRowBase.isUnavailable(row)) {
                    return;
                }
                Position position = row.getTarget();
                onPositionItemClick(i, row, position);
            } else {
                logger().err(".m_listItemClick.onRowClick ignored click on row num " + i + " since out of rows num=" + size);
            }
        }
    };

    @Override
    public void onPositionClickAction(Position position) {
        // When isCombo() is true and hasFlagT() is false, the convert-or-close currency sheet
        // opens. Every other position goes to the base click handling.
        if (position.isCombo() && !position.hasFlagT()) {
            ConvertOrCloseCurrencyBottomSheetFragment.convertCurrencyOrShowDialog(getChildFragmentManager(), requireActivity(),
                    "cls1pch", position);
        } else {
            super.onPositionClickAction(position);
        }
    }

    public void setupComboPositionsConfigItem(final BaseActivity act, List<PageConfigContext<? extends Object>> cfgItemsList,
                                              final Runnable callback) {
        // The switch is added only when PortfolioRowBinder.isColumnEnabled(); otherwise the list
        // is left unchanged.
        if (PortfolioRowBinder.isColumnEnabled()) {
            final Runnable runnable = () -> {
                // Flips the stored setting first, so the flag sent as "c" carries the new value.
                TwsPersistentSettings.instance.setComboPositionsEnabled(!TwsPersistentSettings.instance.isComboPositionsEnabled());
                ClientFlags clientFlags = new ClientFlags();
                clientFlags.putBoolean("c", TwsPersistentSettings.instance.isComboPositionsEnabled());
                CapabilitiesRequest.send(clientFlags, new CapabilityConfigRequest(clientFlags, "setupComboPosEnable") {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public Activity currentActivity() {
                        return act;
                    }
                });
                // Runs right after the request is sent, without waiting for it; onCompleted does
                // nothing.
                callback.run();
            };
            // The switch's initial state is the setting's value at the time the item is built.
            cfgItemsList.add(new PageConfigContext<Boolean>(AndroidResources.getString(R.string.GROUP_COMBO_LEGS),
                    PageConfigContext.PageConfigType.SWITCH, runnable, TwsPersistentSettings.instance.isComboPositionsEnabled(),
                    "DisplayComboPositions"));
        }
    }

    /**
     * Links pull-down refresh to the adapter's sorting model: refresh is enabled only while a
     * column is sorted, and it supplies the header's sort label and actions.
     */
    public class PullDownRefresh extends PortfolioSortRefresh {

        public PullDownRefresh(OneWayScrollPaceableRecyclerView view, SwipeRefreshLayout swipeRefresh) {
            super(view, swipeRefresh);
            boolean haveSortedColumns = false;
            // With no adapter yet, sortRefreshed is left untouched and refresh stays disabled.
            if (m_adapter != null) {
                haveSortedColumns = m_adapter.sortModel.isSorted();
                sortRefreshed = haveSortedColumns;
            }
            setRefreshEnabled(haveSortedColumns);
        }

        /** Sorting is accepted once the portfolio snapshot came (see PortfolioTableModel.applyFilterSettings). */
        public boolean canSort() {
            return m_adapter != null && m_adapter.getModel().getController().isPortfolioReady();
        }

        /** The sorted column's title with its direction; "Sort by" while no column is sorted. */
        public String getSortLabel() {
            SortingModel<PortfolioTableModel.PortfolioRow> sorting = m_adapter.sortModel;
            if (!sorting.isSorted()) {
                return AndroidResources.getString(R.string.SORT_BY);
            }
            return AndroidResources.getFormattedString(sorting.forwardSorted ? R.string.sortedAscending : R.string.sortedDescending, sorting.sortColumn.getTitle());
        }

        /** Turns the direction of the sorted column, as a click on its column header does. */
        public void toggleSort() {
            TableColumn<PortfolioTableModel.PortfolioRow> column = sortColumn();
            // Does nothing when there is neither a current sort column nor a saved one that maps
            // to a column.
            if (column != null) {
                m_adapter.sortModel.sortBy(column);
            }
        }

        /** Sorts the sorted column in the chosen order (PortfolioAdapter2.SORT_ASCENDING or SORT_DESCENDING). */
        public void selectSortOrder(int sortOrder) {
            SortingModel<PortfolioTableModel.PortfolioRow> sorting = m_adapter.sortModel;
            TableColumn<PortfolioTableModel.PortfolioRow> column = sortColumn();
            // Any order value other than SORT_ASCENDING is treated as descending.
            Boolean ascending = sortOrder == PortfolioAdapter2.SORT_ASCENDING;
            // No change when no column is found or the choice matches the current sort. For
            // example, choosing ascending while that column is already sorted ascending returns
            // here.
            if (column == null || (column.equals(sorting.sortColumn) && ascending.equals(sorting.forwardSorted))) {
                return;
            }
            // The old column, direction and abs flag are kept so a refused sort can be rolled
            // back.
            TableColumn<PortfolioTableModel.PortfolioRow> oldColumn = sorting.sortColumn;
            Boolean oldForward = sorting.forwardSorted;
            boolean oldAbs = sorting.absSorted;
            // A chosen order always clears the abs flag.
            sorting.setSort(column, ascending, false);
            sorting.dirty = true;
            // As in SortingModel.sortBy, the old sort is restored when the model refuses the new one.
            if (!m_adapter.onColumnSorted(column, ascending, false, false)) {
                sorting.setSort(oldColumn, oldForward, oldAbs);
                sorting.dirty = false;
            }
            // Refreshes the table whether the new sort was accepted or rolled back.
            m_adapter.refreshTable();
        }

        /** The sorted column; else the column of the saved portfolio sorting. */
        @SuppressWarnings("unchecked")
        private TableColumn<PortfolioTableModel.PortfolioRow> sortColumn() {
            TableColumn<PortfolioTableModel.PortfolioRow> column = m_adapter.sortModel.sortColumn;
            // Falls back to the column matching the persisted portfolio sorting when nothing is
            // sorted yet.
            return column != null ? column
                    : m_adapter.findSortColumn(PortfolioSortHelper.fromSetting(TwsPersistentSettings.instance.getPortfolioSorting()));
        }

        @Override
        public Activity getActivity4() {
            return PortfolioFragment.this.getActivity();
        }

        @Override
        public void reloadData() {
            // Base refresh handling runs first, then the adapter reloads its model.
            super.reloadData();
            m_adapter.reloadModel();
        }

    }
}
