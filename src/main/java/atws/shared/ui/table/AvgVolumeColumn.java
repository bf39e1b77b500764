/*
 * Provides the right-aligned average-volume column under the key "q.avg.vol", sorted with the
 * double comparator and tied to the AVG_VOLUME field. The holder's getRawValue goes through
 * extractText, which reads the Record's average volume. It then sets the view's description pair
 * tagged "AVG_DAILY_VOLUME_COLUMN" before returning the text.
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

public class AvgVolumeColumn extends AbstractRecordColumn {

    public AvgVolumeColumn(int width) {
        super("q.avg.vol", width, Gravity.RIGHT, ViewIds.cellLayout, AndroidResources.getString(StringIds.avgVolShort));
    }

    public static ColumnBase<? extends BaseRow> createColumn() {
        return ColumnBase.withComparator(new AvgVolumeColumn(AbstractRecordColumn.defaultWidth), ValueComparator.doubleComparator);
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.avgVolTitle);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.AVG_VOLUME};
    }

    @Override
    public String extractText(ColumnDataSource record) {
        // Any data source that is not a Record makes this cast throw, so callers must pass Record
        // instances only.
        return ((Record) record).getAvgVolume();
    }

    @Override
    public CellHolderInterface createHolder(View view) {
        int resource = getLayoutId();
        return new RecordCellHolder(view, resource, getColumnWidth()) {
            @Override
            public String getRawValue(ColumnDataSource record) {
                String value = AvgVolumeColumn.this.extractText(record);
                BaseUIUtil.setDescriptionPair(view, value, "AVG_DAILY_VOLUME_COLUMN");
                return value;
            }
        };
    }
}
