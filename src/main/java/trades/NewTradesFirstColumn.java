package trades;

import app.resources.AndroidResources;
import app.sorting.ValueComparator;
import app.trades.ColumnBase;
import atws.activity.trades.TradesTableRow;
import atws.app.R;

/**
 * The first column of the new trades row: the traded instrument.
 */
public class NewTradesFirstColumn extends ColumnBase {

    // UI column weight: the weight of the trades symbol column
    public static final int FIRST_WEIGHT = AndroidResources.getInteger(R.integer.trade_symbol_column_weight);

    @Override
    public Integer[] getFieldIds() {
        // The symbol and the contract description fields behind the reference text.
        return new Integer[]{1, 15, 16};
    }

    public NewTradesFirstColumn() {
        super("tn.sy", FIRST_WEIGHT, 3, AndroidResources.getString(R.string.INSTRUMENT));
        setComparator(ValueComparator.stringComparator);
    }

    @Override
    public String extractText(final TradesTableRow tradesTableRow) {
        return tradesTableRow.getReference();
    }
}
