package atws.shared.activity.jaltavio;

import atws.app.R;
import app.jaltavio.BaseTextColumn;
import app.jaltavio.LiveOrderRow;
import app.resources.AndroidResources;
import app.sorting.ValueComparator;

/**
 * Filled quantity of an order, sorted by value rather than by text.
 */
public class OrdersFillQtyColumn extends BaseTextColumn {

    public static final int columnWeight = AndroidResources.getInteger(R.integer.orders_fill_qty_column_weight);

    public OrdersFillQtyColumn() {
        super("o.qt", columnWeight, 5, AndroidResources.getString(R.string.QUANTITY));
        setComparator(ValueComparator.doubleComparator);
    }

    /**
     * An order without fills shows nothing.
     */
    @Override
    public String formatValue(LiveOrderRow value) {
        Number filled = value.getOrderRecord().getFilledSize();
        return filled != null ? filled.toString() : null;
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[0];
    }
}
