/*
 * Editable price cap field holding a Double, changed with the plus/minus buttons, a wheel editor
 * or typed text. Parsing and formatting go through the PriceRule set by setRules, falling back to
 * plain Double text when none is set. step, which defaults to 1.0, sets the increment for both the
 * stepper and the wheel. A blank entry parses to null, which counts as valid, while unparseable
 * text becomes Double.MAX_VALUE.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import app.ids.ViewIds;
import utils.CommonUtils2;

import atws.shared.ui.component.PriceStepper;
import atws.shared.util.BaseUIUtil;

import control.PriceRule;
import control.PriceValue;

import orders.editor2.OrderWheelEditorDialog;

import orders.IndexedValue;
import orders.Order;

public class PriceCapInputItem extends AbstractOrderEntryField<Double> {
    public PriceRule rules;
    public Double step = 1.0d;
    /** Whether the cap may be left blank; no message of the code carries it yet. */
    public boolean blankAllowed;

    public PriceCapInputItem(OrderEntryCallbacks entryView, OrderParamBase.ValueListener callback, OrderEntryDataHolder dataHolder) {
        super(dataHolder, entryView.getActivity(), null, entryView.findViewById(ViewIds.price_cap_row), ViewIds.price_cap_header, ViewIds.price_cap_root, ViewIds.price_cap_dec_plus, ViewIds.price_cap_dec_minus, ViewIds.price_cap_inc_minus, ViewIds.price_cap_inc_plus, callback);
    }

    @Override
    public void onExternalValue(Object value) {
        final Order order = (Order) value;
        setPrice(order.getPriceCap());
    }

    /** Shows the given cap: a Double as it is, any other value parsed from its text. */
    public void setPrice(Object value) {
        if (value instanceof Double) {
            setValue((Double) value);
        } else {
            String strValue = CommonUtils2.toStringSafe(value);
            setValue(parseValue(strValue));
        }
    }


    @Override
    public IndexedValue getDefaultType() {
        return BaseOrderEntryDataHolder.dropDownType7;
    }

    @Override
    public void onStep(boolean up) {
        Double value = readValue();
        // An empty cap steps from zero; the stepped price is stored and the listener notified.
        if (value == null) {
            value = 0d;
        }
        setValueAndNotify((up ? PriceStepper.stepUp(value, rules, step) : PriceStepper.stepDown(value, rules, step)).getValue());
    }

    @Override
    public int getValueViewId() {
        return ViewIds.price_cap_value;
    }

    @Override
    public void applyEditValue(String valueStr) {
        setValueAndNotify(parseValue(valueStr));
    }

    /** Leaving the edit mode applies the text typed so far. */
    @Override
    public void setEditing(boolean editing) {
        // Only an existing edit text is applied, so ending editing without one changes nothing.
        if (!editing && getEditText() != null) {
            applyEditValue(getTextValue());
        }
    }

    @Override
    public void onCreate() {
        final OrderEntryDataHolder dataHolder = getDataHolder();
        // New mid-price orders show the cap read-only.
        setReadOnly(dataHolder.isMidPriceOrder() && dataHolder.isNewOrder());
    }

    @Override
    public void showEditor(Activity parent, View anchor) {
        // An open dialog blocks a second one.
        if (getDialog() != null) {
            return;
        }

        Double value = readValue();
        // Invalid or empty values start the wheel at zero. rules must be set here, since it is
        // used without a null check.
        value = !isValueValid(value) || value == null ? 0d : value;

        PriceValue min = rules.toPriceValue(value);
        PriceValue step = rules.toPriceValue(this.step);

        OrderWheelEditorDialog d = new OrderWheelEditorDialog(parent, rules, min, step, null, this, null,
                getDataHolder().getOrderHost().contentView(), anchor, false, getDataHolder(), true);

        setDialog(d);
    }

    @Override
    public Double parseValue(String valueStr) {
        // Empty text means no cap and yields null.
        if (CommonUtils2.isEmptyText(valueStr)) {
            return null;
        }
        valueStr = valueStr.trim();
        Double value = Double.MAX_VALUE;

        try {
            // Without rules the text is parsed as a plain double. With rules, text the rule cannot
            // parse returns MAX_VALUE. A NumberFormatException also leaves MAX_VALUE.
            if (rules == null) {
                value = Double.parseDouble(valueStr);
            } else if (rules.parse(valueStr) != null) {
                value = rules.parse(valueStr).getValue();
            } else {
                value = Double.MAX_VALUE;
            }
        } catch (NumberFormatException e) {
            // invalid input keeps Double.MAX_VALUE
        }
        return value;
    }

    @Override
    public String formatValue(Double value) {
        final String rv;
        // Without rules, a null value shows as empty text; with rules, a value the rule cannot
        // convert also shows as empty.
        if (rules == null) {
            rv = value != null ? value.toString() : "";
        } else if (rules.toPriceValue(value) != null) {
            rv = OrderUtils.formatValueDefault(value, rules);
        } else {
            rv = "";
        }
        return BaseUIUtil.toDisplayText(rv).toString();
    }

    public void setStep(Double step) {
        this.step = step;
    }

    @Override
    public boolean isValueValid (Double value)  {
        // Null is valid, so the cap may stay blank; other values must pass isFiniteValue.
        return value == null || OrderUtils.isFiniteValue(value);
    }

    public boolean isBlankAllowed() {
        return blankAllowed;
    }

    public void setRules(PriceRule rules) {
        this.rules = rules;
    }
}
