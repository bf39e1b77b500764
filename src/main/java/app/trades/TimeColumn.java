/*
 * Time column that shows the row's formatted date, with its own header and cell layouts.
 */
package app.trades;

import app.resources.AndroidResources;
import app.sorting.ValueComparator;
import atws.activity.trades.TradesTableRow;
import atws.app.R;

public class TimeColumn extends ColumnBase {

    // UI column weight
    public static final int TIME_WEIGHT = AndroidResources.getInteger(R.integer.trade_time_column_weight);

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{4};
    }

    public TimeColumn() {
        super("t.tm", TIME_WEIGHT, 3, AndroidResources.getString(R.string.TIME));
        // Sort values come from the formatted date text, so rows are ordered by that string and
        // not by a parsed time.
        setComparator(ValueComparator.stringComparator);
        setHeaderLayout(R.layout.table_header_cell);
        setCellLayout(R.layout.time_cell_trades);
    }

    @Override
    public String extractText(final TradesTableRow tradesTableRow) {
        return tradesTableRow.getFormattedDate();
    }
}
