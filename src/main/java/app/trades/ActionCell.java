/*
 * Colors the text of a trade action cell. After the base binding has set the text and gravity, a
 * trades row that carries a trade gets the trade's color, resolved through the context of the
 * stored row view.
 */
package app.trades;

import android.view.View;

import app.model.BaseRow;
import atws.activity.trades.TradesTableRow;

public class ActionCell extends ColumnBase.ColumnCell {

    private final View rowView;

    public ActionCell(final ActionColumn column, final View rowView, final int column1, final int cellWidth, final View rowView1) {
        column.super(rowView, column1, cellWidth);
        this.rowView = rowView1;
    }

    @Override
    public void bindRow(final BaseRow row) {
        super.bindRow(row);
        if (row instanceof TradesTableRow) {
            final TradesTableRow tradesTableRow = (TradesTableRow) row;
            if (tradesTableRow.getTrade() != null) {
                int tradeColor = tradesTableRow.getTradeColor(this.rowView.getContext());
                this.getTextView().setTextColor(tradeColor);
            }
        }
    }

}
