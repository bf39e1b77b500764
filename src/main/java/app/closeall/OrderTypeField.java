package app.closeall;

import android.view.View;

import atws.shared.activity.orders.OrderEntryView;
import atws.shared.activity.orders.OrderParamBase;

import orders.OrderType;

import java.util.List;

/**
 * The order type of the close-all orders, stored by its code.
 */
public class OrderTypeField extends SelectorField<OrderType> {

    public OrderTypeField(OrderEntryView provider, List<OrderType> values, View rowView, int containerId, int valueId, int arrowId,
                          OrderParamBase.ValueListener listener) {
        super(provider, values, rowView, containerId, valueId, arrowId, listener);
    }

    @Override
    public String keyOf(OrderType value) {
        return value.getToken().getCode();
    }

    @Override
    public String formatValue(OrderType value) {
        return value.getToken().getDisplayName();
    }
}
