/*
 * Defines the column that shows calendar days to the last trading date for a Record, sorted as
 * doubles. Its cell holder sets the text through the normal binding, stores it as the view's
 * description, and then pushes the row's pip count to the text view. The column width comes from
 * an integer resource read once when the class loads.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import control.ColumnDataSource;
import control.Record;

import app.ids.ColumnIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.columnids.MarketField;
import app.model.BaseRow;
import app.resources.AndroidResources;
import app.sorting.ValueComparator;

public class DaysToLtdColumn extends AbstractRecordColumn {
    public final static int width = AndroidResources.getInteger(ColumnIds.daysToLtdWidth);

    public DaysToLtdColumn(int width) {
        // Reuses the ask column's view id and weight 5 with its own field id "q.cldr.days" and
        // header string.
        super("q.cldr.days", width, 5, ViewIds.askColumn, new String[]{AndroidResources.getString(StringIds.daysToLtdHeader)});
    }

    public static ColumnBase<? extends BaseRow> createColumn() {
        return ColumnBase.withComparator(new DaysToLtdColumn(width), ValueComparator.doubleComparator);
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.daysToLtdTitle);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.CAL_DAYS_TO_LTD};
    }

    @Override
    public String extractText(ColumnDataSource r) {
        // The cast fails for sources that are not Records.
        return ((Record)r).calDaysToLTD();
    }

    @Override
    public CellHolderInterface createHolder(View view) {
        return new RecordCellHolder(view, getCellViewId(), getColumnWidth()) {
            @Override
            public void bindRow(BaseRow row) {
                super.bindRow(row);
                // Unlike the bid and ask columns, pips are set after super.bindRow, so they are
                // computed from the text the binding has just placed.
                ColumnDecorations.setPips(ColoredTextViewHolder.asRecordWrapper(row), getTextView(), getCellText(row));
            }

            @Override
            public String getRawValue(ColumnDataSource r) {
                String text = extractText(r);
                // The description is set every time a raw value is computed, so it follows the
                // current text.
                BaseUIUtil.setDescriptionPair(view, text, "QUOTES_CALENDAR_DAYS_TO_LTD_COLUMN");
                return text;
            }
        };
    }
}
