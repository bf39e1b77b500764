/*
 * Trade table column that shows each trade's exchange as returned by the trade. It uses the short
 * EXCH string as the header label and the full EXCHANGE string as the column name from getName.
 */
package app.trades;

import app.resources.AndroidResources;
import atws.activity.trades.TradesTableRow;
import atws.app.R;

public class ExchangeColumn extends ColumnBase {

    // UI column weight
    public static final int EXCHANGE_WEIGHT = AndroidResources.getInteger(R.integer.trade_exchange_column_weight);

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{10};
    }

    public ExchangeColumn() {
        super("t.ex", EXCHANGE_WEIGHT, 5, AndroidResources.getString(R.string.EXCH));
    }

    @Override
    public String getName() {
        return AndroidResources.getString(R.string.EXCHANGE);
    }

    @Override
    public String extractText(final TradesTableRow tradesTableRow) {
        return tradesTableRow.getTrade().getExchange();
    }
}
