package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import app.ids.StringIds;
import app.ids.ViewIds;
import app.text.CommonUtils2;

import orders.Order;

/**
 * Shows the order's primary or secondary name together with the label that matches it.
 */
public class OrderNameDisplay extends OrderFieldBase {

    public final OrderEntryDataHolder orderDataHolder;

    public OrderNameDisplay(Activity activity, OrderEntryDataHolder orderDataHolder, View v) {
        super(activity, v, ViewIds.ORDER_NAME_VIEW_ID);
        this.orderDataHolder = orderDataHolder;
    }

    @Override
    public void onExternalValue(Object value) {
        // Assumes the external value is always an Order; any other type throws ClassCastException.
        Order currentOrder = (Order) value;
        String alternateName = currentOrder.getPrimaryName();
        // A primary name with text takes this branch.
        if (CommonUtils2.isNotEmpty(alternateName)) {
            getLabelField().setTextRes(StringIds.NAME_LABEL_PRIMARY);
            getTextField().setText(alternateName);
            return;
        }
        alternateName = currentOrder.getSecondaryName();
        // Reached only when the primary name is empty; an empty secondary name leaves the field
        // untouched.
        if (CommonUtils2.isNotEmpty(alternateName)) {
            getLabelField().setTextRes(StringIds.NAME_LABEL_SECONDARY);
            getTextField().setText(alternateName);
        }
    }

    @Override
    public void onCreate() {
        // A missing holder or order is treated like an order with no names, which keeps the view
        // hidden.
        Order currentOrder = orderDataHolder != null ? orderDataHolder.getCurrentOrder() : null;

        // if Order Name View is already hidden, don't make it shown.
        setShown(isShown() && currentOrder != null && CommonUtils2.anyNotEmpty(currentOrder.getPrimaryName(), currentOrder.getSecondaryName()));
    }
}
