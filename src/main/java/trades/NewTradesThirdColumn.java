package trades;

import app.resources.AndroidResources;
import app.sorting.ValueComparator;
import app.trades.ColumnBase;
import atws.activity.trades.TradesTableRow;
import atws.app.R;

/**
 * The third column of the new trades row: the time of the trade.
 */
public class NewTradesThirdColumn extends ColumnBase {

    // UI column weight: the weight of the trades time column
    public static final int THIRD_WEIGHT = AndroidResources.getInteger(R.integer.trade_time_column_weight);

    @Override
    public Integer[] getFieldIds() {
        // The trade time field.
        return new Integer[]{4};
    }

    public NewTradesThirdColumn() {
        super("tn.tm", THIRD_WEIGHT, 5, AndroidResources.getString(R.string.TIME));
        setComparator(ValueComparator.stringComparator);
    }

    @Override
    public String extractText(final TradesTableRow tradesTableRow) {
        return tradesTableRow.getFormattedDate();
    }
}
