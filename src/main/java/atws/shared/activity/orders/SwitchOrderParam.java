/*
 * A Boolean order parameter shown as a switch inside a row whose title view also toggles it. A
 * press on the switch stores the value and, unless notifications are suppressed, reports it to the
 * callback. applyExternalValue sets a value from outside with notifications suppressed. The text
 * form maps true to the buy label and false to the sell label. Subclasses still provide
 * onExternalValue.
 */
package atws.shared.activity.orders;

import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;

import utils.CommonUtils2;

public abstract class SwitchOrderParam extends OrderParamBase<Boolean> {
    public final SwitchCompat switchView;
    public final View rowView;
    /**
     * Cleared by suppressNotify and set by enableNotify; applyExternalValue turns it back on after
     * it finishes, whatever it was before.
     */
    public boolean notifyEnabled = true;

    public SwitchOrderParam(OrderFragmentCallbacks fragment, int paramRowId, int titleId, int switchId, int valueId, ValueListener callback) {
        this(fragment, fragment.findViewById(paramRowId), titleId, switchId, valueId, callback);
    }

    public SwitchOrderParam(
            final OrderFragmentCallbacks fragment,
            final View paramRowView,
            int titleId,
            int switchId,
            int valueId,
            ValueListener callback) {
        // The builder's empty item list and the row view anchor the panel; the switch and the
        // title are then found inside that panel's root.
        super(new OrderFieldsBuilder<Boolean>()
                .setActivity(fragment.getActivity())
                .setItems(new ArrayList<Boolean>())
                .setAnchor(paramRowView)
                .setEditViewId(switchId)
                .setValueViewId(valueId)
                .setListener(callback));
        // Listeners
        switchView = (SwitchCompat) getContainer().findViewById(switchId);
        switchView.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton switchButton, boolean isChecked) {
                // Only the user's own touches on the switch store and report the value.
                // Programmatic setChecked calls, such as the one from applyValueToView, pass
                // without doing either.
                if (switchButton.isPressed()) {
                    // setValue sets the switch to the value it already shows, so no second change
                    // event follows.
                    setValue(isChecked);
                    if (SwitchOrderParam.this.notifyEnabled) {
                        SwitchOrderParam.this.getCallback().onValueChanged(SwitchOrderParam.this, isChecked);
                    }
                }
            }
        });
        rowView = getContainer().findViewById(titleId);
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchView.setChecked(!switchView.isChecked());
            }
        });
    }

    @Override
    public Boolean parseValue(String parseString) {
        // The buy label gives true and the sell label gives false. Any other text goes through
        // Boolean.parseBoolean, so only "true", in any case, gives true.
        if (CommonUtils2.equalStrings(parseString, OrderEntryDataHolder.BUY_SIDE_LABEL)) {
            return true;
        } else if (CommonUtils2.equalStrings(parseString, OrderEntryDataHolder.SELL_SIDE_LABEL)) {
            return false;
        } else {
            return Boolean.parseBoolean(parseString);
        }
    }

    @Override
    public String formatValue(Boolean value) {
        // True gives the buy label; false and null both give the sell label.
        return CommonUtils2.equalObjects(Boolean.TRUE, value) ? OrderEntryDataHolder.BUY_SIDE_LABEL
                : OrderEntryDataHolder.SELL_SIDE_LABEL;
    }

    @Override
    public Boolean readValue() {
        return switchView.isChecked();
    }

    public void applyExternalValue(Object val) {
        suppressNotify();
        if (val instanceof Boolean) {
            setValue((Boolean) val);
        } else {
            boolean value = false;
            // A null value becomes false; a non-Boolean value is parsed from its string form.
            if (val != null) {
                value = parseValue(val.toString());
            }
            setValue(value);
        }
        enableNotify();
    }

    @Override
    public void applyValueToView(Boolean structuredValue) {
        // The value must not be null, since it is unboxed for setChecked.
        switchView.setChecked(structuredValue);
    }

    public void enableNotify() {
        notifyEnabled = true;
    }

    public void suppressNotify() {
        notifyEnabled = false;
    }

    @Override
    public void refreshState() {
        // The switch is enabled only when the parameter is not display-only and is active.
        boolean enabled = !isDisplayOnly() && isActive();
        switchView.setEnabled(enabled);
        rowView.setEnabled(enabled);
    }
}
