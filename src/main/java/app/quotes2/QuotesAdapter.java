/*
 * A quotes-table adapter for one QuotePage that hands its rows to a QuotesSubscription.
 * Construction either adopts the subscription's existing holder and rows (when the page is current
 * and a holder exists) or loads the page itself, then restores sorting. subscribed records whether
 * rows flow through the subscription. subscribeIfNeeded and unsubscribeData switch it, and onPause
 * re-runs both in sequence. Sorting writes each row's running index into its source item and saves
 * the sort under the page id. TableAdapter wires row expansion to quote row holders and to the
 * subscription's expanded-row data.
 */
package app.quotes2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseActivityDelegate;
import atws.app.R;
import atws.shared.activity.base.KeyParamHolder;
import atws.shared.columnchooser.WebAppColumn;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.ExpandLogic;
import atws.shared.ui.table.Filter2;
import atws.shared.ui.table.QuoteRowHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import app.columnids.MarketField;
import app.contract3.ComboContract;
import app.contract3.SecType;
import contract.item.QuotePersistentItem;
import app.layouts.TableColumnFactory;
import app.model.BaseRow;
import app.platform.ClientController;
import portfoliodata.ItemInfo;
import app.quotes.QuoteAdapter;
import app.quotes.QuotePage;
import app.quotes.QuotesTableRow;
import app.quotes.RowListener;
import app.text.StatusResult;

import utils.CommonUtils2;

import java.util.List;

public class QuotesAdapter extends QuoteAdapter {
    /**
     * The subscription shared with the page, to which rows, holder and subscribed state are
     * published.
     */
    public final QuotesSubscription dataManager;
    /**
     * Either the subscription's existing holder, re-pointed at this adapter, or a new one owned by
     * this adapter. It is published back on attach and on subscribe.
     */
    public final AdapterHolder adapterHolder;
    /** Whether the page's column layout is ready; false while a column change is being applied. */
    public boolean layoutReady;
    /** Whether the columns were built for the current layout; false until they are. */
    public boolean columnsInitialized;

    public QuotesAdapter(final BaseActivityDelegate delegate, QuotePage page, boolean isCurrent, RowListener rowListener, QuotesSubscription portfolioContainer, String tabId) {
        this(delegate, page, isCurrent, rowListener, portfolioContainer, R.layout.quote_row, page.isScanner() ? R.layout.scanner_row_fake : R.layout.quote_row_fake, R.layout.table_header_row, tabId);
    }

    public QuotesAdapter(BaseActivityDelegate fragment, QuotePage page, boolean isCurrent, RowListener rowListener, QuotesSubscription portfolioContainer, int quoteRowId, int fakeRowId, int headerId, String tabId) {
        super(fragment, page, rowListener, quoteRowId, fakeRowId, headerId, TableColumnFactory.sharedColumn(page, tabId));
        // Subscribed only when the page is current and the subscription already has a holder. A
        // fresh subscription therefore starts unsubscribed and loads the page here instead.
        subscribed = isCurrent && portfolioContainer.getAdapterHolder() != null;
        QuotesTableRow.logDebug(String.format("new QuotesAdapter: %s, subscribed=%s(isCurrent=%s, recListenerIsNull=%s)", page, subscribed, isCurrent, portfolioContainer.getAdapterHolder() == null));
        dataManager = portfolioContainer;
        if (subscribed) {
            adapterHolder = portfolioContainer.getAdapterHolder();
            adapterHolder.setAdapter(this);
            // The rows are replaced rather than merged, so the adapter starts with exactly the
            // subscription's rows.
            getRows().clear();
            getRows().addAll(portfolioContainer.getAllRows());
        } else {
            adapterHolder = new AdapterHolder(this);
            QuotesTableRow.logDebug("new QuotesAdapter.loadPage:" + page);
            onLoaded(page);
        }
        applyState(page);
        // Only the current page publishes its holder and rows, binds the items and saves the rows.
        if (isCurrent) {
            portfolioContainer.setAdapterHolder(adapterHolder);
            portfolioContainer.setRows(getRows());
            getContainer().bindItems(getRows());
            final String key = getContainer().getKey();
            // Rows are saved only when the key is not empty.
            if (CommonUtils2.isNotEmpty(key)) {
                getContainer().saveRows(key, getRows());
            }
        }
    }

    /**
     * The container this adapter publishes its rows to: the page's quotes subscription, under the
     * page's id as the key.
     */
    public RowsContainer getContainer() {
        // A new, stateless wrapper is created on each call. It delegates to dataManager and reads
        // the key from the current page.
        return new RowsContainer();
    }

    public class RowsContainer {
        public void bindItems(List<QuotesTableRow> rows) {
            dataManager.bindItems(rows);
        }

        public String getKey() {
            QuotePage page = getPage();
            return page != null ? page.getId() : null;
        }

        public void saveRows(String key, List<QuotesTableRow> rows) {
            dataManager.saveRows(key, rows);
        }
    }

    public final void applyState(final QuotePage page) {
        restoreSorting(page.getId());
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    /** Whether the notification row of the page is hidden; by default it is not. */
    public boolean hideNotificationRow() {
        return false;
    }

    /**
     * Acts only when there is exactly one row. A selected row at index 0 is logged as an error
     * along with a stack trace. Otherwise the row is expanded only if it is not flagged and
     * isEnabled2 is true.
     */
    public void expandSingleRow() {
        if (getRows().size() == 1) {
            final BaseRow row = (BaseRow) getRows().get(0);
            if (row.isSelected()) {
                CommonUtils2.logErrorWithCause("expandSingleRowIfNecessary of aux row!", new Exception());
            } else {
                if (!row.isFlagged() && row.isEnabled2()) {
                    expandRowAt(0);
                }
            }
        }
    }

    /**
     * A row is shown when it and its row type are non-null, the type is not hidden, and its
     * security type is not one for which cash is permitted.
     */
    public static boolean isRowVisible(QuotePersistentItem r) {
        boolean visible = r != null && r.getRowType() != null && !r.getRowType().isHidden();
        return visible && !SecType.isCashPermitted(SecType.fromCode(r.getSecType()));
    }

    public static final Filter2<QuotePersistentItem> ROW_FILTER = r -> isRowVisible(r);

    @Override
    public List<QuotePersistentItem> filterRows(QuotePage page) {
        List<QuotePersistentItem> rows = super.filterRows(page);
        //Remove hidden rows
        return BaseUIUtil.filterList(rows, ROW_FILTER);
    }

    @Override
    public int getDefaultViewType(QuotesTableRow dr) {
        // Rows with isEnabled2 true use view type 4, and all others use 3.
        return dr.isEnabled2() ? 4 : 3;
    }

    @Override
    public void onLoaded(QuotePage page) {
        super.onLoaded(page);
        notifyChange();
        QuotesTableRow.logDebug(String.format("QtAdptr.loadPage %s, subscribed=%s, qty=%s", page, subscribed, getRows().size()));
    }

    public boolean isLayoutReady() {
        return layoutReady;
    }

    public void setLayoutReady(boolean layoutReady) {
        this.layoutReady = layoutReady;
    }

    public boolean isColumnsInitialized() {
        return columnsInitialized;
    }

    public void setColumnsInitialized(boolean columnsInitialized) {
        this.columnsInitialized = columnsInitialized;
    }

    /** Builds the column headers of the current layout and marks the columns initialized. */
    public void initColumns() {
        refreshColumnHeaders();
        columnsInitialized = true;
    }

    /** The data is not ready yet: the sort is marked pending, to be applied when it is. */
    public void deferSort() {
        pendingSortChange = true;
    }

    /** Loads this adapter's page again: its rows are rebuilt from the page. */
    public void reloadCurrentPage() {
        onLoaded(getPage());
    }

    @Override
    public ExpandLogic<QuotesTableRow, ComboContract, ItemInfo> createExpandLogic() {
        return new TableAdapter();
    }

    /**
     * The superclass's column ids, without the extra fields that getColumnIds adds.
     */
    public List<Integer> getRowIds() {
        return super.getColumnIds();
    }

    @Override
    public List<Integer> getColumnIds() {
        // Built from the superclass list. When logged out, both bid and ask size are dropped.
        // CONTRACT is added only when future roll is on and the page is editable. FUNDAMENTALS and
        // DOCUMENTS are always appended.
        final List<Integer> visibleColumns = super.getColumnIds();
        // the web-app columns' fields (by fix tag), which the columns show
        visibleColumns.addAll(getSection().getColumnIndexes());
        if (!ClientController.getInstance().isLoggedIn()) {
            visibleColumns.remove(MarketField.BID_SIZE);
            visibleColumns.remove(MarketField.ASK_SIZE);
        }
        if (TwsPersistentSettings.instance.isFutureRoll() && (getPage().isEditable())) {
            visibleColumns.add(MarketField.CONTRACT);
        }
        visibleColumns.add(MarketField.FUNDAMENTALS);
        visibleColumns.add(MarketField.DOCUMENTS);

        return visibleColumns;
    }

    public boolean isDataReady() {
        // The data counts as ready once a sort model exists and reports itself sorted. Row
        // positions are refreshed only then.
        return sortModel != null && sortModel.isSorted();
    }

    public boolean isInstrumentColumnSelected() {
        // A web app column matches when its web app id is "INSTRUMENT", ignoring case. Any other
        // column matches by the column id "q.sy". With no sort column the result is false.
        TableColumn<QuotesTableRow> selectedColumn = sortModel != null ? sortModel.sortColumn : null;
        if (selectedColumn != null) {
            if (selectedColumn instanceof WebAppColumn) {
                return CommonUtils2.equalsIgnoreCaseNullable(selectedColumn.getWebAppId(), "INSTRUMENT");
            } else {
                return CommonUtils2.equalsIgnoreCaseNullable("q.sy", selectedColumn.getColumnId());
            }
        }
        return false;
    }

    public void registerLifecycleListener() {
        BaseActivity.lifecycleListener();
    }

    @Override
    public boolean onColumnSorted(TableColumn<QuotesTableRow> column, Boolean direction, boolean applySorting, boolean refresh) {
        // After the superclass sorts, every row's position is rewritten and the sort is saved. The
        // change is then marked pending. The method always reports that it handled the event.
        super.onColumnSorted(column, direction, applySorting, refresh);
        updateRowPositions(column, direction);
        pendingSortChange = true;
        return true;
    }

    public void refreshVisibleRows() {
        reloadSortedRows();
        if (isDataReady()) {
            // Only a forward sort passes TRUE. A null or false forwardSorted passes FALSE, so
            // indexes are still assigned rather than cleared.
            updateRowPositions(sortModel.sortColumn, Boolean.TRUE.equals(sortModel.forwardSorted));
        }
    }

    public void removeRow(QuotesTableRow r) {
        // The subscription is updated first, then the local list, and the table is reloaded and
        // notified last.
        dataManager.replaceRow(getPage(), r);
        getRows().remove(r);
        reloadAndNotify();
    }

    public void addRow(QuotePersistentItem row) {
        insertRow(row, false);
    }

    public void insertRow(QuotePersistentItem row, boolean direction) {
        // Sources are compared by identity, so the same item is never subscribed twice. The row
        // itself is added by the subscription, not placed in the local list here.
        if (indexOfRow(r -> r.getSource() == row) == -1) {
            dataManager.subscribeRowWithVisibility(getPage(), row, direction);
            notifyChange();
        }
    }

    public void insertRows(List<QuotePersistentItem> rows) {
        // Every item but the last gets true. For three items, the flags are true, true and false.
        for (int i = 0; i < rows.size(); i++) {
            QuotePersistentItem item = rows.get(i);
            insertRow(item, i != (rows.size() - 1));
        }
    }

    public void restoreState(RecyclerView recyclerView) {
        final QuotePage page = getPage();
        // Expansion and error cells are restored before the saved scroll state is applied to the
        // layout manager.
        restoreScroll(recyclerView);
        recyclerView.getLayoutManager().onRestoreInstanceState(page.getScrollState());
    }

    public final void restoreScroll(final RecyclerView recyclerView) {
        StatusResult errorObject = getPage().getStatusResult();
        if (errorObject == null) {
            expandSingleRow();
        } else {
            // With a page status, its message and code are shown across the sorted rows instead of
            // expanding a single row.
            expandLogic.updateCell(getSortedRows(), errorObject.getMessage(), errorObject.getCode());
        }
        recyclerView.requestLayout();
    }

    public void saveState(RecyclerView listView) {
        final QuotePage page = getPage();
        page.setScrollState(listView.getLayoutManager().onSaveInstanceState());
        // The expanded row's key is stored with the scroll state so that restoreState can bring
        // both back.
        String state = expandLogic.selectedKey();
        page.setState(state);
    }


    public final void updateRowPositions(TableColumn<QuotesTableRow> column, Boolean direction) {
        // rows keep their running index while sorted; without a sort direction the index is cleared
        int index = 0;
        for (QuotesTableRow dr : getSortedRows()) {
            if (!isSortLast(dr)) {
                QuotePersistentItem src = dr.getSource();
                if (direction == null) {
                    src.setIndex(-1);
                } else {
                    src.setIndex(index++);
                }
            }
        }
        final QuotePage page = getPage();
        saveSorting(page.getId(), column.getColumnId(), direction);
    }

    public class TableAdapter extends ExpandLogic<QuotesTableRow, ComboContract, ItemInfo> {
        @Override
        public ColumnHolder createHolder(View v, QuotesTableRow row) {
            // Both factories return a QuoteRowHolder, regardless of the row or view type.
            return new QuoteRowHolder(v);
        }

        @Override
        public ColumnHolder createRowHolder(View v, int viewType) {
            return new QuoteRowHolder(v);
        }

        @Override
        public KeyParamHolder<ComboContract, ItemInfo> createParamHolder() {
            // Expanded-row parameters come from the subscription's expanded-row subscription, so
            // they outlive the adapter.
            return getDataManager(QuotesAdapter.this).getExpandedSubscription();
        }

        @Override
        public void onChanged() {
            refreshOrReload();
        }

        @Override
        public void onRowClick(QuotesTableRow row) {
            onRowClicked(row);
        }
    }

    public static QuotesSubscription getDataManager(QuotesAdapter adapter) {
        return adapter.dataManager;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    //Sub/unsub
    /////////////////////////////////////////////////////////////////////////////////////////
    public void attachData() {
        // The subscription's scanner-rows flag is set to whether this adapter is currently
        // subscribed.
        dataManager.setAdapterHolder(adapterHolder);
        dataManager.setRows(getRows());
        dataManager.setScannerRowsFlag(subscribed);
    }

    public void subscribeData() {
        subscribeIfNeeded(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        applyState(getPage());
    }

    @Override
    public void onPause() {
        // Unsubscribes without syncing the web app, reloads the page, pushes the rebuilt rows,
        // refreshes positions, and then subscribes again with syncing.
        unsubscribeIfNeeded(false);
        onLoaded(getPage());
        dataManager.setRows(getRows()); //update rows
        refreshVisibleRows();
        subscribeData();
    }

    public final void subscribeIfNeeded(boolean syncWebApp) {
        // A second call while subscribed only logs a message. Holder and rows are published before
        // the subscribed flag is set on the subscription.
        if (!subscribed) {
            dataManager.setAdapterHolder(adapterHolder);
            final List<QuotesTableRow> rows = getRows();
            dataManager.setRows(rows);
            if (!syncWebApp) {
                // When the web app is not synced, a reload is marked pending before subscribing.
                dataManager.markReloadPending();
            }
            dataManager.setSubscribed(true);

            subscribed = true;
            QuotesTableRow.logDebug("QuotesAdapter.subscribeData subscribed rowsNum=" + rows.size() + " on " + getPage());
        } else {
            QuotesTableRow.logDebug("QuotesAdapter.subscribeData IGNORED since subscribed on " + getPage());
        }
    }

    public QuotesSubscription getManager() {
        return dataManager;
    }

    public void unsubscribeData() {
        unsubscribeIfNeeded(true);
        notifyChange();
    }

    public void unsubscribeIfNeeded(boolean syncWebApp) {
        if (subscribed) {
            unsubscribeData(syncWebApp);
        } else {
            QuotesTableRow.logDebug("QuotesAdapter.unsubscribeData IGNORED since not subscribed on " + getPage());
        }
    }

    /**
     * Returns true only if the adapter was subscribed and has now been switched off. Otherwise it
     * changes nothing and returns false.
     */
    public boolean unsubscribeData(boolean syncWebApp) {
        if (subscribed) {
            dataManager.setAdapterHolder(adapterHolder);
            final List<QuotesTableRow> rows = getRows();
            dataManager.setRows(rows);
            // Without web app sync, a reload is marked pending around the flag change and cleared
            // again afterwards.
            if (!syncWebApp) {
                dataManager.markReloadPending();
            }
            dataManager.setSubscribed(false);
            subscribed = false;
            if (!syncWebApp) {
                dataManager.clearReloadPending();
            }
            QuotesTableRow.logDebug("QuotesAdapter.unsubscribeData unsubscribed rowsNum=" + rows.size() + " on " + getPage());
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "QuotesAdapter [page=" + getPage() + "]";
    }
}
