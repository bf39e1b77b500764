/*
 * Defines the order type column. It prefers the order's subtype text, then the display name of a
 * known type token, then the raw type code. It sorts by that text and shows a shorter title than
 * the header text given to the constructor.
 */
package app.jaltavio.columns;

import atws.app.R;
import app.columnids.MarketField;
import app.jaltavio.BaseTextColumn;
import app.jaltavio.LiveOrderRow;
import orders.OrderTypeToken;
import app.resources.AndroidResources;
import app.sorting.ValueComparator;
import utils.CommonUtils2;

public class OrderTypeColumn extends BaseTextColumn {
    public static final int columnWeight = AndroidResources.getInteger(R.integer.orders_type_column_weight);

    public OrderTypeColumn() {
        super("o.ty", columnWeight, 5, AndroidResources.getString(R.string.ORDER_TYPE_2));
        setComparator(ValueComparator.stringComparator);
    }

    @Override
    public String getTitle() {
        // Overrides the title with the TYPE string, while the constructor was given ORDER_TYPE_2.
        return AndroidResources.getString(R.string.TYPE);
    }

    @Override
    public String formatValue(LiveOrderRow value) {
        final String orderSubtype = value.getOrderRecord().getOrderSubtype();
        // A non-empty subtype wins, and the type code is not read at all in that case.
        if (CommonUtils2.isNotEmpty(orderSubtype)) {
            return orderSubtype;
        } else {
            final String orderType = value.getOrderRecord().getOrderType();
            final OrderTypeToken orderTypeToken = OrderTypeToken.fromCode(orderType);
            // An unrecognized code resolves to the none token, so the raw code is shown as it
            // came.
            return !OrderTypeToken.isNoneToken(orderTypeToken)
                    ? orderTypeToken.getDisplayName()
                    : orderType;
        }
    }

    @Override
    public Integer[] getFieldIds() {
        // Requests only the subtype field. The type code itself is not listed here.
        return new Integer[]{MarketField.FIELD_ORDER_SUBTYPE};
    }
}
