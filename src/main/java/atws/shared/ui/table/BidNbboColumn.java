/*
 * Provides a right-aligned, non-sortable column showing a record's NBBO bid under the key
 * "q.bid.nbbo.ec". getFieldIds lists both the NBBO bid and its exchange field, so a change to
 * either of them concerns this cell. The holder is a RecordTextColumnBase whose getRecordValue
 * delegates to extractText. Its getRawValue passes the result to the view's description pair
 * tagged "BID_NBBO_COLUMN". getCellViewId supplies a view id of its own in place of the default.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import atws.shared.util.BaseUIUtil;
import app.columnids.MarketField;
import control.ColumnDataSource;
import control.Record;
import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.model.BaseRow;
import app.resources.AndroidResources;

/**
 * Column showing the NBBO bid.
 */
public class BidNbboColumn extends AbstractRecordColumn {

    public BidNbboColumn(int width) {
        super("q.bid.nbbo.ec", width, Gravity.RIGHT, ViewIds.cellLayout, AndroidResources.getString(StringIds.nbboBidShort));
    }

    public static ColumnBase<? extends BaseRow> createColumn() {
        // No comparator is attached, which matches isSortable returning false.
        return ColumnBase.withComparator(new BidNbboColumn(AbstractRecordColumn.defaultWidth), null);
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.nbboBidTitle);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.BID_NBBO, MarketField.BID_NBBO_EXCHANGE};
    }

    @Override
    public String extractText(ColumnDataSource record) {
        return ((Record) record).getBidNbbo();
    }

    @Override
    public int getCellViewId() {
        return LayoutIds2.bidNbboColumnId;
    }

    @Override
    public CellHolderInterface createHolder(View view) {
        int resource = getLayoutId();
        return new RecordTextColumnBase(view, resource, getColumnWidth()) {
            @Override
            public String getRawValue(ColumnDataSource record) {
                // super.getRawValue gives "" for a source that is not a Record, so the description
                // pair then gets empty text instead of a cast failure.
                String value = super.getRawValue(record);
                BaseUIUtil.setDescriptionPair(view, value, "BID_NBBO_COLUMN");
                return value;
            }

            @Override
            public String getRecordValue(Record record) {
                return BidNbboColumn.this.extractText(record);
            }
        };
    }

    @Override
    public boolean isSortable() {
        return false;
    }
}
