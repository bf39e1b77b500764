/*
 * Base for text columns of the related positions table. Each cell is a TextView filled with the
 * text a subclass gives for its row, colored by getCellColor or the default color, and the column
 * sorts as strings.
 */
package atws.activity.contractdetails2;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.TableAdapterListener;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import app.model.BaseRow;

import app.sorting.ValueComparator;

public abstract class RelatedPositionsTextTable extends TableColumn<RelatedPositionsTableRow> implements TableAdapterListener {
    public RelatedPositionsTextTable(String headerText, int viewType, int refViewType, String... headers) {
        super(headerText, viewType, refViewType, R.id.COLUMN_0, headers);
        setCellLayout(R.layout.related_pos_text_cell);
        setCellViewId(R.id.TEXT);
        setComparator(ValueComparator.stringComparator);
    }

    @Override
    public ColumnHolder createHolder(View view) {
        return new TextCellHolder(view, getHeaderTitle());
    }

    public abstract String getHeaderTitle();

    public abstract CharSequence getCellText(RelatedPositionsTableRow row, Context context);

    /**
     * Null means the cell uses the default text color; subclasses override this to color a cell.
     */
    public Integer getCellColor(RelatedPositionsTableRow row, Context context) {
        return null;
    }

    public class TextCellHolder extends ColumnHolder {
        public final TextView textView;

        public TextCellHolder(View view, String headerTitle) {
            super(view);
            textView = (TextView) BaseUIUtil.findView(view, RelatedPositionsTextTable.this.getCellViewId());
            textView.setTextColor(getDefaultTextColor());
            // The header title goes to setDescriptionPair together with the cell's text view.
            BaseUIUtil.setDescriptionPair(textView, null, headerTitle);
        }

        @Override
        public void bindRow(BaseRow baseRow) {
            // Rows of any other type leave the cell untouched.
            if (baseRow instanceof RelatedPositionsTableRow) {
                RelatedPositionsTableRow row = (RelatedPositionsTableRow) baseRow;
                textView.setText(getCellText(row, textView.getContext()));
                Integer color = getCellColor(row, textView.getContext());
                // Falling back to the default on each bind keeps a color from an earlier bound row
                // from carrying over.
                textView.setTextColor(color != null ? color : getDefaultTextColor());
            }
        }
    }
}
