/*
 * Provides the right-aligned bid-size column under the key "q.bid.sz", sorted with the double
 * comparator. extractText reads the size string from the Record. The holder returns that value
 * from getRawValue and also sets the view's description pair tagged "BID_SIZE_COLUMN". The
 * field-id array is a public static shared by every instance.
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

public class BidSizeColumn extends AbstractRecordColumn {

    /**
     * getFieldIds returns this same array object, not a copy, so writing to its elements changes
     * the field list of every BidSizeColumn.
     */
    public static final Integer[] bidSizeFieldIds = {MarketField.BID_SIZE};

    public BidSizeColumn(int width) {
        super("q.bid.sz", width, Gravity.RIGHT, ViewIds.cellLayout, AndroidResources.getString(StringIds.bidSizeShort));
    }

    public static ColumnBase<? extends BaseRow> createColumn() {
        return ColumnBase.withComparator(new BidSizeColumn(AbstractRecordColumn.defaultWidth), ValueComparator.doubleComparator);
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.bidSizeTitle);
    }

    @Override
    public Integer[] getFieldIds() {
        return bidSizeFieldIds;
    }

    @Override
    public String extractText(ColumnDataSource record) {
        return ((Record) record).getBidSize();
    }

    @Override
    public CellHolderInterface createHolder(View view) {
        int resource = getLayoutId();
        return new RecordCellHolder(view, resource, getColumnWidth()) {
            @Override
            public String getRawValue(ColumnDataSource record) {
                String value = BidSizeColumn.this.extractText(record);
                BaseUIUtil.setDescriptionPair(view, value, "BID_SIZE_COLUMN");
                return value;
            }
        };
    }
}
