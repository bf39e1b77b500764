/*
 * Defines the dividend date column. It subscribes to the dividend date field and shows the
 * Record's date string in a right-aligned cell. Holder text and column text both come from
 * getDividendDate through extractText, so what is shown is also what is sorted.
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
 * Dividend Date column.
 */
public class DividendDateColumn extends AbstractRecordColumn {

    /**
     * Integer width resource, used as the column width and passed straight to each holder.
     */
    public final static int DEFAULT_WIDTH = AndroidResources.getInteger(ColumnIds.dividend_date_width);

    public DividendDateColumn() {
        super("q.dvdnd.date", DEFAULT_WIDTH, Gravity.RIGHT, ViewIds.dividend_date_column, new String[]{AndroidResources.getString(StringIds.dividend_date_short)});
    }

    public static TableColumn<? extends BaseRow> createColumn() {
        // The sort comparator is doubleComparator.
        return TableColumn.withComparator(new DividendDateColumn(), ValueComparator.doubleComparator);
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.dividend_date);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{
                MarketField.DIVIDEND_DATE,
        };
    }

    @Override
    public String extractText(ColumnDataSource ds) {
        return ((Record) ds).getDividendDate();
    }

    @Override
    public ColumnHolder createHolder(View view) {
        // Builds the holder with DEFAULT_WIDTH, not getColumnWidth(), so a width set later on the
        // column does not reach it.
        return new RecordTextColumnBase(view, getCellViewId(), DEFAULT_WIDTH) {

            @Override
            public String getRawValue(ColumnDataSource ds) {
                String s = super.getRawValue(ds);
                // The raw value is also tagged on the row view as the "DIV_DATE_COLUMN"
                // description pair.
                BaseUIUtil.setDescriptionPair(view, s, "DIV_DATE_COLUMN");
                return s;
            }

            @Override
            public String getRecordValue(Record record) {
                return DividendDateColumn.this.extractText(record);
            }
        };
    }
}
