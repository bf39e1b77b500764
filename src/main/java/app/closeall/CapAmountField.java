package app.closeall;

import android.app.Activity;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.ids.ViewIds;

import atws.shared.activity.orders.OrderEntryView;
import atws.shared.activity.orders.OrderFieldsBuilder;
import atws.shared.activity.orders.OrderParamBase;
import atws.shared.util.BaseUIUtil;

/**
 * The cap of the close-all request, typed as a whole number; the watcher hears every edit.
 */
public class CapAmountField extends ValueHolder<Integer> {
    public final View contentView;
    public final EditText editor;

    public CapAmountField(View contentView, Activity activity, OrderEntryView provider, View rowView,
                          OrderParamBase.ValueListener listener, TextWatcher watcher) {
        super(new OrderFieldsBuilder<Integer>()
                .setActivity(activity)
                .setListener(listener)
                .setAnchor(rowView)
                .setEditViewId(ViewIds.amount_editor)
                .setOrderHandler(provider));
        this.contentView = contentView;
        editor = (EditText) rowView.findViewById(ViewIds.amount_editor);
        editor.addTextChangedListener(watcher);
        // Done on the keyboard closes it; the typed value is read when the request is built.
        editor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    BaseUIUtil.hideKeyboard(CapAmountField.this.contentView);
                }
                return false;
            }
        });
    }

    /**
     * The number in the editor, or null while it holds none.
     */
    @Override
    public Integer readValue() {
        return parseValue(editor.getText().toString());
    }

    @Override
    public Integer parseValue(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String formatValue(Integer value) {
        return String.valueOf(value);
    }

    @Override
    public void applyValueToView(Integer value) {
        editor.setText(value != null ? formatValue(value) : "");
    }

    @Override
    public String getStatus() {
        Integer value = readValue();
        return value != null ? formatValue(value) : null;
    }
}
