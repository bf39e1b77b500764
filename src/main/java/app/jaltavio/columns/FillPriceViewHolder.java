/*
 * Binds the fill price cell. It runs the base text binding, then redraws the text with pip
 * decoration.
 */
package app.jaltavio.columns;

import android.view.View;

import atws.shared.ui.table.ColumnDecorations;
import app.jaltavio.BaseTextColumn;
import app.jaltavio.LiveOrderRow;
import app.model.BaseRow;

public class FillPriceViewHolder extends BaseTextColumn.TextColumnHolder {

    public final FillPriceColumn column;

    public FillPriceViewHolder(FillPriceColumn column, View view, int columnId, int width) {
        column.super(view, columnId, width);
        this.column = column;
    }

    @Override
    public void bind(int position, BaseRow row) {
        super.bind(position, row);
        LiveOrderRow orderRow = (LiveOrderRow) row;
        // Runs after super.bind, so the decorated text replaces the plain text the base holder
        // set. The row is cast without a check.
        ColumnDecorations.setPips(orderRow, getTextView(), column.formatValue(orderRow));
    }
}
