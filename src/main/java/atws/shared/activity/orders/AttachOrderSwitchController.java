/*
 * Drives one attach-order switch whose checked state mirrors an AttachOrderDisplayStatus value,
 * plus a container view whose visibility follows the read-only state. Taps on the parent are
 * forwarded to the switch. A checked change rewrites the status, and a click reports the checked
 * flag to the callback. Values from an order come through extractStatus, and an expanded status
 * also expands the shared expand controller that onCreate consults.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import orders.AttachOrderDisplayStatus;
import orders.Order;
import orders.OrderRulesType;
import orders.OrderType;

public class AttachOrderSwitchController extends AttachController<AttachOrderDisplayStatus> {

    public final SwitchCompat switchView;
    public final AttachOrderController expandController;

    public final View container;

    public AttachOrderSwitchController(View parent,
            int switchId,
            View container,
            AttachOrderController expandController,
            Activity activity,
            OrderParamBase.ValueListener callback,
            OrderDropDown<OrderType> orderType) {

        super(parent, activity, callback, orderType);
        this.expandController = expandController;

        switchView = parent.findViewById(switchId);
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Rewrites the status of the held value object in place rather than storing a new
                // one: checked means ATTACHED_ORDER, unchecked DISPLAYED_CONTROLS.
                getValue().setStatus(isChecked ?
                        AttachOrderDisplayStatus.Status.ATTACHED_ORDER :
                        AttachOrderDisplayStatus.Status.DISPLAYED_CONTROLS);

            }
        });
        switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCallback().onValueChanged(AttachOrderSwitchController.this, switchView.isChecked());
            }
        });
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick toggles the switch and runs its click listener, so a tap on the row
                // behaves like a tap on the switch.
                switchView.performClick();
            }
        });

        this.container = container;

        setValue(new AttachOrderDisplayStatus(AttachOrderDisplayStatus.Status.HIDDEN_CONTROLS, null));
    }

    @Override
    public void onExternalValue(Object value) {
        super.onExternalValue(value);
        Object valObj = extractStatus((Order) value);
        AttachOrderDisplayStatus status = null;
        // The status may arrive as text, parsed by fromString, or as a status object; any other
        // type leaves it null.
        if (valObj instanceof String) {
            status = AttachOrderDisplayStatus.fromString((String) valObj);
        } else if (valObj instanceof AttachOrderDisplayStatus) {
            status = (AttachOrderDisplayStatus) valObj;
        }

        // A null status is applied only while the control is not visible, where setValue resets it
        // to HIDDEN_CONTROLS; a visible control keeps its value.
        if (status != null || !isVisible()) {
            setValue(status);
            if (status != null && status.getStatus().attachOrderExpanded()) {
                this.expandController.setExpanded(true);
            }
        }
    }

    public Object extractStatus (Order o) {
        // childs need to implement this
        throw null;
    }

    @Override
    public String formatValue(AttachOrderDisplayStatus value) {
        return value.toString();
    }

    @Override
    public boolean isSupported2(OrderRulesType r) {
        return r != OrderRulesType.ON_RESUME && !OrderRulesType.priceCapChange(r);
    }

    @Override
    public AttachOrderDisplayStatus readValue() {
        return getValue();
    }

    public boolean isSwitchChecked() {
        return switchView.isChecked();
    }

    @Override
    public void setValue(AttachOrderDisplayStatus value) {
        if (value == null) {
            // A null becomes a fresh HIDDEN_CONTROLS value, so readValue and setModified always
            // get a status object.
            value = new AttachOrderDisplayStatus(AttachOrderDisplayStatus.Status.HIDDEN_CONTROLS, null);
        }

        super.setValue(value);
        // setChecked fires the checked-change listener only when the state changes, and that
        // listener then rewrites this value's status to ATTACHED_ORDER or DISPLAYED_CONTROLS.
        this.switchView.setChecked(value.getStatus().attachOrderExpanded());
    }

    @Override
    public void setModified(boolean isModified) {
        super.setModified(isModified);
        AttachOrderDisplayStatus status = readValue();
        // When the order is modified, an attached status drops back to HIDDEN_CONTROLS and is
        // reapplied so the switch follows it.
        if (status.getStatus() == AttachOrderDisplayStatus.Status.ATTACHED_ORDER) {
            status.setStatus(AttachOrderDisplayStatus.Status.HIDDEN_CONTROLS);
            setValue(status);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setReadOnly(isReadOnlyState() && expandController.isExpanded());
    }

    @Override
    public void setReadOnly(boolean readonly) {
        super.setReadOnly(readonly);
        // The container shows only in the read-only state and is gone while the field is editable.
        container.setVisibility(readonly ? View.VISIBLE : View.GONE);
    }
}
