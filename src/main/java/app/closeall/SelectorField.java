package app.closeall;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import atws.shared.activity.orders.OrderEntryView;
import atws.shared.activity.orders.OrderFieldsBuilder;
import atws.shared.activity.orders.OrderParamBase;

import utils.CommonUtils2;

import java.util.List;

/**
 * A close-all setting picked from a fixed list: a click on the row's selector opens the list, and
 * the picked entry becomes the value and is reported to the listener.
 */
public abstract class SelectorField<T> extends ValueHolder<T> {
    public final List<T> values;

    public SelectorField(OrderEntryView provider, List<T> values, View rowView, int containerId, int valueId, int arrowId,
                         OrderParamBase.ValueListener listener) {
        super(new OrderFieldsBuilder<T>()
                .setActivity(provider.getActivity())
                .setListener(listener)
                .setAnchor(rowView)
                .setItems(values)
                .setValueViewId(valueId)
                .setEditViewId(arrowId)
                .setOrderHandler(provider));
        this.values = values;
        rowView.findViewById(containerId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoices();
            }
        });
    }

    /**
     * The key under which a value is stored.
     */
    public abstract String keyOf(T value);

    public void showChoices() {
        String[] labels = new String[values.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = formatValue(values.get(i));
        }
        new AlertDialog.Builder(activity)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        select(values.get(which));
                    }
                })
                .show();
    }

    /**
     * A pick of the entry already shown changes nothing and is not reported.
     */
    public void select(T value) {
        if (value != getValue()) {
            setValue(value);
            notifyChanged();
        }
    }

    @Override
    public String getStatus() {
        T value = getValue();
        return value != null ? keyOf(value) : null;
    }

    /**
     * The entry stored under the key; an unknown key keeps the current value.
     */
    @Override
    public T parseValue(String key) {
        for (T value : values) {
            if (CommonUtils2.equalStrings(keyOf(value), key)) {
                return value;
            }
        }
        return getValue();
    }
}
