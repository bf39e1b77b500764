package trades;

import android.view.View;

import app.model.BaseRow;
import app.resources.AndroidResources;
import app.sorting.ValueComparator;
import app.trades.ColumnBase;
import atws.activity.trades.TradesTableRow;
import atws.app.R;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.util.BaseUIUtil;
import control.OrderSide;
import trade.Trade;
import utils.CommonUtils2;

/**
 * The second column of the new trades row: what was traded, as "side size @ price", in the colour
 * of the trade's side.
 */
public class NewTradesSecondColumn extends ColumnBase {

    // UI column weight: the weight of the trades action column
    public static final int SECOND_WEIGHT = AndroidResources.getInteger(R.integer.trade_action_column_weight);

    @Override
    public Integer[] getFieldIds() {
        // Side, formatted size and execution price.
        return new Integer[]{2, 28, 6};
    }

    public NewTradesSecondColumn() {
        super("tn.ac", SECOND_WEIGHT, 5, AndroidResources.getString(R.string.ACTION));
        setComparator(ValueComparator.stringComparator);
    }

    @Override
    public String extractText(final TradesTableRow tradesTableRow) {
        final Trade trade = tradesTableRow.getTrade();
        final OrderSide side = trade.getSide() != null ? OrderSide.fromValue(trade.getSide()) : null;
        final StringBuilder text = new StringBuilder();
        if (side != null && CommonUtils2.isNotEmpty(side.getDisplayName())) {
            text.append(side.getDisplayName());
        }
        final String size = trade.getSize();
        if (CommonUtils2.isNotEmpty(size)) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(size);
        }
        final String price = trade.getPrice();
        if (CommonUtils2.isNotEmpty(price)) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append("@ ").append(price);
        }
        return text.toString();
    }

    @Override
    public ColumnHolder createHolder(final View cellView) {
        BaseUIUtil.setDescriptionPair(cellView, null, getColumnId() + ".cell");
        return new ColumnCell(cellView, getCellViewId(), getColumnWidth()) {
            @Override
            public void bindRow(final BaseRow row) {
                super.bindRow(row);
                // The text takes the colour of the trade's side, as the action column's does.
                if (row instanceof TradesTableRow && ((TradesTableRow) row).getTrade() != null) {
                    getTextView().setTextColor(((TradesTableRow) row).getTradeColor(cellView.getContext()));
                }
            }
        };
    }
}
