/*
 * Defines the sortable dividend amount column. It names the market field to subscribe to, reads
 * the amount string from a Record, and builds a text holder that shows it. The column's
 * extractText and the holder's getRecordValue go through the same getter, so sorting and display
 * see one value.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import app.columnids.MarketField;
import app.ids.ColumnIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.model.BaseRow;
import app.resources.AndroidResources;
import app.sorting.ValueComparator;
import atws.shared.util.BaseUIUtil;

import control.ColumnDataSource;
import control.Record;

/**
 * Dividend Amount column.
 */
public class DividendAmountColumn extends AbstractRecordColumn {

    /**
     * Column width read once from an integer resource and shared by the column and its holders.
     */
    public final static int DEFAULT_WIDTH = AndroidResources.getInteger(ColumnIds.dividend_amount_width);

    public DividendAmountColumn() {
        super("q.dvdnd.amt", DEFAULT_WIDTH, Gravity.RIGHT, ViewIds.dividend_amount_column, new String[]{AndroidResources.getString(StringIds.dividend_amount_short)});
    }

    /**
     * Cells are compared with doubleComparator when the column is sorted.
     */
    public static TableColumn<? extends BaseRow> createColumn() {
        return TableColumn.withComparator(new DividendAmountColumn(), ValueComparator.doubleComparator);
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.dividend_amount);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{
                MarketField.DIVIDEND_AMOUNT,
        };
    }

    @Override
    public String extractText(ColumnDataSource ds) {
        return ((Record) ds).getDividendAmount();
    }

    @Override
    public ColumnHolder createHolder(View view) {
        // The holder gets DEFAULT_WIDTH directly rather than getColumnWidth(), so it keeps the
        // resource width whatever width the column has.
        return new RecordTextColumnBase(view, getCellViewId(), DEFAULT_WIDTH) {

            @Override
            public String getRawValue(ColumnDataSource ds) {
                final String s = super.getRawValue(ds);
                // The description pair is set on the whole view passed to createHolder, not on the
                // cell's text view.
                BaseUIUtil.setDescriptionPair(view, s, "DIV_AMOUNT_COLUMN");
                return s;
            }

            @Override
            public String getRecordValue(Record record) {
                return DividendAmountColumn.this.extractText(record);
            }
        };
    }
}
