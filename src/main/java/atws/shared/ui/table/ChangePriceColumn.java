/*
 * Provides the price-change column under the key "q.ch", sorted with the double comparator and
 * tied to the CHANGE field. It also implements ColumnOptions and reports priority 2. The
 * constructor flag chooses between the two resource colours, and createColumn passes true. The
 * holder reads Record.getChange for both the displayed text and a pips decoration. It tags the
 * description pair "CHANGE_PRICE_COLUMN", and a layout id of zero or below falls back to
 * ViewIds.defaultPriceLayout.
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

public class ChangePriceColumn extends AbstractRecordColumn implements ColumnBase.ColumnOptions {

    public static final int positiveColor = AndroidResources.getInteger(ColumnIds.changePositiveColor);
    public static final int negativeColor = AndroidResources.getInteger(ColumnIds.changeNegativeColor);

    public final Integer[] fieldIds = {MarketField.CHANGE};

    public ChangePriceColumn(boolean positive) {
        super("q.ch", positive ? positiveColor : negativeColor, Gravity.RIGHT, ViewIds.priceLayout, AndroidResources.getString(StringIds.changeShort));
    }

    public static ColumnBase<? extends BaseRow> createColumn() {
        return ColumnBase.withComparator(new ChangePriceColumn(true), ValueComparator.doubleComparator);
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.changeTitle);
    }

    @Override
    public Integer[] getFieldIds() {
        return fieldIds;
    }

    @Override
    public String extractText(ColumnDataSource record) {
        return ((Record) record).getChange();
    }

    @Override
    public CellHolderInterface createHolder(View view) {
        int resource = getLayoutId();
        // The same fallback as the percent column, using the price layout instead.
        if (resource <= 0) {
            resource = ViewIds.defaultPriceLayout;
        }

        return new RecordTextColumnBase(view, resource, getColumnWidth()) {
            @Override
            public void bindValue(BaseRow item, int position) {
                // Pips use the raw change value, and the displayed text also comes from
                // getChange.
                String text = getChangeText(item);
                // Pips are set before super.bindValue runs, the reverse of the order used in
                // AvgPriceColumn's holder.
                ColumnDecorations.setPips(ColoredTextViewHolder.asRecordWrapper(item), getTextView(), text);
                super.bindValue(item, position);
            }

            @Override
            public String getRawValue(ColumnDataSource record) {
                String value = super.getRawValue(record);
                BaseUIUtil.setDescriptionPair(view, value, "CHANGE_PRICE_COLUMN");
                return value;
            }

            @Override
            public String getRecordValue(Record record) {
                // Unlike the other columns, this reads the record directly rather than going
                // through the outer extractText, though both call getChange.
                return record.getChange();
            }

            // A missing record fails the instanceof test, so rows without a Record yield "" and no
            // pips text.
            public final String getChangeText(BaseRow item) {
                ColumnDataSource record = AbstractRecordColumn.getRecord(item);
                return record instanceof Record ? ((Record) record).getChange() : "";
            }
        };
    }

    @Override
    public int getPriority() {
        return 2;
    }
}
