/*
 * Tracks whether the attach-order controls are expanded, mapping that flag to and from two preset
 * display-status objects. A click on the parent view calls toggleExpanded, which stores the
 * displayed status and reports the flag to the callback. setValue and setExpanded derive the flag
 * from a status, and the field becomes read-only whenever it is collapsed.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import orders.AttachOrderDisplayStatus;
import orders.OrderRulesType;
import orders.OrderType;

public class AttachOrderController extends AttachController<AttachOrderDisplayStatus> {

    public AttachOrderDisplayStatus hiddenStatus = new AttachOrderDisplayStatus(AttachOrderDisplayStatus.Status.HIDDEN_CONTROLS, null);
    public AttachOrderDisplayStatus displayedStatus = new AttachOrderDisplayStatus(AttachOrderDisplayStatus.Status.DISPLAYED_CONTROLS, null);

    public boolean expanded;

    public AttachOrderController(View parent, Activity activity, OrderParamBase.ValueListener callback, OrderDropDown<OrderType> orderType) {
        super(parent, activity, callback, orderType);

        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExpanded();
            }
        });
    }

    public final void toggleExpanded() {
        // Stores displayedStatus on every click, so expanded becomes true and the callback then
        // receives true.
        setValue(displayedStatus);
        getCallback().onValueChanged(AttachOrderController.this, this.expanded);
    }

    @Override
    public AttachOrderDisplayStatus readValue() {
        return this.expanded ? displayedStatus : hiddenStatus;
    }

    @Override
    public boolean isSupported2(OrderRulesType r) {
        return !OrderRulesType.priceCapChange(r);
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    @Override
    public void setValue(AttachOrderDisplayStatus value) {

        if (value != null) {
            // Only HIDDEN_CONTROLS collapses; every other status counts as expanded, and a null
            // value collapses as well.
            switch (value.getStatus()) {
                case HIDDEN_CONTROLS:
                    expanded = false;
                    break;
                default:
                    expanded = true;
            }
        } else {
            expanded = false;
        }
        setReadOnly(!expanded);
    }

    public void setExpanded(boolean v) {
        setValue(v ? displayedStatus : hiddenStatus);
    }


    @Override
    public void setModified(boolean isModified) {
        super.setModified(isModified);
        // Marking the field modified clears expanded, while marking it unmodified leaves the flag
        // as it was; the read-only state is not touched here.
        expanded &= !isModified;
    }
}
