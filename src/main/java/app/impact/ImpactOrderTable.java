package app.impact;

import android.view.View;

import app.bottomsheet.OrderRowHolder;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.TableColumn;

public class ImpactOrderTable extends TableColumn {
    public ImpactOrderTable() {
        // One column with a single empty header; the numeric arguments are passed to TableColumn
        // unchanged.
        super(100, 3, -1, new String[]{""});
        // the holder binds the whole row (column view id -1), so the column is laid out in the row
        setDynamic(false);
    }

    @Override
    public ColumnHolder createHolder(View view) {
        // Each row is bound through an OrderRowHolder.
        return new OrderRowHolder(view);
    }
}
