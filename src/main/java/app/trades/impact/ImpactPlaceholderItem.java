/*
 * A label row of type 2, which the adapter gives its own view type and layout.
 */
package app.trades.impact;

import atws.activity.trades.TradesTableRow;

public final class ImpactPlaceholderItem extends TradesTableRow.BaseTradeRow {

    @Override
    public int getRowType() {
        return 2;
    }

    @Override
    public boolean isLabelRow() {
        return true;
    }
}
