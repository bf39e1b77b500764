package atws.shared.activity.orders;

import app.ids.ViewIds;

import control.PriceValue;

import orders.Order;

/**
 * The 'Offset' order param: the distance of the limit price from the stop price of a trailing
 * stop limit order, which the order request carries as its limit price offset.
 */
public class OffsetParamItem extends BasePriceField {

    public OffsetParamItem(OrderEntryCallbacks holder, OrderParamBase.ValueListener callback, OrderEntryDataHolder dataHolder) {
        super(dataHolder, holder, null, holder.findViewById(ViewIds.order_offset_panel), ViewIds.order_offset_label,
                ViewIds.order_offset_value, callback, ViewIds.order_offset_editor, ViewIds.order_offset_minus,
                ViewIds.order_offset_plus, ViewIds.order_offset_hint);
    }

    /**
     * The order's offset follows from its stop and limit prices, as the data holder derives it
     * when the limit price changes; an order without both prices has none.
     */
    @Override
    public void onExternalValue(Object data) {
        Order order = (Order) data;
        Object stopPrice = order.getStopPrice();
        Object limitPrice = order.getLimitPrice();
        if (stopPrice instanceof Number && limitPrice instanceof Number) {
            setValue(PriceValue.subtractReversed(getDataHolder().side(), ((Number) stopPrice).doubleValue(), ((Number) limitPrice).doubleValue()));
        } else {
            setValue(null);
        }
    }

    @Override
    public int getRowId() {
        return ViewIds.order_offset_row;
    }

    @Override
    public String toString() {
        return "OrderParamItemOffset[double]";
    }
}
