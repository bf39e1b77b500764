/*
 * An embedded table adapter for live order rows, with every cell built as an OrderStatusViewHolder
 * that has the gap display on. After each refresh or change notification it compares the row count
 * with the last one reported. When the count has changed, it tells the ContactOrdersListener on
 * the UI thread.
 */
package app.snapshot;

import android.app.Activity;
import android.view.View;

import app.ids.LayoutIds2;
import app.jaltavio.BaseOrdersModel;
import app.jaltavio.LiveOrderRow;

import atws.shared.activity.orders.ContactOrdersListener;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.RowSelection;
import atws.shared.ui.table.TableAdapter2;
import atws.shared.ui.table.TableColumn;

public class OrdersTable extends TableAdapter2<LiveOrderRow> {

    public final ContactOrdersListener contractOrders;
    /**
     * Starts at -1, so the first refreshCount reports a count of zero or more.
     */
    public int lastCount = -1;

    public OrdersTable(Activity activity, BaseOrdersModel<?> model, ContactOrdersListener orders) {
        this(activity, model, orders, new OrderRowFactory(), LayoutIds2.orders_table);
    }

    public OrdersTable(Activity activity, BaseOrdersModel<?> model, ContactOrdersListener orders,
                       TableColumn<LiveOrderRow> factory, int layout) {
        super(activity, model, layout, factory);
        contractOrders = orders;
    }

    @Override
    public boolean isEmbedded() {
        return true;
    }

    @Override
    public RowSelection createRowSelection(TableAdapter2 table) {
        return null;
    }

    @Override
    public void notifyChange() {
        super.notifyChange();
        refreshCount();
    }

    @Override
    public void refresh() {
        super.refresh();
        refreshCount();
    }

    public final void refreshCount() {
        final int newCount = getCount();
        if (newCount != lastCount) {
            // lastCount is updated only inside the posted task, together with the listener call,
            // so both happen on the UI thread.
            activity().runOnUiThread(() -> onCountChanged(newCount));
        }
    }

    private void onCountChanged(int newCount) {
        contractOrders.updateContactOrders();
        lastCount = newCount;
    }

    public static class OrderRowFactory extends TableColumn<LiveOrderRow> {
        public OrderRowFactory() {
            super(100, 3, -1, new String[]{""});
        }

        @Override
        public ColumnHolder createHolder(View rootView) {
            // Passing true turns on the gap binder in BaseOrderViewHolder.
            return new OrderStatusViewHolder(rootView, true);
        }
    }
}
