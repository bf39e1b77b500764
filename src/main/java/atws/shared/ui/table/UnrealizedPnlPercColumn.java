/*
 * Defines the unrealized P&L percent column. It subscribes to one field, reads the percentage
 * string from the Record, and shows it through a RecordTextColumn whose getRecordValue uses the
 * same getter as extractText. It is sorted numerically.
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

public class UnrealizedPnlPercColumn extends AbstractRecordColumn {

    /**
     * Both constants are width resources, a full and a small one, passed to the constructor as the
     * column width.
     */
    public final static int POSITIVE_COLOR = AndroidResources.getInteger(ColumnIds.unrealized_pnl_pct_width);
    public final static int NEGATIVE_COLOR = AndroidResources.getInteger(ColumnIds.unrealized_pnl_pct_width_small);

    public UnrealizedPnlPercColumn(boolean positive) {
        // true picks the full width and false the small width.
        super("q.urlzd.pnl.perc", positive ? POSITIVE_COLOR : NEGATIVE_COLOR, Gravity.RIGHT, ViewIds.percent_column, new String[]{AndroidResources.getString(StringIds.unrealized_pnl_pct_short)});
    }

    public static TableColumn<? extends BaseRow> createColumn() {
        // createColumn always builds the full-width variant.
        return TableColumn.withComparator(new UnrealizedPnlPercColumn(true), ValueComparator.doubleComparator);
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.unrealized_pnl_pct);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.UNREALIZED_PNL_PERCENT};
    }

    @Override
    public String extractText(ColumnDataSource ds) {
        return ((Record) ds).getUnrealizedPnlPercent();
    }

    @Override
    public ColumnHolder createHolder(View view) {
        final int layoutId = getCellViewId();
        // A cell view id of 0 or less falls back to ViewIds.unrealized_pnl_pct.
        return new RecordTextColumn(view, layoutId <= 0 ? ViewIds.unrealized_pnl_pct : layoutId, getColumnWidth()) {
            @Override
            public String getRawValue(ColumnDataSource ds) {
                String s = super.getRawValue(ds);
                // The description pair is set on the unrealized_pnl_pct view found in the row,
                // even when the holder was built with another cell view id.
                BaseUIUtil.setDescriptionPair(view.findViewById(ViewIds.unrealized_pnl_pct), s, "UNREALIZED_PNL_PERC_COLUMN");
                return s;
            }

            @Override
            public String getRecordValue(Record record) {
                return UnrealizedPnlPercColumn.this.extractText(record);
            }
        };
    }

}
