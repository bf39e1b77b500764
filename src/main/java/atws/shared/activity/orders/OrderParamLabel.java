package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

/**
 * Read-only order parameter shown as a text, e.g. the status, side or note of an existing order.
 * Subclasses put the text from the order data in {@link #onExternalValue(Object)}.
 */
public abstract class OrderParamLabel extends OrderParamBase<String> {

    public OrderParamLabel(Activity activity, View container, int textViewId) {
        super(new OrderFieldsBuilder<String>()
                .setActivity(activity)
                .setAnchor(container)
                .setValueViewId(textViewId)
                .setDisplayOnly(true)
                .setListener(ValueListener.NO_OP));
    }

    public TextView getTextView() {
        return getBinder().valueView;
    }

    @Override
    public String parseValue(String inputString) {
        return trimValue(inputString);
    }

    @Override
    public String formatValue(String value) {
        return value;
    }

    /**
     * The value is the text shown.
     */
    @Override
    public String readValue() {
        TextView textView = getTextView();
        return textView != null ? textView.getText().toString() : getValue();
    }

    @Override
    public void applyValueToView(String value) {
        TextView textView = getTextView();
        if (textView != null) {
            textView.setText(value != null ? value : "");
        }
    }
}
