package atws.shared.ui.table;

import android.view.View;

import app.ids.LayoutIds2;
import atws.app.R;

/**
 * Single column of the placeholder rows that stand for "no rows": the cell shows the row's title,
 * if any.
 */
public class EmptyViewHolderFactory extends TableColumn {

    public EmptyViewHolderFactory() {
        setCellLayout(LayoutIds2.emptyRow);
    }

    @Override
    public ColumnHolder createHolder(View rowView) {
        return new TableCellHolder(rowView, R.id.TEXT) {
        };
    }
}
