/*
 * Defines the trade action column. It shows the display name of the trade's order side, sorts on
 * the raw side value as a string, and creates ActionCell holders so that bound rows are colored
 * per trade.
 */
package app.trades;

import android.view.View;

import app.resources.AndroidResources;
import app.sorting.ValueComparator;
import atws.activity.trades.TradesTableRow;
import atws.app.R;
import atws.shared.ui.table.ColumnHolder;
import control.OrderSide;

public class ActionColumn extends ColumnBase {

    // UI column weight
    public static final int ACTION_WEIGHT = AndroidResources.getInteger(R.integer.trade_action_column_weight);

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{2};
    }

    public ActionColumn() {
        super("t.ac", ACTION_WEIGHT, 5, AndroidResources.getString(R.string.ACTION));
        setCellLayout(R.layout.trade_row_action_column);
        setCellViewId(R.id.action_text_field);
        setComparator(ValueComparator.stringComparator);
    }

    @Override
    public ColumnHolder createHolder(final View cellView) {
        final int column = getCellViewId();

        // The cell view is passed twice: once to the base holder, and once kept by ActionCell as
        // the source of the context for the trade color.
        return new ActionCell(this, cellView, column, getColumnWidth(), cellView);
    }

    @Override
    public String extractText(final TradesTableRow tradesTableRow) {
        // The raw side goes through OrderSide.fromValue. A missing trade, a missing side or a null
        // result from fromValue all yield null text.
        final OrderSide orderSide = tradesTableRow.getTrade() != null && tradesTableRow.getTrade().getSide() != null
                ? OrderSide.fromValue(tradesTableRow.getTrade().getSide())
                : null;
        return orderSide != null ? orderSide.getDisplayName() : null;
    }

    @Override
    public Object getCellText(final TradesTableRow tradesTableRow) {
        // Sorting compares the raw side value rather than the display name. Like extractText, this
        // returns null when the trade or its side is missing.
        return tradesTableRow.getTrade() != null && tradesTableRow.getTrade().getSide() != null
                ? tradesTableRow.getTrade().getSide().toString()
                : null;
    }
}
