/*
 * Defines the fill price column, which shows each order's average fill price. Values are converted
 * to doubles so that sorting is numeric, while the holder draws the text with pip decoration.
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

public class FillPriceColumn extends BaseTextColumn {

    public static final int columnWeight = AndroidResources.getInteger(R.integer.orders_fill_price_column_weight);

    public FillPriceColumn() {
        super("o.fp", columnWeight, 5, AndroidResources.getString(R.string.PRICE));
        setComparator(ValueComparator.doubleComparator);
    }

    @Override
    public String formatValue(LiveOrderRow value) {
        // Shows the record's average price text as is, with no formatting here.
        return value.getOrderRecord().getAvgPrice();
    }

    @Override
    public Integer[] getFieldIds() {
        // Asks for the average price field, so the cell refreshes when that field updates.
        return new Integer[]{MarketField.AVG_PRICE};
    }

    @Override
    public CellHolderInterface createHolder(View view) {
        final int position = getCellViewId();
        return new FillPriceViewHolder(this, view, position, getColumnWidth());
    }

    @Override
    public Object getValue(BaseRow row) {
        // Returns a number, not the display text, so the double comparator orders prices by value
        // and not character by character.
        return toDouble(row);
    }
}
