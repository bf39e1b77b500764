/*
 * Base for price fields holding a PriceValue. Values are formatted by the price rules, with a
 * currency symbol only while the field lacks focus. The increment buttons step the price up or
 * down under the price rules, starting from the current value or, when that is unusable, from the
 * order price for the current side. Subclasses decide whether the field is shown and whether a
 * price is required.
 */
package orderentry.editors;

import android.text.InputType;
import android.widget.EditText;

import atws.app.R;
import atws.shared.activity.orders.OrderParamValueHolder;
import atws.shared.activity.orders.OrderFieldsPanel;
import atws.shared.activity.orders.OrderFieldsBuilder;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.ui.component.PriceStepper;

import orders.editor.OrderEditorState;

import app.resources.AndroidResources;

import control.PriceRule;
import control.PriceValue;
import control.Record;

import orders.OrderRulesResponse;

import utils.CommonUtils2;

public abstract class PriceEditor extends AbstractOrderEditor<OrderParamValueHolder<PriceValue>> {

    public PriceEditor(OrderEditorState context, OrderFieldsBuilder<OrderParamValueHolder<PriceValue>> builder) {
        super(context, builder);
    }

    /**
     * Uses the holder's price unless it is null, zero, missing or out of range; in those cases the
     * order price from the record for defaultSide is used. For example, a holder at 0.0 yields the
     * record's order price.
     */
    public static Double computePrice(OrderParamValueHolder<PriceValue> param, Record record, char defaultSide, OrderRulesResponse rules) {
        PriceValue value = null;
        if (param != null) {
            value = param.getValue();
        }
        Double price = value == null ? null : value.getValue();
        if (CommonUtils2.doubleOrDefault(price, 0.0) == 0 || PriceValue.isMissing(price) || PriceRule.isOutOfRange(price)) {
            price = OrderUtils.getOrderPrice(record, defaultSide, rules);
        }
        return price;
    }

    /**
     * A null holder or value starts at 0.0; only a missing or out-of-range price is replaced by
     * the order price from the record or snapshot. The minimum tick from toQuantityValue then
     * feeds PriceStepper for one step in the chosen direction.
     */
    public static PriceValue buildValue(OrderParamValueHolder<PriceValue> param, OrderEditorState context, OrderRulesResponse rules, boolean increase) {
        PriceValue value = param != null ? param.getValue() : null;
        Double price = value == null ? 0.0 : value.getValue();
        if (PriceRule.isOutOfRange(price) || PriceValue.isMissing(price)) {
            price = OrderUtils.getOrderPrice(context.getRecordOrSnapshot(), context.side(), rules);
        }
        double minTick = OrderUtils.toQuantityValue(price, rules);
        return increase ? PriceStepper.stepUp(price, rules.getPriceRules(), minTick) : PriceStepper.stepDown(price, rules.getPriceRules(), minTick);
    }

    /**
     * Steps the value, shows it through applyValueToView, and announces the updated text and value
     * for accessibility.
     */
    @Override
    public void applyIncrement(boolean increase) {
        PriceValue rounded = buildValue(readValue(), getContext(), getOrderRules(), increase);
        applyValueToView(new OrderParamValueHolder<PriceValue>(rounded));
        getBinder().getEditView().announceForAccessibility(AndroidResources.getFormattedString(R.string.ACCESSIBILITY_VALUE_UPDATED, getBinder().getValueField().getText(), readValue()));
    }

    /**
     * Non-finite prices show as empty text; the currency symbol derived from the amount label is
     * added only when the field is not focused.
     */
    public final String formatWithFocus(OrderParamValueHolder<PriceValue> value, boolean isFocused) {
        PriceValue pv = value.getValue();
        Double price = pv == null ? null : pv.getValue();
        String amountLabel = getOrderRules().getAmountLabel();
        String currencySymbol = !isFocused ? OrderUtils.getCurrencySymbol(amountLabel) : null;
        return OrderUtils.isFiniteValue(price) ? OrderUtils.formatValue(price, getOrderRules().getPriceRules(), currencySymbol) : "";
    }

    @Override
    public String formatValue(OrderParamValueHolder<PriceValue> holder) {
        PriceValue pv = holder.getValue();
        Double price = pv == null ? null : pv.getValue();
        return OrderUtils.isFiniteValue(price) ? OrderUtils.formatValueDefault(price, getOrderRules().getPriceRules()) : "";
    }

    @Override
    public boolean isValueValid(OrderParamValueHolder<PriceValue> param) {
        PriceValue value = param != null ? param.getValue() : null;
        final Double price = value != null ? value.getValue() : Double.MAX_VALUE;
        // Null or special prices are valid only when the price is not required; any finite
        // price is valid.
        return CommonUtils2.isNullOrSpecialDouble(price) && !isPriceRequired() || OrderUtils.isFiniteValue(price);
    }

    /**
     * The text depends on focus at the moment of the call, so a value set while the field is being
     * edited appears without the currency symbol.
     */
    @Override
    public void applyValueToView(OrderParamValueHolder<PriceValue> v) {
        super.applyValueToView(v);
        ImpactQuantityRow dataHolder = getBinder();
        if (dataHolder != null) {
            dataHolder.setText(formatWithFocus(v, dataHolder.getEditView().hasFocus()));
        }
    }

    public abstract boolean isAdjustable();

    public abstract boolean isPriceRequired();

    /**
     * Visibility follows isAdjustable and is both reported to the editor state and applied to the
     * panel.
     */
    @Override
    public void onCreate() {
        boolean isAdjustable = isAdjustable();
        getContext().updateEditor(isAdjustable, getBinder().getEditorType());
        getBinder().setRootVisible(isAdjustable);
    }

    /**
     * Adds the signed flag with a bitwise OR, so the existing input-type bits stay; nothing here
     * removes the flag when later rules forbid negatives.
     */
    @Override
    public void setOrderRules(OrderRulesResponse rules) {
        super.setOrderRules(rules);
        if (rules.getPriceRules().allowsNegative()) {
            OrderFieldsPanel panel = getBinder();
            if (panel != null) {
                EditText e = ((EditText) panel.getEditView());
                e.setInputType(e.getInputType() | InputType.TYPE_NUMBER_FLAG_SIGNED);
            }
        }
    }
}
