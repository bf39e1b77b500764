package app.jaltavio;

import android.view.View;
import android.widget.TextView;

import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.ExtraWidthListener;
import atws.shared.ui.table.FixedColumnTextView;
import atws.shared.ui.table.FixedLayoutHolder;
import atws.shared.ui.table.TableAdapterListener;
import atws.shared.ui.table.TableColumn;

import app.ids.ViewIds;
import app.model.BaseRow;

import orders.OrderRecord;

import utils.NumberUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseTextColumn extends TableColumn implements TableAdapterListener {

    /** The order text columns built so far, by column id; a later column of the same id replaces the earlier. */
    public static final Map<String, BaseTextColumn> s_columns = new HashMap<>();

    public static void register(BaseTextColumn column) {
        // A second column with the same id overwrites the first in the shared static map.
        s_columns.put(column.getColumnId(), column);
    }

    public BaseTextColumn(String displayName, int labelLayout, int minWidth, String singleLinePatternText) {
        super(displayName, labelLayout, minWidth, ViewIds.columnText, new String[]{singleLinePatternText});
        // Registration happens in the base constructor, so every subclass instance is registered
        // as soon as it is built.
        register(this);
    }

    public Double toDouble(BaseRow row) {
        LiveOrderRow liveOrderRow = (LiveOrderRow) row;
        if (liveOrderRow.getOrderRecord() == null)
            return null;
        // The displayed text, not a raw number, is parsed, so the result is whatever
        // NumberUtils.parseAmount makes of the formatted string.
        return NumberUtils.parseAmount(formatValue(liveOrderRow));
    }

    public Object getValue(LiveOrderRow row) {
        return row.getOrderRecord() != null ? formatValue(row) : null;
    }

    public abstract String formatValue(LiveOrderRow row);

    @Override
    public ColumnHolder createHolder(View layout) {
        return new TextColumnHolder(layout, getLayoutId(), getColumnWidth());
    }

    @Override
    public Object getValue(BaseRow row) {
        // Rows that are not LiveOrderRow yield null instead of failing a cast.
        if (row instanceof LiveOrderRow)
            return getValue((LiveOrderRow) row);
        return null;
    }

    public class TextColumnHolder extends FixedLayoutHolder implements ExtraWidthListener {
        public TextColumnHolder(View layout, int fontExpandedLayoutID, int minWidth) {
            super(layout, fontExpandedLayoutID, minWidth);
        }

        @Override
        public void setExtraWidth(int minWidth) {
            // Extra width is applied only when the cell's view is a FixedColumnTextView; any other
            // text view ignores it.
            TextView puzzleTextView = getTextView();
            if (puzzleTextView instanceof FixedColumnTextView) {
                ((FixedColumnTextView) puzzleTextView).extraWidth(minWidth);
            }
        }

        @Override
        public void bindRow(BaseRow row) {
            super.bindRow(row);
            // Gravity is set after the base binding on every bind, so a recycled view takes this
            // column's alignment.
            getTextView().setGravity(BaseTextColumn.this.getGravity());
        }

        @Override
        public String getCellText(BaseRow row) {
            // Stays null for rows of other types and for rows with no order record, so such cells
            // get null text.
            String text = null;
            if (row instanceof LiveOrderRow) {
                LiveOrderRow liveOrderRow = (LiveOrderRow) row;
                OrderRecord orderRecord = liveOrderRow.getOrderRecord();
                if (orderRecord != null)
                    text = formatValue(liveOrderRow);
            }
            return text;
        }
    }
}
