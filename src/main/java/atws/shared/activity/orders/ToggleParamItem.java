package atws.shared.activity.orders;

import android.view.View;

import app.ids.ViewIds;

/**
 * Order param shown as a row with a switch and its label, like the boolean algo params.
 */
public abstract class ToggleParamItem extends SwitchOrderParam {

    public ToggleParamItem(OrderEntryCallbacks host, View container, ValueListener callback) {
        super(host, container, ViewIds.paramPanel, ViewIds.paramSwitch, ViewIds.paramLabel, callback);
    }

    /** Sets the switch as a value from outside: the listener is not told. */
    public void setChecked(boolean checked) {
        applyExternalValue(checked);
    }
}
