/*
 * Trade table column that shows either the bank id or the execution venue of each trade, depending
 * on the row's instrument side.
 */
package app.trades;

import app.resources.AndroidResources;
import utils.CommonUtils2;
import atws.activity.trades.TradesTableRow;
import atws.app.R;
import control.OrderSide;

public class QuantityColumn extends ColumnBase {

    // UI column weight
    public static final int QUANTITY_WEIGHT = AndroidResources.getInteger(R.integer.trade_qty_column_weight);

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{5};
    }

    public QuantityColumn() {
        super("t.qt", QUANTITY_WEIGHT, 5, AndroidResources.getString(R.string.QTY_));
    }

    @Override
    public String getName() {
        return AndroidResources.getString(R.string.QUANTITY);
    }

    @Override
    public String extractText(final TradesTableRow tradesTableRow) {
        final OrderSide side = tradesTableRow.getInstrumentType();
        final String bankId = tradesTableRow.getTrade().getBankId();
        // The bank id is shown only when it is non-empty and the side is non-null with
        // isAlternateQuantity true. For example, an empty bank id always gives the execution
        // venue.
        return !CommonUtils2.isNotEmpty(bankId) || side == null || !side.isAlternateQuantity() ?
                tradesTableRow.getTrade().getExecutionVenue() : bankId;
    }
}
