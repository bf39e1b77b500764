package alerts;

import android.view.Gravity;
import android.view.View;

import app.model.BaseRow;
import atws.app.R;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.FixedLayoutHolder;
import atws.shared.ui.table.TableColumn;

import logic.OrderRow;

/**
 * The one column of the alerts table: each alert's name, which its row carries as its status
 * text (the alert names list takes it from there too).
 */
public class ContactUsFetcher extends TableColumn {

    public ContactUsFetcher() {
        super("alertName", 100, Gravity.START, R.id.COLUMN_0);
    }

    @Override
    public ColumnHolder createHolder(View rowView) {
        return new FixedLayoutHolder(rowView, getCellViewId(), getColumnWidth()) {
            @Override
            public String getCellText(BaseRow row) {
                return row instanceof OrderRow ? ((OrderRow) row).getStatusText() : null;
            }
        };
    }

    @Override
    public Object getValue(BaseRow row) {
        return row instanceof OrderRow ? ((OrderRow) row).getStatusText() : null;
    }
}
