package app.closeall;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import atws.shared.activity.orders.OrderEntryView;
import atws.shared.activity.orders.OrderFieldsBuilder;
import atws.shared.activity.orders.OrderParamBase;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.util.BaseUIUtil;

import java.math.BigDecimal;

/**
 * A price offset of the close-all request: typed, or stepped with the decrease and increase
 * buttons, never above the upper bound.
 */
public class OffsetAmountField extends ValueHolder<Double> {
    /** The step of the buttons when none is given. */
    public static final double DEFAULT_STEP = 0.01;

    public final View contentView;
    public final double step;
    public final int maxValue;
    public final EditText editor;

    public OffsetAmountField(View contentView, OrderEntryView provider, Activity activity, Double step, View rowView, int maxValue,
                             int valueId, int decreaseId, int increaseId, int editorId, int spinnerId,
                             OrderParamBase.ValueListener listener) {
        super(new OrderFieldsBuilder<Double>()
                .setActivity(activity)
                .setListener(listener)
                .setAnchor(rowView)
                .setValueViewId(valueId)
                .setEditViewId(editorId)
                .setOrderHandler(provider));
        this.contentView = contentView;
        this.step = step != null ? step : DEFAULT_STEP;
        this.maxValue = maxValue;
        editor = (EditText) rowView.findViewById(editorId);
        editor.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(android.text.Editable s) {
                Double typed = parseValue(s.toString());
                if (typed != null && !typed.equals(getValue())) {
                    setCurrentValue(typed);
                    notifyChanged();
                }
            }
        });
        rowView.findViewById(decreaseId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stepBy(-OffsetAmountField.this.step);
            }
        });
        rowView.findViewById(increaseId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stepBy(OffsetAmountField.this.step);
            }
        });
        // A touch anywhere on the stepper puts the cursor in the editor.
        rowView.findViewById(spinnerId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.requestFocus();
            }
        });
    }

    public void stepBy(double delta) {
        BaseUIUtil.hideKeyboard(contentView);
        Double current = getValue();
        double next = BigDecimal.valueOf(current != null ? current : 0.).add(BigDecimal.valueOf(delta)).doubleValue();
        setValue(Math.min(next, maxValue));
        notifyChanged();
    }

    @Override
    public Double parseValue(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return Math.min(Double.parseDouble(text.trim()), maxValue);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String formatValue(Double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    @Override
    public void applyValueToView(Double value) {
        String text = value != null ? formatValue(value) : "";
        if (!text.equals(editor.getText().toString())) {
            editor.setText(text);
        }
    }

    @Override
    public String getStatus() {
        Double value = getValue();
        return value != null ? formatValue(value) : null;
    }
}
