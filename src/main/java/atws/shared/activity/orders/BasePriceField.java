package atws.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import java.util.List;

import control.PriceRule;
import control.PriceValue;
import orders.OrderRulesResponse;

/**
 * Order entry field holding a price (or another decimal number) that is parsed and formatted by
 * the price rule of the current order rules. The value is edited inline in the field's edit text.
 */
public abstract class BasePriceField extends AbstractOrderEntryField<Double> {

    // optional views of the fields that have a price wheel and up/down stepper buttons
    public final View wheelButton;
    public final View upDownButtonsCell;
    public boolean editing;

    public BasePriceField(OrderEntryDataHolder dataHolder, OrderEntryView host, List<Double> items, View root, int labelId, int valueId,
            ValueListener listener, int clickViewId, int editViewId, int auxViewId, int secondaryViewId) {
        this(dataHolder, host, items, root, labelId, valueId, listener, clickViewId, editViewId, auxViewId, secondaryViewId,
                Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public BasePriceField(OrderEntryDataHolder dataHolder, OrderEntryView host, List<Double> items, View root, int labelId, int valueId,
            ValueListener listener, int clickViewId, int editViewId, int auxViewId, int secondaryViewId, int wheelButtonId,
            int upDownButtonsCellId) {
        super(dataHolder, host.getActivity(), items, root, labelId, valueId, clickViewId, editViewId, auxViewId, secondaryViewId, listener);
        wheelButton = wheelButtonId != Integer.MAX_VALUE ? root.findViewById(wheelButtonId) : null;
        upDownButtonsCell = upDownButtonsCellId != Integer.MAX_VALUE ? root.findViewById(upDownButtonsCellId) : null;
    }

    /**
     * @return the price rule of the current order rules, null while there are no rules
     */
    public PriceRule getPriceRule() {
        OrderRulesResponse rules = getOrderRules();
        return rules != null ? rules.getPriceRules() : null;
    }

    /**
     * Sets the value from an order value: a number as is, a text parsed by the price rule, null
     * clears the field.
     */
    public void setNumericValue(Object value) {
        if (value instanceof Number) {
            setValue(((Number) value).doubleValue());
        } else if (value != null) {
            setValue(parseValue(value.toString()));
        } else {
            setValue(null);
        }
    }

    /**
     * Recomputes enabled, read-only and visible state from the data holder; called on every state
     * refresh.
     */
    public void refreshEnabled() {
        setEnabled(getDataHolder() != null && !isReadOnly());
    }

    @Override
    public void refreshState() {
        refreshEnabled();
        super.refreshState();
    }

    @Override
    public Double parseValue(String inputString) {
        String text = trimValue(inputString);
        if (text == null || text.isEmpty() || PriceRule.isNone(text)) {
            return null;
        }
        PriceRule rule = getPriceRule();
        if (rule != null) {
            return rule.parseDoubleOrNull(text);
        }
        try {
            return Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String formatValue(Double value) {
        if (value == null || PriceValue.isMissing(value)) {
            return "";
        }
        PriceRule rule = getPriceRule();
        return rule != null ? rule.toPriceValue(value).toString() : value.toString();
    }

    @Override
    public boolean isValueValid(Double value) {
        return value != null ? !PriceValue.isMissing(value) : isNullAllowed();
    }

    /** Whether an empty value is valid; the plain price field needs a value. */
    public boolean isNullAllowed() {
        return false;
    }

    /** Whether the field takes negative values; the plain price field does not. */
    public boolean supportsNegative() {
        return false;
    }

    /** The value the field starts from; the plain price field has none. */
    public Double getDefaultValue() {
        return null;
    }

    /** The lowest value the field accepts; the plain price field sets no limit. */
    public PriceValue getMinValue() {
        return null;
    }

    /** The price proposed when the field is empty; the plain price field proposes none. */
    public Double computeDefaultPrice() {
        return null;
    }

    /** Resource of the value's text color; the plain price field has none. */
    public int getTextColorRes() {
        return 0;
    }

    /** Whether the selected order type is one the field serves; the plain price field serves none. */
    public boolean hasValidOrderType() {
        return false;
    }

    /** Reloads the value from the data holder; the plain price field keeps its own value. */
    public void refreshFromHolder() {
    }

    /** Whether the holding locks the field; the plain price field is not locked. */
    public boolean isHoldingLocked() {
        return false;
    }

    /** Whether the value may be edited; the plain price field is not. */
    public boolean isEditable() {
        return false;
    }

    /** Whether the algo settings of the field may be edited; the plain price field has none. */
    public boolean canEditAlgo() {
        return false;
    }

    /** Id of the label view; the plain price field has none. */
    public int getLabelId() {
        return 0;
    }

    /** The editor dialog of the field; the plain price field edits inline and has none. */
    public Dialog createDialog(Activity activity, View field, PriceRule rules, PriceValue limMin, PriceValue limMax, boolean singleLine) {
        return null;
    }

    /** Whether the value may be changed; isReadOnly is its negation. */
    public boolean isChangeAllowed() {
        return !isReadOnly();
    }

    @Override
    public void applyEditValue(String text) {
        commitValue(parseValue(text));
    }

    @Override
    public void setEditing(boolean editing) {
        this.editing = editing;
        if (!editing && getEditText() != null) {
            applyEditValue(getTextValue());
        }
    }

    /**
     * Edits the value inline: the edit text takes the focus.
     */
    @Override
    public void showEditor(Activity activity, View anchor) {
        if (getEditText() != null && canEdit()) {
            setEditing(true);
            getEditText().requestFocus();
        }
    }
}
