/*
 * Edits the stop price of an order. Values from an order go through setFromObject: a Double is
 * converted directly by the rules' price rule, and anything else is parsed as text. Empty or
 * unparsable text becomes the NO_PRICE value. The price is required only for the stop order type,
 * while adjustment depends on whether a stop type is selected.
 */
package orderentry.editors;

import atws.app.R;
import atws.shared.activity.orders.BaseOrderEntryDataHolder;
import atws.shared.activity.orders.OrderFieldsBuilder;
import atws.shared.activity.orders.OrderFieldsPanel;
import atws.shared.activity.orders.OrderParamBase;
import atws.shared.activity.orders.OrderParamValueHolder;
import atws.shared.activity.orders.oe2.Oe2EditorType;

import orders.editor.OrderEditorState;

import control.PriceRule;
import control.PriceValue;

import common.BaseUtils;

import orders.IndexedValue;
import orders.Order;

public class StopPriceField extends PriceEditor {

  public StopPriceField(OrderEditorState editorState, OrderFieldsBuilder<OrderParamValueHolder<PriceValue>> builder) {
    super(editorState, builder);
  }

  @Override
  public OrderFieldsPanel<OrderParamValueHolder<PriceValue>> createBinder(OrderFieldsBuilder<OrderParamValueHolder<PriceValue>> builder) {
    return new FocusableValueEditor(Oe2EditorType.STOP_PRICE, this, builder);
  }

  @Override
  public IndexedValue getDefaultType() {
    return BaseOrderEntryDataHolder.dropDownType5;
  }

  @Override
  public void applyOrderParam(Order order) {
    setFromObject(order.getStopPrice());
  }

  /**
   * The price is required only for the stop order type.
   */
  @Override
  public boolean isPriceRequired() {
    return getContext().isStopOrderType();
  }

  @Override
  public boolean isAdjustable() {
    // Depends on a stop type being selected, which is a separate check from isPriceRequired.
    return getContext().isStopTypeSelected();
  }

  @Override
  public OrderParamValueHolder<PriceValue> parseValue(String value) {
    value = OrderParamBase.trimValue(value);
    final PriceRule priceRules = getOrderRules().getPriceRules();
    if (BaseUtils.isEmpty(value)) {
      // Empty input maps to the rules' NO_PRICE value, not to a null holder.
      return new OrderParamValueHolder<>(priceRules.toPriceValueOrNull(PriceRule.NO_PRICE));
    } else {
      try {
        return new OrderParamValueHolder<>(priceRules.toPriceValueOrNull(parseAmount(BaseUtils.notNull(value), getOrderRules())));
      } catch (NumberFormatException ignored) {
      }
    }
    return new OrderParamValueHolder<>(priceRules.toPriceValueOrNull(PriceRule.NO_PRICE));
  }

  public final void setFromObject(Object value) {
    final PriceValue def;
    if (value instanceof Double) {
      final PriceRule priceRules = getOrderRules().getPriceRules();
      def = priceRules.toPriceValueOrNull((Double) value);
      setValue(new OrderParamValueHolder<>(def));
    } else {
      // Non-Double objects are parsed from their string form; null is treated as empty text, so it
      // gives NO_PRICE.
      setValue(parseValue(value != null ? value.toString() : ""));
    }
  }

  @Override
  public int getFocusId() {
    return R.id.hidden_focus_requester_stp_price;
  }
}
