/*
 * Provides the right-aligned average-price column under the key "q.avg.price", sorted with the
 * double comparator and tied to the AVG_PRICE market field. The holder reads the price through
 * extractText, which casts the source to Record. On each read it also sets the view's description
 * pair tagged "AVG_PRICE_COLUMN". When a row is bound, the holder adds a pips decoration worked
 * out from the same cell text.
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

public class AvgPriceColumn extends AbstractRecordColumn {

    public AvgPriceColumn(int width) {
        super("q.avg.price", width, Gravity.RIGHT, ViewIds.cellLayout, AndroidResources.getString(StringIds.avgPriceShort));
    }

    public static ColumnBase<? extends BaseRow> createColumn() {
        return ColumnBase.withComparator(new AvgPriceColumn(AbstractRecordColumn.defaultWidth), ValueComparator.doubleComparator);
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.avgPriceTitle);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.AVG_PRICE};
    }

    @Override
    public String extractText(ColumnDataSource record) {
        return ((Record) record).getAveragePrice();
    }

    @Override
    public CellHolderInterface createHolder(View view) {
        int resource = getLayoutId();
        return new RecordCellHolder(view, resource, getColumnWidth()) {
            @Override
            public void bindValue(BaseRow item, int position) {
                // The superclass binds the text and state first, then ColumnDecorations.setPips
                // decorates the text view using the cell text that was just bound.
                super.bindValue(item, position);
                ColumnDecorations.setPips(ColoredTextViewHolder.asRecordWrapper(item), getTextView(), getCellText(item));
            }

            @Override
            public String getRawValue(ColumnDataSource record) {
                String value = AvgPriceColumn.this.extractText(record);
                BaseUIUtil.setDescriptionPair(view, value, "AVG_PRICE_COLUMN");
                return value;
            }
        };
    }
}
