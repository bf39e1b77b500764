/*
 * Holds the rows of the related positions table and their market data subscriptions. update
 * collects the portfolio positions written on one underlying and passes their conids to setSymbols
 * as a single RS-separated string. setSymbols rebuilds one row per conid and, while visible, asks
 * Control for the rows' market data. clearRecords unlinks the rows from their records. The visible
 * and updatePending flags decide whether refreshIfVisible subscribes again.
 */
package atws.activity.contractdetails2;

import java.util.ArrayList;
import java.util.List;

import account.AllocationAccount;

import atws.shared.ui.table.RowSelection;
import atws.shared.ui.table.TableCallbacks;
import atws.shared.util.BaseUIUtil;

import app.columnids.MarketField;

import com.connection.fix.FixUtils;

import control.Control;
import control.Record;

import app.model.RowList;

import portfolio.Position;

import uportfolio.UPortfolio;
import uportfolio.UPortfolioType;

import utils.CommonUtils2;

public class PositionsModel extends RowSelection<RelatedPositionsTableRow> {
    /**
     * Related position column, appended to the pinned columns so every row's flags include it.
     */
    public static final int DEFAULT_SORT_COLUMN = MarketField.RELATED_POSITION;

    /**
     * Current conids joined by FixUtils.RS_STRING; clearRecords sets it to null.
     */
    public String symbols;
    public boolean visible;
    /**
     * Set by sendRecordsToSubscription and reset by clearRecords; refreshIfVisible does nothing
     * while it is true.
     */
    public boolean updatePending;
    public List<Integer> columnIds;

    public PositionsModel(PositionsAdapter adapter) {
        super(adapter);
        // Loaded again in setTableModel whenever new callbacks are set.
        columnIds = loadColumnIds(adapter);
    }

    private void insertItem(final RelatedPositionsTableRow newItem) {
        TableCallbacks<RelatedPositionsTableRow> callbacks = getCallbacks();
        if (callbacks != null) {
            callbacks.addRow(newItem);
        }
    }

    private void reloadRows(boolean showLoading) {
        // showLoading is passed as the unsubscribe flag, so true also drops the rows.
        clearRecords(showLoading);
    }

    @Override
    public void refreshData() {
        // The subscription goes through runWhenReady rather than running at once.
        BaseUIUtil.runWhenReady(() -> sendRecordsToSubscription());
    }

    @Override
    public void setTableModel(TableCallbacks callbacks) {
        super.setTableModel(callbacks);
        if (callbacks != null) {
            columnIds = loadColumnIds((PositionsAdapter) callbacks);
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final List<Integer> loadColumnIds(PositionsAdapter adapter) {
        // DEFAULT_SORT_COLUMN is appended to the list that getPinnedIndexes returns.
        final List<Integer> columnIds = adapter.getSection().getPinnedIndexes();
        columnIds.add(DEFAULT_SORT_COLUMN);
        return columnIds;
    }

    public void setSymbols(String symbols, boolean sendRecords) {
        String oldSymbols = this.symbols;
        // An unchanged string does nothing, so repeating the same positions keeps the current rows
        // and subscriptions.
        if (!CommonUtils2.equalStrings(symbols, oldSymbols)) {
            this.symbols = symbols;
            // Old rows are released only when records are being sent, the section is visible and
            // there were old symbols.
            if (sendRecords && visible && CommonUtils2.isNotEmpty(oldSymbols)) {
                clearRecords(true);
            }
            final RowList rows = getRows();
            rows.clear();
            // For example, "123<RS>456" makes two rows, one for 123 and one for 456; an empty or
            // null string makes none.
            for (String symbol : splitSymbols(symbols)) {
                rows.add(new RelatedPositionsTableRow(this, symbol));
            }
            refresh();
            if (sendRecords && visible) {
                sendRecordsToSubscription();
            }
        }
    }

    /**
     * Shows the positions related through the underlying: those of the account's portfolio whose
     * contract is written on that underlying, one row each as setSymbols makes them, their records
     * asked for while the section is visible. The portfolio of another account gives no rows.
     */
    public void update(String underlyingConid, AllocationAccount account) {
        UPortfolio portfolio = Control.getInstance().getPortfolio(UPortfolioType.COMMON);
        List<String> conids = new ArrayList<>();
        // A null account accepts the common portfolio whatever account it belongs to.
        if (portfolio != null && (account == null || CommonUtils2.equalObjects(account, portfolio.getAccount()))) {
            for (Position position : portfolio.getPositions()) {
                Record record = position.getRecord();
                String conid = position.getConid();
                // Positions with no record or no conid are skipped.
                if (record != null && conid != null && CommonUtils2.equalStrings(underlyingConid, record.getUnderlyingConid())) {
                    conids.add(conid);
                }
            }
        }
        // When no position matches, the rows are rebuilt empty if the joined string differs from
        // the current one.
        setSymbols(CommonUtils2.joinList(conids, FixUtils.RS_STRING), true);
    }

    public void postInsertItem(RelatedPositionsTableRow item) {
        post(() -> insertItem(item));
    }

    /**
     * Posted like an insert, so rows change on the same thread that adds them.
     */
    public void removeItem(RelatedPositionsTableRow item) {
        post(() -> {
            getRows().remove(item);
            TableCallbacks<RelatedPositionsTableRow> callbacks = getCallbacks();
            if (callbacks != null) {
                callbacks.notifyDataSetChanged();
            }
        });
    }

    public int getPositionCount() {
        return getRows().size();
    }

    public List<String> splitSymbols(String stringValue) {
        if (CommonUtils2.isNotEmpty(stringValue)) {
            return utils.StringUtils.split(stringValue, FixUtils.RS_STRING);
        }
        return new ArrayList<>();
    }

    public final void sendRecordsToSubscription() {
        final RowList rows = getRows();
        if (rows.isEmpty()) return;
        updatePending = true;
        List<Record> records = new ArrayList<>();
        // Rows are walked from last to first. Rows that give no record are left out of the single
        // market data request.
        for (int i = rows.size() - 1; i >= 0; i--) {
            final RelatedPositionsTableRow row = (RelatedPositionsTableRow) rows.itemAt(i);
            // Flags are refreshed before attaching, so the record is asked for the current
            // columns.
            row.refreshFlags(columnIds);
            final Record record = row.attachToRecord();
            if (record != null) {
                records.add(record);
            }
        }
        if (!records.isEmpty()) {
            Control.getInstance().requestMarketDataFor(records);
        }
    }

    public final void clearRecords(boolean isUnsubscribe) {
        updatePending = false;
        List<Record> records = new ArrayList<>();
        final RowList rows = getRows();
        for (int i = rows.size() - 1; i >= 0; i--) {
            final RelatedPositionsTableRow row = (RelatedPositionsTableRow) rows.itemAt(i);
            // Each row unlinks from its record. Only on unsubscribe are those records collected
            // and sent to Control.requestMarketDataFor.
            Record record = row.updateRecordLinks(isUnsubscribe);
            if (isUnsubscribe) {
                records.add(record);
            }
        }
        if (!records.isEmpty()) {
            Control.getInstance().requestMarketDataFor(records);
        }
        symbols = null;
        // Rows stay when isUnsubscribe is false. symbols is null either way, so the next
        // setSymbols with a non-null value always rebuilds.
        if (isUnsubscribe) {
            rows.clear();
        }
        TableCallbacks<RelatedPositionsTableRow> callbacks = getCallbacks();
        if (callbacks != null) {
            callbacks.notifyDataSetChanged();
        }
    }

    public void refreshIfVisible() {
        if (visible && !updatePending) {
            refreshData();
        }
    }

    public void setLoading(boolean isLoading) {
        BaseUIUtil.runWhenReady(() -> reloadRows(isLoading));
    }

    @Override
    public String getName() {
        return "RelatedPositionsTableModel";
    }
}
