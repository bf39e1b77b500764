/*
 * Defines the last trade size column. The column reads the size string from the Record, sorts it
 * numerically, and shows it through a cell holder that also sets the row view's description pair.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import app.columnids.MarketField;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.model.BaseRow;
import app.resources.AndroidResources;
import app.sorting.ValueComparator;
import atws.shared.util.BaseUIUtil;

import control.ColumnDataSource;
import control.Record;

public class LastSizeColumn extends AbstractRecordColumn {

    public LastSizeColumn(int width) {
        super("q.lst.sz", width, Gravity.RIGHT, ViewIds.text_column, new String[]{AndroidResources.getString(StringIds.last_size_short)});
    }

    public static TableColumn<? extends BaseRow> createColumn() {
        // Built with AbstractRecordColumn.defaultWidth and doubleComparator.
        return TableColumn.withComparator(new LastSizeColumn(AbstractRecordColumn.defaultWidth), ValueComparator.doubleComparator);
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.last_size);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{
                MarketField.LAST_SIZE,
        };
    }

    @Override
    public String extractText(ColumnDataSource ds) {
        return ((Record) ds).getLastSize();
    }

    @Override
    public ColumnHolder createHolder(View view) {
        final int layoutId = getCellViewId();
        return new RecordCellHolder(view, layoutId, getColumnWidth()) {

            @Override
            public String getRawValue(ColumnDataSource ds) {
                // The text comes from extractText, so a non-Record data source fails the cast
                // there.
                String s = LastSizeColumn.this.extractText(ds);
                BaseUIUtil.setDescriptionPair(view, s, "LAST_SIZE_COLUMN");
                return s;
            }
        };
    }
}
