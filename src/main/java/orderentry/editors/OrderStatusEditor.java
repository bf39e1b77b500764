/*
 * Fills in the order status icon and title for order settings. When the HSBC Global Trader feature
 * is active it uses an HSBC status mapping; otherwise it shows the raw status text and hides the
 * icon.
 */
package orderentry.editors;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import atws.app.R;
import atws.impact.contractdetails3.HsbcOrderStatus;
import atws.shared.activity.orders.OrderFieldsBuilder;
import atws.shared.activity.orders.OrderFieldsPanel;
import atws.shared.activity.orders.OrderParamValueHolder;
import atws.shared.util.BaseUIUtil;

import orders.editor.OrderEditorState;

import control.AllowedFeatures;

import orders.Order;

public final class OrderStatusEditor extends AbstractOrderEditor<OrderParamValueHolder<Void>> {

    public OrderStatusEditor(OrderEditorState orderEditorState, OrderFieldsBuilder<OrderParamValueHolder<Void>> fieldsBuilder) {
        super(orderEditorState, fieldsBuilder);
    }

    @Override
    public void applyOrderParam(Order order) {
        // Orders that are not OrderSettings leave the views unchanged.
        if (order instanceof Order.OrderSettings) {
            OrderFieldsPanel binder = getBinder();
            View root = binder != null ? binder.getRoot() : null;
            // Both views are looked up by id under the binder's root; a missing binder, root or
            // view gives null, and that view is skipped.
            ImageView iconView = root != null ? (ImageView) root.findViewById(R.id.order_status_icon) : null;
            root = (binder = getBinder()) != null ? binder.getRoot() : null;
            TextView textView = root != null ? (TextView) root.findViewById(R.id.order_status_title) : null;
            if (AllowedFeatures.isHsbcGlobalTraderOnly()) {
                Object statusCode = ((Order.OrderSettings) order).getStatusCode();
                if (statusCode != null) {
                    String statusCodeString = statusCode.toString();
                    // The status code string is mapped to an HsbcOrderStatus, which supplies both
                    // the icon resource and the title.
                    HsbcOrderStatus hsbcOrderStatus = HsbcOrderStatus.Companion.fromStatusString(statusCodeString);
                    if (iconView != null) {
                        iconView.setImageResource(hsbcOrderStatus.getIconResId());
                    }
                    if (textView != null) {
                        textView.setText(hsbcOrderStatus.getTitle());
                    }
                }
            } else {
                Object statusText = ((Order.OrderSettings) order).getStatusText();
                // Without status text nothing changes, including the icon, which is hidden only
                // when text is shown.
                if (statusText != null) {
                    if (textView != null) {
                        textView.setText(statusText.toString());
                    }
                    BaseUIUtil.setVisible(iconView, false);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        // Read-only follows whether the order is locked.
        boolean readOnly = getContext().isOrderLocked();
        setReadOnly(readOnly);
    }
}
