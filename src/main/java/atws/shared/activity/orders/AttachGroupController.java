/*
 * Shows the attach group's hint and label views from the combined state of one expand controller
 * and a set of switch controllers. setLabel and setHighlighted store their flag and rerun
 * onCreate, which recomputes the visibility of both views, so they follow every change of label,
 * highlight, expansion or switch.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import orders.OrderType;

import app.ids.StringIds;
import app.ids.ViewIds;
import app.resources.AndroidResources;

// controller that is responsible for showing a message in combination with multiple SwitchControllers
public class AttachGroupController<T> extends AttachController<T> {

    public final AttachOrderController expandController;
    public final AttachOrderSwitchController[] switches;

    public final TextView labelView;
    public final TextView groupView;
    public String label;
    public boolean hasLabel;
    public boolean highlighted;

    public AttachGroupController(View parent, Activity activity, OrderDropDown<OrderType> orderType, AttachOrderController expandController, AttachOrderSwitchController... switches) {
        super(parent, activity, orderType);

        this.expandController = expandController;
        this.switches = switches;

        labelView = parent.findViewById(ViewIds.attach_group_label);
        groupView = parent.findViewById(ViewIds.attach_group_hint);
    }

    public void setLabel(boolean hasLabel, String label) {
        this.hasLabel = hasLabel;
        this.label = label;
        this.labelView.setText(AndroidResources.getFormattedString(StringIds.attach_group_label_format, label));
        onCreate();
    }

    public void setHighlighted(boolean value) {
        this.highlighted = value;
        onCreate();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The hint counts as read-only only when the base state is read-only, the expand
        // controller is expanded and no switch is checked; one checked switch turns it off.
        boolean readOnly = isReadOnlyState() && this.expandController.isExpanded();

        for (AttachOrderSwitchController s : this.switches) {
            readOnly = readOnly && !s.isSwitchChecked();
        }

        // Example: no label, not highlighted, expanded, read-only and all switches off shows the
        // hint. A label or a highlight hides it, and the label shows only with a label and no
        // highlight.
        groupView.setVisibility(!highlighted && !hasLabel && readOnly ? View.VISIBLE : View.GONE);
        labelView.setVisibility(!hasLabel || highlighted ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean hasFlags(int flags) {
        return flags > 1;
    }
}
