package app.closeall;

import atws.shared.activity.orders.OrderFieldsBuilder;
import atws.shared.activity.orders.OrderParamBase;

/**
 * A setting of the close-all panel: an order param whose value is also kept in the saved settings
 * under its key, as the text that getStatus gives and parseValue reads back.
 */
public abstract class ValueHolder<T> extends OrderParamBase<T> {
    public String key;

    public ValueHolder(OrderFieldsBuilder<T> builder) {
        super(builder);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Takes the value the panel registered the field with.
     */
    public void onSuccess(T defaultValue) {
        setValue(defaultValue);
    }

    /**
     * The panel is stopping: a picker that is still open is closed.
     */
    public void onStart() {
        viewBinder.dismissPopup();
    }

    /**
     * The text kept in the saved settings for the current value, or null without a value.
     */
    public abstract String getStatus();

    @Override
    public T readValue() {
        return getValue();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onExternalValue(Object value) {
        setValue((T) value);
    }

    @Override
    public void applyValueToView(T value) {
        // The value text is set by updateText; the row has no other view to refresh.
    }
}
