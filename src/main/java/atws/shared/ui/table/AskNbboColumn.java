/*
 * Defines the ask NBBO column, which shows the ask NBBO text of a Record and asks for both the ask
 * NBBO and its exchange fields. Cells are LinkedTextColumn holders whose text comes from
 * extractText and is also set as the view's description. The column reports itself as not sortable
 * and is built with a null comparator.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import control.ColumnDataSource;
import control.Record;

import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.columnids.MarketField;
import app.model.BaseRow;
import app.resources.AndroidResources;

public class AskNbboColumn extends AbstractRecordColumn {
    public AskNbboColumn(int gravity) {
        // The int argument is passed as the cell width; createColumn supplies defaultWidth.
        super("q.ask.nbbo.ec", gravity, 5, ViewIds.askColumn, new String[]{AndroidResources.getString(StringIds.askNbboHeader)});
    }

    public static ColumnBase<? extends BaseRow> createColumn() {
        return ColumnBase.withComparator(new AskNbboColumn(defaultWidth), null);
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.askNbboTitle);
    }

    @Override
    public Integer[] getFieldIds() {
        // Both fields are listed so updates to either the price or its exchange reach this column.
        return new Integer[]{MarketField.ASK_NBBO, MarketField.ASK_NBBO_EXCHANGE};
    }

    @Override
    public String extractText(ColumnDataSource r) {
        return ((Record)r).getAskNbbo();
    }

    @Override
    public int getIconResId() {
        return LayoutIds2.askNbboIcon;
    }

    @Override
    public CellHolderInterface createHolder(View view) {
        return new LinkedTextColumn(view, getCellViewId(), getColumnWidth()) {
            @Override
            public String getRawValue(ColumnDataSource r) {
                // super.getRawValue produces the text, which in this holder comes from computeText
                // below, and the result is also stored as the view's description.
                String text = super.getRawValue(r);
                BaseUIUtil.setDescriptionPair(view, text, "ASK_NBBO_COLUMN");
                return text;
            }

            @Override
            public String computeText(ColumnDataSource r) {
                return extractText(r);
            }
        };
    }

    @Override
    public boolean isSortable() {
        return false;
    }
}
