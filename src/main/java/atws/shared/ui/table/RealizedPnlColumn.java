/*
 * Defines the realized profit-and-loss column for Record rows, sorted as doubles. The cell holder
 * is a RecordValueColumn whose record text comes from extractText, and the raw value it produces
 * is also stored as the view's description. The column width is one of two integer resources
 * chosen by the constructor flag.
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

public class RealizedPnlColumn extends AbstractRecordColumn {

    /**
     * Both values are read from width resources once when the class loads, despite their names.
     */
    public final static int profitTitleRes = AndroidResources.getInteger(ColumnIds.realizedPnlWideWidth);
    public final static int lossTitleRes = AndroidResources.getInteger(ColumnIds.realizedPnlNarrowWidth);

    public RealizedPnlColumn(boolean isProfit) {
        // isProfit picks the wide width when true and the narrow one when false; createColumn
        // always passes true.
        super("q.rlz.pnl", isProfit ? profitTitleRes : lossTitleRes, 5, ViewIds.pnlColumn, new String[]{AndroidResources.getString(StringIds.realizedPnlHeader)});
    }

    public static ColumnBase<? extends BaseRow> createColumn() {
        return ColumnBase.withComparator(new RealizedPnlColumn(true), ValueComparator.doubleComparator);
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.realizedPnlTitle);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.REALIZED_PNL};
    }

    @Override
    public String extractText(ColumnDataSource r) {
        return ((Record)r).getRealizedPnl();
    }

    @Override
    public CellHolderInterface createHolder(View view) {
        int width = getCellViewId();
        // A cell view id of zero or less means none was set, so the realized PnL cell layout is
        // used.
        if (width <= 0) {
            width = ViewIds.realizedPnlCell;
        }
        return new RecordValueColumn(view, width, getColumnWidth()) {
            @Override
            public String getRawValue(ColumnDataSource r) {
                String text = super.getRawValue(r);
                BaseUIUtil.setDescriptionPair(view, text, "REALIZED_PNL_COLUMN");
                return text;
            }

            @Override
            public String getRecordText(Record r) {
                return extractText(r);
            }
        };
    }
}
