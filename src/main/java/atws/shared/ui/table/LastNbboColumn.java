/*
 * Defines the last NBBO column. It subscribes to the NBBO value and its details, reads the string
 * from the Record, and shows it through a LinkedTextColumn in its own cell layout. The column has
 * no comparator and reports itself as not sortable.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import app.columnids.MarketField;
import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.model.BaseRow;
import app.resources.AndroidResources;
import atws.shared.util.BaseUIUtil;

import control.ColumnDataSource;
import control.Record;

public class LastNbboColumn extends AbstractRecordColumn {

    public LastNbboColumn(int width) {
        super("q.lst.nbbo.ec", width, Gravity.RIGHT, ViewIds.text_column, new String[]{AndroidResources.getString(StringIds.last_nbbo_short)});
    }

    public static TableColumn<? extends BaseRow> createColumn() {
        // Null comparator, which matches isSortable returning false.
        return TableColumn.withComparator(new LastNbboColumn(AbstractRecordColumn.defaultWidth), null);
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.last_nbbo);
    }

    @Override
    public Integer[] getFieldIds() {
        // Two fields are subscribed: the value and its details.
        return new Integer[]{
                MarketField.LAST_NBBO,
                MarketField.LAST_NBBO_DETAILS,
        };
    }

    @Override
    public String extractText(ColumnDataSource ds) {
        return ((Record) ds).getLastNbbo();
    }

    @Override
    public int getLayoutId() {
        // Uses a dedicated cell layout instead of the default one.
        return LayoutIds2.last_nbbo_cell;
    }

    @Override
    public ColumnHolder createHolder(View view) {
        final int layoutId = getCellViewId();
        // computeText supplies the text from extractText, so holder and column share one getter.
        return new LinkedTextColumn(view, layoutId, getColumnWidth()) {

            @Override
            public String getRawValue(ColumnDataSource ds) {
                String nbbo = super.getRawValue(ds);
                // The value from super.getRawValue is tagged on the row view as
                // "LAST_NBBO_COLUMN".
                BaseUIUtil.setDescriptionPair(view, nbbo, "LAST_NBBO_COLUMN");
                return nbbo;
            }

            @Override
            public String computeText(ColumnDataSource ds) {
                return LastNbboColumn.this.extractText(ds);
            }
        };
    }

    @Override
    public boolean isSortable() {
        return false;
    }
}
