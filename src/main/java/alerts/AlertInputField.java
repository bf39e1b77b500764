package alerts;

import android.app.Activity;
import android.text.Editable;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import atws.shared.activity.orders.OrderFieldsBuilder;
import atws.shared.activity.orders.OrderParamBase;
import atws.shared.ui.SimpleTextWatcher;

/**
 * One text field of an alert form (name, email, message): an edit text inside its holder view.
 * Every edit is passed to the value listener; subclasses fill the field from an alert in
 * {@link #onExternalValue(Object)}.
 */
public abstract class AlertInputField extends OrderParamBase<String> {

    /**
     * @param fieldSize the most characters the field takes; Integer.MAX_VALUE for no limit.
     */
    public AlertInputField(Activity activity, View holder, int editFieldResId, int fieldSize, ValueListener vl) {
        super(new OrderFieldsBuilder<String>()
                .setActivity(activity)
                .setAnchor(holder)
                .setEditViewId(editFieldResId)
                .setListener(vl));
        EditText editText = getEditText();
        if (fieldSize != Integer.MAX_VALUE) {
            editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(fieldSize)});
        }
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                setCurrentValue(text);
                getCallback().onValueChanged(AlertInputField.this, text);
            }
        });
    }

    public EditText getEditText() {
        return (EditText) getBinder().getEditView();
    }

    /**
     * The view that holds the edit text (for example its TextInputLayout).
     */
    public View getHolderView() {
        return getBinder().getRoot();
    }

    public String getStringValue() {
        return readValue();
    }

    public void setEditEnabled(boolean enabled) {
        getBinder().setEditEnabled(enabled);
    }

    @Override
    public String parseValue(String inputString) {
        return trimValue(inputString);
    }

    @Override
    public String formatValue(String value) {
        return value;
    }

    @Override
    public String readValue() {
        return getEditText().getText().toString();
    }

    @Override
    public void applyValueToView(String value) {
        getEditText().setText(value != null ? value : "");
    }
}
