package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import app.model.BaseRow;

/**
 * Holder of a cell that shows the text of the row in one TextView of the row view.
 */
public abstract class TableCellHolder extends CellHolderInterface {
    private final TextView m_textView;

    public TableCellHolder(View layout, int id) {
        super(layout);
        m_textView = layout == null ? null : (TextView) layout.findViewById(id);
    }

    public TextView getTextView() {
        return m_textView;
    }

    public float getTextSize() {
        return m_textView == null ? 0 : m_textView.getTextSize();
    }

    /** The text of the row in this cell; by default the row title. */
    public String getCellText(BaseRow row) {
        return row == null ? null : row.getTitle();
    }

    /** The text the cell shows, styled where a subclass styles it; by default the cell text. */
    public CharSequence getFormattedText(BaseRow<?, ?> row) {
        return getCellText(row);
    }

    @Override
    public void bindRow(BaseRow row) {
        if (m_textView != null) {
            m_textView.setText(getFormattedText(row));
        }
    }
}
