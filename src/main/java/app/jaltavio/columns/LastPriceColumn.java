/*
 * Defines the last price column, which shows the order's last price text. Values are converted to
 * doubles for numeric sorting. The holder adds pip decoration and a tick offset whose pixel size
 * is loaded once from a dimension resource.
 */
package app.jaltavio.columns;

import android.view.View;

import atws.app.R;
import atws.shared.ui.table.CellHolderInterface;
import app.columnids.MarketField;
import app.jaltavio.BaseTextColumn;
import app.jaltavio.LiveOrderRow;
import app.model.BaseRow;
import app.resources.AndroidResources;
import app.sorting.ValueComparator;

public class LastPriceColumn extends BaseTextColumn {
    public static final int columnWeight = AndroidResources.getInteger(R.integer.orders_last_column_weight);
    /**
     * Loaded once at class initialization and shared by every holder through getTickOffset.
     */
    public static final int tickOffsetPx = AndroidResources.getDimensionPixels(R.dimen.orders_last_column_tick_offset);

    public static int getTickOffset() {
        return tickOffsetPx;
    }

    public LastPriceColumn() {
        super("o.lst", columnWeight, 5, AndroidResources.getString(R.string.LAST));
        setComparator(ValueComparator.doubleComparator);
    }

    @Override
    public String formatValue(LiveOrderRow value) {
        return value.getOrderRecord().getLastPriceText();
    }

    @Override
    public Integer[] getFieldIds() {
        // Covers both the last price and the quote-only flag, so the cell refreshes when either
        // changes.
        return new Integer[]{
                MarketField.LAST_PRICE,
                MarketField.USE_QUOTE_ONLY
        };
    }

    @Override
    public CellHolderInterface createHolder(View view) {
        final int position = getCellViewId();
        return new LastPriceViewHolder(this, view, position, getColumnWidth());
    }

    @Override
    public Object getValue(BaseRow row) {
        // Returns a number so that the double comparator sorts by price value and not by text.
        return toDouble(row);
    }

}
