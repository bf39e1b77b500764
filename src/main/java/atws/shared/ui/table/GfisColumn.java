package atws.shared.ui.table;

import android.view.View;

import app.model.BaseRow;
import atws.app.R;

/**
 * Single column of the GFIS label row that the Impact trades list puts above its rows.
 */
public class GfisColumn extends TableColumn {

    public GfisColumn() {
        setCellLayout(R.layout.gfis_row);
    }

    @Override
    public ColumnHolder createHolder(View rowView) {
        return new ColumnHolder(rowView) {
            @Override
            public void bindRow(BaseRow row) {
                // The label row carries no data of its own: the ad view in the row requests and
                // opens the GFIS links itself (GfisAdLayout).
            }
        };
    }
}
