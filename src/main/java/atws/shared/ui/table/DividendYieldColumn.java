/*
 * Defines the dividend yield column. It subscribes to the dividend yield field, takes the yield
 * string from the Record, and shows it through a text holder that also tags the row view with a
 * description. extractText and getRecordValue share one getter.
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
 * Dividend Yield column.
 */
public class DividendYieldColumn extends AbstractRecordColumn {

    /**
     * Resource width shared by the column and its holders.
     */
    public final static int DEFAULT_WIDTH = AndroidResources.getInteger(ColumnIds.dividend_yield_width);

    public DividendYieldColumn() {
        // The cell view id is the generic value_column view.
        super("q.dvdnd.yld", DEFAULT_WIDTH, Gravity.RIGHT, ViewIds.value_column, new String[]{AndroidResources.getString(StringIds.dividend_yield_short)});
    }

    public static TableColumn<? extends BaseRow> createColumn() {
        // Sorted numerically with doubleComparator.
        return TableColumn.withComparator(new DividendYieldColumn(), ValueComparator.doubleComparator);
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.dividend_yield);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{
                MarketField.DIVIDEND_YIELD,
        };
    }

    @Override
    public String extractText(ColumnDataSource ds) {
        return ((Record) ds).getDividendYield();
    }

    @Override
    public ColumnHolder createHolder(View view) {
        // The width given is the fixed DEFAULT_WIDTH, not the current column width.
        return new RecordTextColumnBase(view, getCellViewId(), DEFAULT_WIDTH) {

            @Override
            public String getRawValue(ColumnDataSource ds) {
                final String s = super.getRawValue(ds);
                // The value read by super.getRawValue is set as the "DIV_YIELD_COLUMN" description
                // pair on the row view.
                BaseUIUtil.setDescriptionPair(view, s, "DIV_YIELD_COLUMN");
                return s;
            }

            @Override
            public String getRecordValue(Record record) {
                return DividendYieldColumn.this.extractText(record);
            }
        };
    }
}
