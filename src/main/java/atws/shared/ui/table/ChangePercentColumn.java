/*
 * Provides the change-percent column under the key "q.ch.pct", sorted with the double comparator
 * and tied to the CHANGE_PERCENT field. The two colours are read from resources once, when the
 * class loads. The constructor flag chooses which colour becomes its second super argument, and
 * createColumn passes true. The holder is a RecordTextColumnBase whose getRecordValue calls
 * extractText. Its getRawValue also sets the description pair tagged "CHANGE_PERCENT_COLUMN".
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import atws.shared.util.BaseUIUtil;
import app.columnids.MarketField;
import control.ColumnDataSource;
import control.Record;
import app.ids.ColumnIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.model.BaseRow;
import app.resources.AndroidResources;
import app.sorting.ValueComparator;

public class ChangePercentColumn extends AbstractRecordColumn {

    public static final int positiveColor = AndroidResources.getInteger(ColumnIds.pctPositiveColor);
    public static final int negativeColor = AndroidResources.getInteger(ColumnIds.pctNegativeColor);

    /**
     * An instance field, so each column has its own array, unlike BidSizeColumn's shared static
     * one.
     */
    public final Integer[] fieldIds = {MarketField.CHANGE_PERCENT};

    public ChangePercentColumn(boolean positive) {
        super("q.ch.pct", positive ? positiveColor : negativeColor, Gravity.RIGHT, ViewIds.percentLayout, AndroidResources.getString(StringIds.changePctShort));
    }

    public static ColumnBase<? extends BaseRow> createColumn() {
        return ColumnBase.withComparator(new ChangePercentColumn(true), ValueComparator.doubleComparator);
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.changePctTitle);
    }

    @Override
    public Integer[] getFieldIds() {
        return fieldIds;
    }

    @Override
    public String extractText(ColumnDataSource record) {
        return ((Record) record).getChangePercent();
    }

    @Override
    public CellHolderInterface createHolder(View view) {
        int resource = getLayoutId();
        // A layout id of zero or below is replaced by ViewIds.defaultPercentLayout before the
        // holder is built.
        if (resource <= 0) {
            resource = ViewIds.defaultPercentLayout;
        }

        return new RecordTextColumnBase(view, resource, getColumnWidth()) {
            @Override
            public String getRawValue(ColumnDataSource record) {
                String value = super.getRawValue(record);
                BaseUIUtil.setDescriptionPair(view, value, "CHANGE_PERCENT_COLUMN");
                return value;
            }

            @Override
            public String getRecordValue(Record record) {
                return ChangePercentColumn.this.extractText(record);
            }
        };
    }
}
