/*
 * Instrument column that shows the row's reference text and sorts it as a string. Its layout has a
 * second text view that SymbolCell fills with extra ticker info.
 */
package app.trades;

import android.view.View;
import android.widget.TextView;

import app.resources.AndroidResources;
import app.sorting.ValueComparator;
import atws.activity.trades.TradesTableRow;
import atws.app.R;
import atws.shared.ui.table.ColumnHolder;

public class SymbolColumn extends ColumnBase {

    // UI column weight
    public static final int SYMBOL_WEIGHT = AndroidResources.getInteger(R.integer.trade_symbol_column_weight);

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{1, 15, 16, 19};
    }

    public SymbolColumn() {
        super("t.sy", SYMBOL_WEIGHT, 3, AndroidResources.getString(R.string.INSTRUMENT));
        setCellLayout(R.layout.contract_and_addinfo_trades_new);
        setCellViewId(R.id.SYMBOL);
        setComparator(ValueComparator.stringComparator);
    }

    @Override
    public String extractText(final TradesTableRow tradesTableRow) {
        final CharSequence text = tradesTableRow.getReference();
        // A null reference gives null text rather than the string "null".
        return text != null ? text.toString() : null;
    }

    @Override
    public ColumnHolder createHolder(final View cellView) {
        final int column = getCellViewId();
        // The cell layout must contain R.id.ADD_INFO, since SymbolCell sets text on it at every
        // bind without a null check.
        final TextView addInfoView = (TextView) cellView.findViewById(R.id.ADD_INFO);
        return new SymbolCell(this, cellView, column, getColumnWidth(), addInfoView);
    }
}
