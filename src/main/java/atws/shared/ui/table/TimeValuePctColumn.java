/*
 * Defines the time value percent column. It subscribes to one field, reads the percentage string
 * from the Record, and shows it in a value cell, falling back to the time_value_pct view when no
 * cell view id is set. The column is sorted with the string comparator.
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
 * Time Value % column.
 */
public class TimeValuePctColumn extends AbstractRecordColumn {

    /**
     * Both constants read the same width resource and are passed to the constructor as the column
     * width, so either flag gives the same width.
     */
    public final static int ITM_COLOR_PLACEHOLDER = AndroidResources.getInteger(ColumnIds.time_value_pct_width);
    public final static int OTM_COLOR_PLACEHOLDER = AndroidResources.getInteger(ColumnIds.time_value_pct_width);

    public TimeValuePctColumn(boolean inTheMoney) {
        super("q.time.val.pct", inTheMoney ? ITM_COLOR_PLACEHOLDER : OTM_COLOR_PLACEHOLDER, Gravity.RIGHT, ViewIds.value_column, new String[]{AndroidResources.getString(StringIds.time_value_pct_short)});
    }

    public static TableColumn<? extends BaseRow> createColumn() {
        // Sorted with stringComparator, unlike the numeric columns around it.
        return TableColumn.withComparator(new TimeValuePctColumn(true), ValueComparator.stringComparator);
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.time_value_pct);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.TIME_VALUE_PCT,};
    }

    @Override
    public String extractText(ColumnDataSource dataSource) {
        return ((Record) dataSource).getTimeValuePercent();
    }

    @Override
    public ColumnHolder createHolder(View view) {
        int layoutId = getCellViewId();
        // A cell view id of 0 or less is replaced by ViewIds.time_value_pct.
        if (layoutId <= 0) {
            layoutId = ViewIds.time_value_pct;
        }
        return new RecordCellHolder(view, layoutId, getColumnWidth()) {
            @Override
            public String getRawValue(ColumnDataSource ds) {
                // Reads the same getter as extractText, directly from the Record.
                String time = ((Record) ds).getTimeValuePercent();
                BaseUIUtil.setDescriptionPair(view, time, "TIME_VALUE_PCT_COLUMN");
                return time;
            }
        };
    }
}
