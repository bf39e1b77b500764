package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

/**
 * Read-only order field made of a label and a text, shown or hidden as a whole.
 */
public abstract class OrderFieldBase extends OrderParamLabel {

    public final View container;

    public OrderFieldBase(Activity activity, View container, int textViewId) {
        super(activity, container, textViewId);
        this.container = container;
    }

    public OrderFieldsPanel.FieldView getLabelField() {
        return getViewListener();
    }

    public TextView getTextField() {
        return getTextView();
    }

    public boolean isShown() {
        return container != null && container.getVisibility() == View.VISIBLE;
    }

    public void setShown(boolean shown) {
        BaseUIUtil.setVisible(container, shown);
    }
}
