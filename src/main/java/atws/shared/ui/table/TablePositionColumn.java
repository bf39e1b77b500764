package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import app.columnids.MarketField;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.model.BaseRow;
import app.resources.AndroidResources;
import app.sorting.ValueComparator;

import control.ColumnDataSource;

/**
 * Position column of the related positions table: the position that the row's record holds.
 */
public class TablePositionColumn extends AbstractRecordColumn {

    public TablePositionColumn(String id, int width) {
        super(id, width, Gravity.END, ViewIds.POSITION_TEXT, AndroidResources.getString(StringIds.POSITION));
    }

    public static TableColumn<? extends BaseRow> createColumn() {
        return TableColumn.withComparator(new TablePositionColumn("rp.pos", defaultWidth), ValueComparator.doubleComparator);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.POSITION};
    }

    @Override
    public String extractText(ColumnDataSource ds) {
        return ds.getFieldValue(MarketField.POSITION);
    }

    @Override
    public ColumnHolder createHolder(View view) {
        return new RecordCellHolder(view, getCellViewId(), getColumnWidth()) {
            @Override
            public String getRawValue(ColumnDataSource ds) {
                return TablePositionColumn.this.extractText(ds);
            }
        };
    }
}
