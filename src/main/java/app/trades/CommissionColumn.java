package app.trades;

import java.math.BigDecimal;

import app.resources.AndroidResources;
import atws.activity.trades.TradesTableRow;
import atws.app.R;
import trade.Trade;
import utils.CommonUtils2;

public class CommissionColumn extends ColumnBase {

    // UI column weight
    public static final int COMMISSION_WEIGHT = AndroidResources.getInteger(R.integer.trade_commission_column_weight);

    @Override
    public Integer[] getFieldIds() {
        // Field 11 is the commission; its currency comes with it.
        return new Integer[]{11};
    }

    public CommissionColumn() {
        super("t.co", COMMISSION_WEIGHT, 5, AndroidResources.getString(R.string.COMMISSION));
    }

    @Override
    public String getName() {
        return AndroidResources.getString(R.string.COMMISSION);
    }

    /**
     * The commission followed by its currency; empty while the trade has none.
     */
    @Override
    public String extractText(final TradesTableRow tradesTableRow) {
        Trade trade = tradesTableRow.getTrade();
        Double commission = trade.getCommission();
        if (commission == null) {
            return "";
        }
        String text = BigDecimal.valueOf(commission).stripTrailingZeros().toPlainString();
        String currency = trade.getCommissionCurrency();
        return CommonUtils2.isNotEmpty(currency) ? text + " " + currency : text;
    }
}
