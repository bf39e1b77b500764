package app.trades;

import app.resources.AndroidResources;
import atws.activity.trades.TradesTableRow;
import atws.app.R;

public class AveragePriceColumn extends ColumnBase {

    // UI column weight
    public static final int AVG_PRICE_WEIGHT = AndroidResources.getInteger(R.integer.trade_avg_price_column_weight);

    @Override
    public Integer[] getFieldIds() {
        // Field 6 carries the execution price.
        return new Integer[]{6};
    }

    public AveragePriceColumn() {
        super("t.ap", AVG_PRICE_WEIGHT, 5, AndroidResources.getString(R.string.AVG_PRICE));
    }

    @Override
    public String getName() {
        return AndroidResources.getString(R.string.AVG_PRICE);
    }

    @Override
    public String extractText(final TradesTableRow tradesTableRow) {
        return tradesTableRow.getTrade().getPrice();
    }
}
