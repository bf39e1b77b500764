/*
 * Symbol cell that, besides the main symbol text, fills a secondary view with the trade's legacy
 * ticker. That view is left blank for forex trades and for rows without a trade.
 */
package app.trades;

import android.view.View;
import android.widget.TextView;

import app.contract3.SecType;
import app.model.BaseRow;
import utils.CommonUtils2;
import atws.activity.trades.TradesTableRow;
import trade.Trade;

public class SymbolCell extends ColumnBase.ColumnCell {

    private final TextView addInfoView;

    public SymbolCell(final SymbolColumn column, final View rowView, final int column1, final int cellWidth, final TextView addInfoView) {
        column.super(rowView, column1, cellWidth);
        this.addInfoView = addInfoView;
    }

    @Override
    public void bindRow(final BaseRow row) {
        super.bindRow(row);
        // Starting from an empty string means each bind overwrites the secondary view, so no
        // earlier row's ticker stays behind.
        String addText = "";
        if (row instanceof TradesTableRow) {
            final Trade trade = ((TradesTableRow) row).getTrade();
            if (trade != null) {
                addText = trade.getLegacyTicker();
                // Calling equals on the FOREX code copes with a null sec type.
                boolean isForex = SecType.FOREX.getCode().equals(trade.getSecType());
                if (!CommonUtils2.isNotEmpty(addText) || isForex) {
                    addText = "";
                }
            }
        }
        addInfoView.setText(addText);
    }

}
