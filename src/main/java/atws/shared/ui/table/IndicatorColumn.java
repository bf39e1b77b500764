/*
 * Provides a narrow, 25-wide, end-aligned column with an empty title that shows scanner rows'
 * store descriptions. For a ScannerRow, the holder's text is the StoreRecord description. Its
 * state is a status colour worked out from the record's market-data availability and from whether
 * the row is selectable. Any other row shows "" and state 3, and so does a selected scanner row
 * for its state.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import atws.shared.util.BaseUIUtil;
import control.ColumnDataSource;
import app.ids.ViewIds;
import app.model.BaseRow;
import scanner.ScannerRow;
import store.StoreRecord;

public class IndicatorColumn extends ColumnBase {
    public IndicatorColumn() {
        super(25, Gravity.END, ViewIds.priceLayout, "");
    }

    @Override
    public IndicatorHolder createHolder(View view) {
        return new IndicatorHolder(view, ViewIds.indicatorCell);
    }

    public static class IndicatorHolder extends ColoredTextViewHolder {

        public IndicatorHolder(View v, int l) {
            super(v, l, 25);
        }

        @Override
        public String getCellText(BaseRow item) {
            if (!(item instanceof ScannerRow)) {
                return "";
            }

            // The cast assumes every ScannerRow holds a StoreRecord; any other record type throws
            // here.
            StoreRecord record = (StoreRecord) ((ScannerRow) item).record();
            return record.getDescription();
        }

        @Override
        public int getValueState(BaseRow item) {
            if (item instanceof ScannerRow && !item.isSelected()) {
                ScannerRow displayItem = (ScannerRow) item;
                StoreRecord record = (StoreRecord) displayItem.record();
                return BaseUIUtil.getStatusColor(record, record.getMarketDataAvailability(), displayItem.isSelectable());
            } else {
                // Selected rows and rows that are not scanner rows fall to state 3, the same
                // fallback value RecordCellHolder uses.
                return 3;
            }
        }
    }
}
