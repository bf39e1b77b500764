/*
 * Shared base for the trade table columns, where each subclass supplies extractText. Cell text
 * comes from the inner ColumnCell holder, which skips rows without a trade. Sort values come from
 * getValue through getCellText, which subclasses may override to sort on something other than the
 * shown text. ColumnCell also applies the column's gravity on each bind and passes extra width to
 * fixed-width text views.
 */
package app.trades;

import android.view.View;
import android.widget.TextView;

import app.model.BaseRow;
import atws.activity.trades.TradesTableRow;
import atws.app.R;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.ExtraWidthListener;
import atws.shared.ui.table.FixedColumnTextView;
import atws.shared.ui.table.FixedLayoutHolder;
import atws.shared.ui.table.TableAdapterListener;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

public abstract class ColumnBase extends TableColumn implements TableAdapterListener {

    /**
     * Every subclass constructor runs through here, so each column is handed to
     * TableColumn.forPortfolio as it is built.
     */
    public ColumnBase(final String fieldId, final int weight, int align, final String label) {
        super(fieldId, weight, align, R.id.COLUMN_0, new String[]{label});
        TableColumn.forPortfolio(this);
    }

    public abstract String extractText(final TradesTableRow tradesTableRow);

    @Override
    public ColumnHolder createHolder(final View cellView) {
        final int column = getCellViewId();
        BaseUIUtil.setDescriptionPair(cellView, null, getColumnId() + ".cell");
        return new ColumnCell(cellView, column, getColumnWidth());
    }

    @Override
    public Object getValue(final BaseRow row) {
        if (row instanceof TradesTableRow) {
            return getCellText((TradesTableRow) row);
        }
        return null;
    }

    public Object getCellText(final TradesTableRow row) {
        return extractText(row);
    }

    /**
     * Inner rather than static, so each cell reads its own column's gravity and extractText;
     * subclasses create it with column.super(...).
     */
    public class ColumnCell extends FixedLayoutHolder implements ExtraWidthListener {

        public ColumnCell(final View rowView, final int column, final int cellWidth) {
            super(rowView, column, cellWidth);
        }

        @Override
        public void setExtraWidth(final int extraWidth) {
            final TextView tv = getTextView();
            if (tv instanceof FixedColumnTextView) {
                ((FixedColumnTextView) tv).extraWidth(extraWidth);
            }
        }

        @Override
        public void bindRow(final BaseRow row) {
            super.bindRow(row);
            getTextView().setGravity(ColumnBase.this.getGravity());
        }


        @Override
        public String getCellText(final BaseRow row) {
            // The trade check lets extractText implementations call getTrade() without a null
            // check of their own.
            return row instanceof TradesTableRow && ((TradesTableRow) row).getTrade() != null ? extractText((TradesTableRow) row) : null;
        }
    }
}
