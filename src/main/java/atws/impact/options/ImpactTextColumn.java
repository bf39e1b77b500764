package atws.impact.options;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.model.BaseRow;
import app.resources.AndroidResources;

import atws.app.R;
import atws.shared.ui.table.AbstractRecordColumn;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.RecordTextColumnBase;

import control.ColumnDataSource;
import control.Record;

/**
 * An option chain column of two lines: the extracted text on the first line and primaryText on the
 * second, each in its own colour (null keeps the default text colour).
 */
public abstract class ImpactTextColumn extends AbstractRecordColumn {

    public ImpactTextColumn(String name, int order, int titleResId) {
        super(name, order, Gravity.CENTER, R.id.COLUMN_1, AndroidResources.getString(titleResId));
        setCellLayout(R.layout.impact_column_cell_double);
        setHeaderLayout(R.layout.impact_table_header_cell);
    }

    /** The text of the second line. */
    public abstract String primaryText(ColumnDataSource rec);

    /** The colour of the first line. */
    public abstract Integer primaryColor(ColumnDataSource rec, Context context);

    /** The colour of the second line. */
    public abstract Integer secondaryColor(ColumnDataSource rec, Context context);

    @Override
    public ColumnHolder createHolder(View rowView) {
        return new ImpactTextCellHolder(rowView, this, getColumnWidth());
    }

    public static class ImpactTextCellHolder extends RecordTextColumnBase {
        private final ImpactTextColumn m_column;
        private final TextView m_secondLine;
        private final ColorStateList m_secondLineColors;

        public ImpactTextCellHolder(View v, ImpactTextColumn column, int width) {
            super(v, R.id.text1, width);
            m_column = column;
            m_secondLine = v.findViewById(R.id.text2);
            m_secondLineColors = m_secondLine.getTextColors();
        }

        @Override
        public String getRecordValue(Record record) {
            return record != null ? m_column.extractText(record) : "";
        }

        @Override
        public void bind(int rowPosition, BaseRow row) {
            super.bind(rowPosition, row);
            ColumnDataSource rec = AbstractRecordColumn.getRecord(row);
            Context context = m_secondLine.getContext();
            Integer firstColor = rec != null ? m_column.primaryColor(rec, context) : null;
            if (firstColor != null) {
                getTextView().setTextColor(firstColor);
            }
            m_secondLine.setText(rec != null ? m_column.primaryText(rec) : "");
            Integer secondColor = rec != null ? m_column.secondaryColor(rec, context) : null;
            // A recycled cell gets the default colour back when the row has none of its own.
            if (secondColor != null) {
                m_secondLine.setTextColor(secondColor);
            } else {
                m_secondLine.setTextColor(m_secondLineColors);
            }
        }
    }
}
