/*
 * Defines the trading volume column in a large or small width. It reads the volume string from the
 * Record, sorts it numerically, and shows it through a cell holder, falling back to the volume
 * view when no cell view id is set.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import app.columnids.MarketField;
import app.ids.ColumnIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.model.BaseRow;
import app.resources.AndroidResources;
import app.sorting.ValueComparator;
import atws.shared.util.BaseUIUtil;

import control.ColumnDataSource;
import control.Record;

public class VolumeColumn extends AbstractRecordColumn {

    /**
     * The two width resources between which the constructor flag chooses.
     */
    public final static int LARGE_WIDTH = AndroidResources.getInteger(ColumnIds.volume_width);
    public final static int SMALL_WIDTH = AndroidResources.getInteger(ColumnIds.volume_width_small);

    public VolumeColumn(boolean largeWidth) {
        super("q.volume", largeWidth ? LARGE_WIDTH : SMALL_WIDTH, Gravity.RIGHT, ViewIds.value_column, new String[]{AndroidResources.getString(StringIds.volume_short)});
    }

    public static TableColumn<? extends BaseRow> createColumn() {
        // The factory always uses the large width.
        return TableColumn.withComparator(new VolumeColumn(true), ValueComparator.doubleComparator);
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.volume);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{
                MarketField.VOLUME,
        };
    }

    @Override
    public String extractText(ColumnDataSource ds) {
        return ((Record) ds).getVolume();
    }

    @Override
    public ColumnHolder createHolder(View view) {
        final int layoutId = getCellViewId();
        // A cell view id of 0 or less is replaced by ViewIds.volume.
        return new RecordCellHolder(view, layoutId <= 0 ? ViewIds.volume : layoutId, getColumnWidth()) {

            @Override
            public String getRawValue(ColumnDataSource ds) {
                // The text comes from extractText and is tagged on the row view as
                // "VOLUME_COLUMN".
                String s = VolumeColumn.this.extractText(ds);
                BaseUIUtil.setDescriptionPair(view, s, "VOLUME_COLUMN");
                return s;
            }
        };
    }
}
