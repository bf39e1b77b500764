/*
 * Shows scanner quote rows and keeps the selected row tied to a symbol stored in the scanner table
 * model. The constructor selects the row whose key equals the stored symbol, and a row click
 * writes the new selected key back. After each data-set change, restoreSelection searches once per
 * fill for the row whose subtitle equals the symbol. syncedSize records the row count when a
 * search ran and blocks later searches until resetSyncedSize sets it to zero. The expand logic
 * builds QuoteRowHolder views and takes its parameter holder from the controller's quote
 * subscription.
 */
package scanners.quotes;

import utils.CommonUtils2;
import android.app.Activity;
import android.view.View;

import java.util.List;

import app.contract3.ComboContract;
import app.model.BaseRow;
import app.resources.AndroidResources;
import app.scanner.ScannerActivityBase;
import app.scanner.ScannerQuoteTableModel;
import app.scanner.ScannerSubscriptionHost;
import app.scanner.ScannerTable;

import atws.activity.scanners.ScannerActivity;
import atws.app.R;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.KeyParamHolder;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.DescriptionColumn;
import atws.shared.ui.table.ErrorColumn;
import atws.shared.ui.table.ExpandLogic;
import atws.shared.ui.table.Filter2;
import atws.shared.ui.table.IndicatorColumn;
import atws.shared.ui.table.LastPriceColumn;
import atws.shared.ui.table.QuoteRowHolder;

import portfoliodata.ItemInfo;

import scanner.ScannerTableModel;

// used by ScannerTableController
public class ScannerQuotesAdapter extends ScannerTable {

    public final ScannerActivityBase controller;

    public void resetSyncedSize() {
        syncedSize = 0;
    }

    public void setAfterUpdateCallback(Runnable runnable) {
        afterUpdateCallback = runnable;
    }

    /**
     * Returns at once unless syncedSize is zero, so a search runs only after a reset or before the
     * first non-empty fill.
     */
    public final void restoreSelection() {
        if (syncedSize != 0) return;

        List list = getAllRows();
        int newSize = 0;
        // A null row list counts as empty. syncedSize then stays zero and the next data change
        // tries again.
        if (list != null) newSize = list.size();

        if (newSize > 0) {
            // try to find previous position
            String symbol = getScannerRowModel().getTableModel().getSymbol();
            // Set before the search, so a missing or unmatched symbol still blocks further
            // searches. Example: 20 rows with the symbol at index 3 gives syncedSize 20,
            // onItemsChanged(3, list) and one callback run. If no row matches, syncedSize is still
            // 20 and no callback runs.
            syncedSize = newSize;

            if (CommonUtils2.isNotEmpty(symbol)) {
                int findIdx = indexOfRow(new Filter2<BaseRow>() {

                    @Override
                    public boolean accept(BaseRow row) {
                        // Matching is done on the row subtitle, not on the row key used by
                        // selectByKey in the constructor.
                        return CommonUtils2.equalStrings(row.getSubtitle(), symbol);
                    }

                });
                if (findIdx >= 0) {
                    getExpandLogic().onItemsChanged(findIdx, list);
                    if (afterUpdateCallback != null) { afterUpdateCallback.run(); }
                }
            }
        }
    }

    /**
     * Static, so the integer resource is read once, when the class is loaded, and shared by every
     * adapter.
     */
    public final static int lastColumnWidthPercent = AndroidResources
            .getInteger(R.integer.scanners_last_column_width_percent);
    public int syncedSize = 0;
    public Runnable afterUpdateCallback;

    public ScannerQuotesAdapter(Activity activity, ScannerQuoteTableModel model, ScannerActivityBase controller) {
        super(activity, model, R.layout.scanner_quote_row, new DescriptionColumn(), new LastPriceColumn(lastColumnWidthPercent),
                new IndicatorColumn(), null, null, new ErrorColumn());
        this.controller = controller;

        String symbol = getScannerRowModel().getTableModel().getSymbol();
        // Rows are handed to the expand logic before selectByKey so the key lookup searches the
        // current rows.
        getExpandLogic().updateRows(getAllRows());
        if (CommonUtils2.isNotEmpty(symbol)) {
            getExpandLogic().selectByKey(symbol, getAllRows());
        }
    }


    @Override
    public ExpandLogic<BaseRow, ComboContract, ItemInfo> createExpandLogic() {
        return new ScannerExpandLogic();
    }


    @Override
    public void notifyDataSetChanged() {
        // The base notification runs first so the rows are current when restoreSelection searches
        // them.
        super.notifyDataSetChanged();
        restoreSelection();
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
        restoreSelection();
    }

    public static ScannerActivityBase getController(ScannerQuotesAdapter adapter) {
        return adapter.controller;
    }

    public class ScannerExpandLogic extends ExpandLogic<BaseRow, ComboContract, ItemInfo> {

        @Override
        public ColumnHolder createRowHolder(View view, int viewType) {
            return new QuoteRowHolder(view);
        }

        @Override
        public ColumnHolder createHolder(View view, BaseRow baserow) {
            return new QuoteRowHolder(view);
        }

        @Override
        public boolean onRowClick(int position, List<BaseRow> rows) {
            // The base click handling runs first, so selectedKey() already reflects this click
            // when it is stored as the symbol.
            boolean flag = super.onRowClick(position, rows);
            BaseRow baseRow = rows.get(position);

            ScannerTableModel scannerModel = ScannerQuotesAdapter.this.getScannerRowModel().getTableModel();
            if (scannerModel != null) {
                scannerModel.setSymbol(selectedKey());
            }
            return flag;
        }

        @Override
        public void onChanged() {
            ScannerQuotesAdapter.this.notifyChange();
        }

        /**
         * Returns null when there is no controller or no quote subscription host. The cast expects
         * the host's activity host to be an ExpandedRowSubscription.
         */
        @Override
        public KeyParamHolder<ComboContract, ItemInfo> createParamHolder() {
            ScannerSubscriptionHost host = null;

            if (ScannerQuotesAdapter.getController(ScannerQuotesAdapter.this) != null) {
                host = ScannerQuotesAdapter.getController(ScannerQuotesAdapter.this).getQuoteSubscription();
            }

            ExpandedRowSubscription<ScannerActivity> activityHost = null;
            if (host != null) {
                activityHost = (ExpandedRowSubscription<ScannerActivity>) host.getActivityHost();
            }

            return activityHost;
        }
    }
}
