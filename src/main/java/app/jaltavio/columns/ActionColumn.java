/*
 * Defines the order-side table column, which shows each live order as a localized buy or sell
 * label. It sorts by that text, and createHolder builds an ActionViewHolder that colors the label.
 */
package app.jaltavio.columns;

import android.view.View;

import atws.app.R;
import atws.shared.ui.table.CellHolderInterface;
import control.OrderSide;
import app.jaltavio.BaseTextColumn;
import app.jaltavio.LiveOrderRow;
import app.resources.AndroidResources;
import app.sorting.ValueComparator;

public class ActionColumn extends BaseTextColumn {
    public static final int columnWeight = AndroidResources.getInteger(R.integer.orders_action_column_weight);

    public ActionColumn() {
        super("o.ac", columnWeight, 5, AndroidResources.getString(R.string.ACTION));
        setComparator(ValueComparator.stringComparator);
    }

    @Override
    public String formatValue(LiveOrderRow value) {
        // A null side code gives an empty cell. Any other code is resolved through OrderSide, and
        // its isBuy result picks the BUY or SELL string resource.
        Character sideCode = value.getSideCode();
        return sideCode == null ? "" : AndroidResources.getString(OrderSide.fromCode(sideCode.charValue()).isBuy() ? R.string.BUY : R.string.SELL);
    }

    @Override
    public CellHolderInterface createHolder(View view) {
        final int position = getCellViewId();
        // The same view is passed twice: once as the cell view and once as the view whose Context
        // is used to resolve status colors.
        return new ActionViewHolder(this, view, position, getColumnWidth(), view);
    }

    @Override
    public Integer[] getFieldIds() {
        // Requests no market fields, so the column relies on the side code already on the row.
        return new Integer[0];
    }
}
