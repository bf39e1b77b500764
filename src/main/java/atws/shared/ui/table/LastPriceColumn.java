/*
 * Defines the last price column and an expanded-row variant of it, both sorted numerically. The
 * holder adds pips, a diamond mark and a tick indicator to the text view before running the base
 * binding, and falls back to the last_price view when no cell view id is set. The column
 * subscribes to both the last price and its details.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.columnids.MarketField;
import app.ids.ColumnIds;
import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.model.BaseRow;
import app.model.DisplayItem;
import app.resources.AndroidResources;
import app.sorting.ValueComparator;
import atws.shared.util.BaseUIUtil;

import control.ColumnDataSource;

public class LastPriceColumn extends AbstractRecordColumn {

    public static final int DEFAULT_WIDTH = AndroidResources.getInteger(ColumnIds.last_width);

    public LastPriceColumn(int width) {
        // Without an explicit id the column uses "q.lst".
        this("q.lst", width);
    }

    public LastPriceColumn(String id, int width) {
        super(id, width, Gravity.END, ViewIds.price_column, new String[]{AndroidResources.getString(StringIds.last)});
    }

    public static TableColumn<? extends BaseRow> createColumn() {
        return TableColumn.withComparator(new LastPriceColumn(DEFAULT_WIDTH), ValueComparator.doubleComparator);
    }

    public static TableColumn createExpandedFactory() {
        // The expanded variant differs in id, width resource, cell view id and cell layout. Its
        // comparator is set afterwards because it is not built through withComparator.
        final TableColumn<BaseRow> tableColumn = new LastPriceColumn("rp.last", AndroidResources.getInteger(ColumnIds.expanded_last_width));
        tableColumn.setCellViewId(ViewIds.expanded_last);
        tableColumn.setCellLayout(LayoutIds2.expanded_last_cell);
        tableColumn.setComparator(ValueComparator.doubleComparator);
        return tableColumn;
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.LAST_PRICE, MarketField.LAST_DETAILS};
    }

    @Override
    public String extractText(ColumnDataSource ds) {
        return ds.getLastPrice();
    }

    @Override
    public ColumnHolder createHolder(View view) {
        final int layoutId = getCellViewId();
        // A cell view id of 0 or less falls back to ViewIds.last_price.
        return new RecordCellHolder(view, layoutId <= 0 ? ViewIds.last_price : layoutId, getColumnWidth()) {

            @Override
            public String getRawValue(ColumnDataSource ds) {
                String s = LastPriceColumn.this.extractText(ds);
                BaseUIUtil.setDescriptionPair(view, s, "LAST_COLUMN");
                return s;
            }

            @Override
            public boolean hasCustomLayout() {
                return true;
            }

            @Override
            public void bind(int position, BaseRow row) {
                TextView view = getTextView();
                // Only position 4 gets the flag text, and only for unrestricted rows; a restricted
                // row there gets an empty string.
                if (position == 4) {
                    view.setText(!row.isRestricted() ? AndroidResources.getString(StringIds.last_flag_text) : "");
                }
                ColumnDecorations.setPips(ColoredTextViewHolder.asRecordWrapper(row), view, getCellText(row));
                ColumnDecorations.applyDiamond(view, position);

                if (row instanceof DisplayItem) {
                    final ColumnDataSource rc = ((DisplayItem) row).record();
                    // Rows without a record get tick 0.
                    ColumnDecorations.applyTick(view, (rc != null) ? rc.getTick() : 0);
                }
                // Decorations go on before the base binding.
                super.bind(position, row);
            }
        };
    }
}
