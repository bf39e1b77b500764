/*
 * Binds the last price cell: it sets the decorated text and a tick offset, then hands off to the
 * base binding.
 */
package app.jaltavio.columns;

import android.view.View;
import android.widget.TextView;

import atws.shared.ui.table.ColumnDecorations;
import app.jaltavio.BaseTextColumn;
import app.jaltavio.LiveOrderRow;
import app.model.BaseRow;
import orders.OrderRecord;

public class LastPriceViewHolder extends BaseTextColumn.TextColumnHolder {
    public final LastPriceColumn column;

    public LastPriceViewHolder(LastPriceColumn column, View view, int columnId, int width) {
        column.super(view, columnId, width);
        this.column = column;
    }

    @Override
    public void bindRow(BaseRow row) {
        final TextView textView = getTextView();
        final LiveOrderRow liveOrderRow = (LiveOrderRow) row;
        // Decoration and offset are applied before super.bindRow. Any text or layout the base
        // binding sets afterwards takes effect on top of them.
        ColumnDecorations.setPips(liveOrderRow, textView, column.formatValue(liveOrderRow));
        final OrderRecord orderRecord = liveOrderRow.getOrderRecord();
        // A null order record uses 0 as the price value passed in. The offset size always comes
        // from LastPriceColumn.
        ColumnDecorations.applyTickOffset(textView, orderRecord != null ? orderRecord.getLastPriceValue() : 0, LastPriceColumn.getTickOffset());
        super.bindRow(row);
    }
}
