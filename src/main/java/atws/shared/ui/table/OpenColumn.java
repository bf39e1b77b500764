package atws.shared.ui.table;

import android.view.View;

import app.ids.StringIds;
import app.ids.ViewIds;
import app.model.BaseRow;
import app.resources.AndroidResources;
import app.sorting.ValueComparator;
import app.columnids.MarketField;

import atws.shared.util.BaseUIUtil;

import control.ColumnDataSource;
import control.Record;

/**
 * Column showing the record's open value, with pip formatting applied on each bind.
 */
public class OpenColumn extends AbstractRecordColumn {

    public OpenColumn(int width) {
        super("q.open", width, 5, ViewIds.default_cell, AndroidResources.getString(StringIds.open));
    }

    public static ColumnBase<? extends BaseRow> createColumn() {
        ColumnBase<? extends BaseRow> column = new OpenColumn(defaultWidth);
        // The double comparator also makes getValue parse the text as an amount, so sorting is
        // numeric and not lexical.
        return ColumnBase.withComparator(column, ValueComparator.doubleComparator);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.OPEN};
    }

    @Override
    public String extractText(final ColumnDataSource rec) {
        return ((Record) rec).getOpen();
    }

    @Override
    public ColumnHolder createHolder(View layout) {
        final int columnId = getCellViewId();
        BaseUIUtil.setDescriptionOrRes(layout, columnId, "OPEN_COLUMN");
        return new RecordCellHolder(layout, columnId, getColumnWidth()) {
            @Override
            public void bindValue(BaseRow row, int quoteFlagState) {
                super.bindValue(row, quoteFlagState);
                // Pips are applied after the base binding so they decorate the text that was just
                // set, using the row's precision when the row provides it.
                ColumnDecorations.setPips(ColoredTextViewHolder.asRecordWrapper(row), getTextView(), getCellText(row));
            }

            @Override
            public String getRawValue(final ColumnDataSource rec) {
                return OpenColumn.this.extractText(rec);
            }
        };
    }
}
