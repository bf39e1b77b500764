/*
 * Binds the order-side cell. It lets the base text holder set the text, then colors it by the
 * order's status.
 */
package app.jaltavio.columns;

import android.view.View;

import app.jaltavio.BaseTextColumn;
import app.jaltavio.LiveOrderRow;
import app.model.BaseRow;

public class ActionViewHolder extends BaseTextColumn.TextColumnHolder {
    public final ActionColumn column;
    public final View contextView;

    public ActionViewHolder(ActionColumn column, View view, int columnId, int width, View contextView) {
        column.super(view, columnId, width);
        this.column = column;
        this.contextView = contextView;
    }

    @Override
    public void bind(int position, BaseRow row) {
        super.bind(position, row);
        // Rows that are not LiveOrderRow keep whatever color the base binding left.
        if (row instanceof LiveOrderRow) {
            getTextView().setTextColor(((LiveOrderRow) row).getStatusColor(contextView.getContext()));
        }
    }
}
