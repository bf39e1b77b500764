/*
 * Provides the table column that shows a record's ask size as right-aligned text under the key
 * "q.ask.sz". createColumn pairs a default-width instance with the double comparator, so rows sort
 * by size as a number. extractText reads the size string from the Record. The holder built by
 * createHolder reads its value through extractText and, on each read, sets the view's description
 * pair tagged "ASK_SIZE_COLUMN".
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import atws.shared.util.BaseUIUtil;
import app.columnids.MarketField;
import control.ColumnDataSource;
import control.Record;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.model.BaseRow;
import app.resources.AndroidResources;
import app.sorting.ValueComparator;

public class AskSizeColumn extends AbstractRecordColumn {

    public AskSizeColumn(int width) {
        super("q.ask.sz", width, Gravity.RIGHT, ViewIds.cellLayout, AndroidResources.getString(StringIds.askSizeShort));
    }

    public static ColumnBase<? extends BaseRow> createColumn() {
        return ColumnBase.withComparator(new AskSizeColumn(AbstractRecordColumn.defaultWidth), ValueComparator.doubleComparator);
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.askSizeTitle);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.ASK_SIZE};
    }

    @Override
    public String extractText(ColumnDataSource record) {
        // The cast assumes every data source given to this column is a Record; any other type
        // throws ClassCastException.
        return ((Record) record).getAskSize();
    }

    @Override
    public CellHolderInterface createHolder(View view) {
        int resource = getLayoutId();
        return new RecordCellHolder(view, resource, getColumnWidth()) {
            @Override
            public String getRawValue(ColumnDataSource record) {
                String value = AskSizeColumn.this.extractText(record);
                BaseUIUtil.setDescriptionPair(view, value, "ASK_SIZE_COLUMN");
                return value;
            }
        };
    }
}
