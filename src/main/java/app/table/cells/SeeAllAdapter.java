/*
 * Defines a table column whose cell holds a see-all button. For a SeeAllOrdersRow, a tap opens the
 * orders page for that row's contract, passing the conid and exchange, the symbol and the contract
 * details. The page opens transparent and not at the root.
 */
package app.table.cells;

import android.view.View;

import app.jaltavio.LiveOrderRow;
import app.model.BaseRow;

import atws.app.R;
import atws.shared.orderstrades.OrdersTradesPageType;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.OrdersTradesIntentBuilder;

public class SeeAllAdapter extends TableColumn<LiveOrderRow> {
    public static class SeeAllViewHolder extends ColumnHolder {
        public final View seeAllButton;

        public SeeAllViewHolder(View view) {
            super(view);
            this.seeAllButton = view.findViewById(R.id.see_all_btn);
        }

        private void openOrders(SeeAllOrdersRow seeAllOrdersRow, View view) {
            // The activity is started from the button's own context, so it opens from whatever
            // activity hosts the table.
            this.seeAllButton.getContext().startActivity(new OrdersTradesIntentBuilder(OrdersTradesPageType.ORDERS).setConidExchange(seeAllOrdersRow.getCdData().getContract().conidEx()).setSymbol(seeAllOrdersRow.getCdData().getContract().getSymbol()).setContractDetails(seeAllOrdersRow.getCdData().getDataSource()).setOpenInRoot(false).setTransparent(true).buildIntent(this.seeAllButton.getContext()));
        }

        @Override
        public void bindRow(BaseRow baseRow) {
            // For other row types the button keeps any click listener set by an earlier bind.
            if (baseRow instanceof SeeAllOrdersRow) {
                SeeAllOrdersRow seeAllOrdersRow = (SeeAllOrdersRow) baseRow;
                // The lambda captures the row being bound, so a holder that is bound again opens
                // the contract of the newly bound row.
                this.seeAllButton.setOnClickListener(view -> openOrders(seeAllOrdersRow, view));
            }
        }
    }

    @Override
    public ColumnHolder createHolder(View view) {
        return new SeeAllViewHolder(view);
    }
}
