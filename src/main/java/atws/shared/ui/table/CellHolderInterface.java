package atws.shared.ui.table;

import android.view.View;

import app.model.BaseRow;
import portfoliodata.Descriptor;

/**
 * The holder of one cell of a table row, as the columns create it.
 */
public abstract class CellHolderInterface<A extends BaseRow<T, ?>, T extends Descriptor> extends ColumnHolder<A, T> {

    public CellHolderInterface(View rowView) {
        super(rowView);
    }
}
