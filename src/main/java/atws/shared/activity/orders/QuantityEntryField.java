/*
 * Quantity editor for order entry, built on the shared price editor with minus and plus step
 * buttons, which loads the order's display size as its value. A null value, zero and
 * Double.MAX_VALUE map to special texts that are shown as the input's hint while the input itself
 * is cleared, and those texts parse back to null and zero. Values are kept whole: a fractional
 * value is rounded down to a multiple of the step. The step comes from the rules' size increment,
 * or 100 without one. A value above the data holder's share quantity is replaced by the current
 * value.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import atws.shared.ui.component.TickSizeRules;
import atws.shared.util.BaseUIUtil;
import common.BaseUtils;
import orders.editor2.NumericEditorDialog;
import orders.editor2.OrderPriceDialog;
import orders.editor2.PriceDialog;
import orders.editor2.PriceEditor;
import app.ids.AttrIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.resources.AndroidResources;
import app.text.tags.FixTags;

import java.util.ArrayList;

import orders.IndexedValue;
import orders.OrderData;
import orders.OrderRulesResponse;
import orders.OrderType;

public class QuantityEntryField extends PriceEditor {

    /**
     * These texts are both displayed and matched when parsing, where they are compared trimmed.
     */
    public static final String emptyValueText = AndroidResources.getString(StringIds.noValue);
    public static final String zeroValueText = AndroidResources.getString(StringIds.zeroValue);

    public QuantityEntryField(OrderEntryDataHolder dataHolder, Activity activity, ArrayList<Integer> csip, View bundleView, int smartStep,
            OrderParamBase.ValueListener listener) {
        // The content view is passed only when the data holder has an order host, otherwise null.
        super(dataHolder.getOrderHost() != null ? dataHolder.getOrderHost().contentView() : null, dataHolder, activity, csip,
                bundleView, Integer.MAX_VALUE, smartStep, ViewIds.quantityTitle, ViewIds.quantityInput, ViewIds.quantityMinus,
                ViewIds.quantityPlus, listener);
        getEditText().setHintTextColor(BaseUIUtil.getThemeColor(activity, AttrIds.hintTextColor));
        // A whole quantity can be formatted without fraction digits.
        getFormat().setMinimumFractionDigits(0);
    }

    /**
     * Returns null for an ordinary number so callers fall back to numeric formatting, e.g. null
     * gives emptyValueText, 0.0 gives zeroValueText, 5.0 gives null.
     */
    public static String toSpecialText(Double value) {
        String val = null;
        if (value == null) {
            val = emptyValueText;
        } else if (value == 0) {
            val = zeroValueText;
        } else if (value.equals(Double.MAX_VALUE)) {
            val = " ";
        }
        return val;
    }

    @Override
    public void onExternalValue(Object order) {
        // The display size may arrive as a Double or a String; an empty or unparseable string
        // becomes null.
        Object value = ((OrderData) order).getDisplaySize();
        if (value instanceof Double) {
            setValue((Double) value);
        } else {
            try {
                setValue(BaseUtils.isNotEmpty((String) value) ? Double.valueOf(Double.parseDouble((String) value)) : null);
            } catch (NumberFormatException e) {
                setValue(null);
            }
        }
    }

    @Override
    public boolean allowsExtendedRange() {
        return true;
    }

    @Override
    public Double parseValue(String text) {
        String trimmed = OrderParamBase.trimValue(text);
        // Empty raw text and the trimmed empty-value text both read as null, and the zero text as
        // 0, before numeric parsing.
        if (BaseUtils.isEmpty(text) || BaseUtils.equalStrings(trimmed, emptyValueText.trim())) {
            return null;
        } else if (BaseUtils.equalStrings(trimmed, zeroValueText.trim())) {
            return 0.;
        }
        return super.parseValue(trimmed);
    }

    @Override
    public boolean isValueValid(Double value) {
        return value == null || isValidAmount(value);
    }

    @Override
    public void configureInput(EditText input) {
        if (input != null) {
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    @Override
    public String formatValueText(Double value) {
        String text = toSpecialText(value);
        if (text == null) {
            // intValue truncates, so 150.7 is shown as "150".
            text = value != null ? "" + value.intValue() : null;
        }
        return text;
    }

    @Override
    public Double readValue() {
        // Round-trips through the display text, so null comes back as null and zero as 0 via their
        // special texts.
        return parseValue(formatValue(getValue()));
    }

    @Override
    public String getTextValue() {
        EditText editText = getEditText();
        String nakedText = editText.getText().toString();
        CharSequence hint = editText.getHint();
        // When the input is empty but setText2 left a special text as the hint, the hint is
        // returned so the special value reads back.
        if (BaseUtils.isEmpty(OrderParamBase.trimValue(nakedText)) && hint != null && !BaseUtils.isEmpty(hint.toString())) {
            return hint.toString();
        }
        return super.getTextValue();
    }

    @Override
    public void applyEditValue(String text) {
        Double oldValue = getValue();
        // Clearing the input keeps the value the hint shows; an amount that fails isValidAmount
        // restores the old value.
        if (BaseUtils.isEmpty(text)) {
            CharSequence hint = getEditText().getHint();
            if (hint != null && !BaseUtils.isEmpty(hint.toString())) {
                text = hint.toString();
            }
        }
        Double v = parseValue(text);
        setValueWithLimit(isValidAmount(v) ? v : oldValue);
    }

    @Override
    public void setValueWithLimit(Double value) {
        Double max = getDataHolder().getShareQuantity();
        // The limit check fails only when the value exceeds max, e.g. max 500 and value 600 keeps
        // the current value, while Double.MAX_VALUE is let through.
        if (max != null && value != null && !value.equals(Double.MAX_VALUE) && !(max >= value)) {
            value = (Double) getValue();
        }
        super.setValueWithLimit(value);
    }

    @Override
    public void setValue(Double value) {
        // Round down to a multiple of the step
        if (TickSizeRules.isFractional(value)) {
            Double sizeStep = getStep();
            value = sizeStep * (int) (value / sizeStep);
        }
        super.setValue(value);
    }

    @Override
    public int getPriority() {
        return FixTags.DISPLAY_SIZE.getId();
    }

    @Override
    public IndexedValue getDefaultType() {
        return BaseOrderEntryDataHolder.dropDownType2;
    }

    @Override
    public boolean clearValue() {

        setValue(null);
        return false;
    }

    @Override
    public String getValueText() {
        Double value = readValue();
        // Null and Double.MAX_VALUE both fall back to formatValue(null), which is emptyValueText.
        return value != null && !value.equals(Double.MAX_VALUE) ? super.getValueText() : formatValue(null);
    }

    @Override
    public void updateHint(boolean withColor) {
        Double value = getValue();
        // A null value shows the zero text only when coloring; zero without coloring shows the
        // empty text.
        if (value == null) {
            if (withColor) {
                setText2(zeroValueText);
            }
        } else if (value == 0. && !withColor) {
            setText2(emptyValueText);
        } else {
            super.updateHint(withColor);
        }
    }

    @Override
    public void resetField() {
        refreshValidity();
    }

    @Override
    public int getRowId() {

        return ViewIds.quantityContainer;
    }

    @Override
    public void onCreate() {
        OrderEntryDataHolder dataHolder = getDataHolder();
        OrderType orderType = dataHolder != null ? dataHolder.getSelectedOrderType() : null;
        // Read-only when the selected order type has a display size, simplified mode is off and
        // the dropdown mode is basic; a null data holder leaves orderType null, which
        // short-circuits before dataHolder is used.
        setReadOnly(orderType != null && orderType.hasDisplaySize() && !dataHolder.isSimplifiedModeActive() && dataHolder.getDropDownMode().basic());
    }

    @Override
    public void setOrderRules(OrderRulesResponse rules) {
        super.setOrderRules(rules);
        Integer sizeIncrement = rules != null ? rules.getSizeIncrement() : null;
        // Example: an increment of 25 gives step 25.0; missing rules or increment give 100.
        setStep(sizeIncrement != null ? sizeIncrement.doubleValue() : 100.0);
    }

    @Override
    public void setText2(String text) {
        // Special texts clear the input and become its hint, which getTextValue and applyEditValue
        // read back.
        if (BaseUtils.equalStrings(text, emptyValueText) || BaseUtils.equalStrings(text, zeroValueText) || BaseUtils.equalStrings(text,
                " ")) {
            EditText edit = getEditText();
            edit.setText(null);
            edit.setHint(text);
            refreshValidity();
        } else {
            super.setText2(text);

        }
    }

    @Override
    public NumericEditorDialog createEditorDialog(Activity activity, Intent data, PriceDialog.ResultListener listener, ViewGroup parent,
            View bundleView) {
        return new OrderPriceDialog(activity, data, listener, parent, this, bundleView);
    }

    @Override
    public TickSizeRules applyState(Double stopPrice) {
        Double step = getStep();
        // The step is rounded and at least 1, e.g. 0.4 gives 1; label is the rounded ratio, e.g.
        // 250 / 100 rounds 2.5 to 3.
        double size = Math.max(Math.round(step), 1.);
        double label = (stopPrice != null && isValidAmount(stopPrice)) ? Math.round(stopPrice / step) : 0;
        Double shareQuantity = getDataHolder().getShareQuantity();
        return getPricer().setLabel(label)
                .setStep(size)
                .setMinValue(size)
                .setMaxValue(shareQuantity != null ? Math.round(shareQuantity) : Integer.MAX_VALUE);
    }

    @Override
    public String formatValue(Double value) {
        String text = toSpecialText(value);
        return text == null ? super.formatValue(value) : text;
    }

    @Override
    public boolean isValidAmount(Double size) {
        // Null counts as valid, so an empty quantity passes isValueValid and applyEditValue.
        return size == null || super.isValidAmount(size);
    }
}
