/*
 * Edits the limit price of an order, turning either a Double from the order or typed text into a
 * PriceValue through the order rules' price rules.
 */
package orderentry.editors;

import utils.CommonUtils2;
import atws.app.R;
import atws.shared.activity.orders.BaseOrderEntryDataHolder;
import atws.shared.activity.orders.OrderFieldsBuilder;
import atws.shared.activity.orders.OrderFieldsPanel;
import atws.shared.activity.orders.OrderParamValueHolder;
import atws.shared.activity.orders.oe2.Oe2EditorType;

import orders.editor.OrderEditorState;

import control.PriceValue;


import orders.IndexedValue;
import orders.Order;
import orders.OrderRulesResponse;

public class LimitPriceEditor extends PriceEditor {

    public LimitPriceEditor(OrderEditorState orderEditorState, OrderFieldsBuilder<OrderParamValueHolder<PriceValue>> fieldsBuilder) {
        super(orderEditorState, fieldsBuilder);
    }

    @Override
    public OrderFieldsPanel<OrderParamValueHolder<PriceValue>> createBinder(OrderFieldsBuilder<OrderParamValueHolder<PriceValue>> fieldsBuilder) {
        return new FocusableValueEditor(Oe2EditorType.LIMIT_PRICE, this, fieldsBuilder);
    }

    @Override
    public IndexedValue getDefaultType() {
        return BaseOrderEntryDataHolder.dropDownType1;
    }

    @Override
    public void applyOrderParam(Order order) {
        Object orderValue = order.getLimitPrice();
        // A Double from the order is converted directly; any other value is stringified and
        // parsed. A null becomes an empty string, which parseValue maps to Double.MAX_VALUE.
        setValue(orderValue instanceof Double ? new OrderParamValueHolder<>(getOrderRules().getPriceRules().toPriceValue((Double) orderValue)) : parseValue(orderValue != null ? orderValue.toString() : ""));
    }

    @Override
    public boolean isPriceRequired() {
        // The price is required only for the limit order type.
        return getContext().isLimitOrderType();
    }

    @Override
    public boolean isAdjustable() {
        // Adjustable follows whether the limit type is selected as it stands.
        return getContext().isLimitTypeSelected();
    }

    @Override
    public OrderParamValueHolder<PriceValue> parseValue(String str) {
        OrderRulesResponse orderRules = getOrderRules();
        // Blank or null text skips parsing and yields the price value for Double.MAX_VALUE; any
        // other text goes through parseAmount with the current order rules before conversion.
        return new OrderParamValueHolder<>(orderRules.getPriceRules().toPriceValue(CommonUtils2.isNotBlank(str) ? parseAmount(CommonUtils2.nullToEmpty(str), getOrderRules()).doubleValue() : Double.MAX_VALUE));
    }

    @Override
    public int getFocusId() {
        // Id of the hidden view that takes focus for this field.
        return R.id.hidden_focus_requester_lmt_price;
    }
}
