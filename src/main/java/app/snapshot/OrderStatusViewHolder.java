/*
 * An order view holder that, on top of the base binding, colours a status view from the row's side
 * value.
 */
package app.snapshot;

import android.view.View;

import app.ids.ViewIds;
import app.model.BaseRow;

import atws.shared.activity.jaltavio.StatusView;

import logic.BaseOrderRow;

public class OrderStatusViewHolder extends BaseOrderViewHolder {

    public final StatusView statusView;

    public OrderStatusViewHolder(View rootView, boolean useBboGap) {
        super(rootView, useBboGap);
        statusView = rootView.findViewById(ViewIds.order_status);
    }

    @Override
    public void bindRow(BaseRow row) {
        // The status update runs even for selected and recurring rows, which the base bindRow
        // leaves untouched.
        super.bindRow(row);
        if (!(row instanceof BaseOrderRow)) {
            return;
        }

        BaseOrderRow orderRow = (BaseOrderRow) row;
        updateStatus(orderRow);

    }

    public final void updateStatus(BaseOrderRow orderRow) {
        statusView.applyColor(orderRow.getSideValue(), true);
    }
}
