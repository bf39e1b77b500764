/*
 * Shows a row's error message as its own column. ErrorViewHolder fills a text cell from TextRow
 * rows and hides its placeholder for any other kind of row. The text is auto-scaled to fit a width
 * derived from the display width and the 90 percent share passed in.
 */
package atws.shared.ui.table;

import android.util.DisplayMetrics;
import android.view.View;

import app.ids.ViewIds;
import app.model.BaseRow;
import app.model.TextRow;

import atws.shared.util.BaseUIUtil;

public class ErrorColumn extends ColumnBase {

    public ErrorColumn() {
        super(90, 3, ViewIds.errorColumn, new String[]{"error"});
    }

    @Override
    public ColumnHolder createHolder(View layout) {
        return new ErrorViewHolder(layout, 90);
    }

    /**
     * Returns -1 whatever sort priority was given to the constructor.
     */
    public int getSortPriority() {
        return -1;
    }

    public class ErrorViewHolder extends ColumnHolder {
        public TableCellHolder valueHolder;
        public View placeholder;
        public int width;

        public ErrorViewHolder(View layout, int wiPrc) {
            super(layout);
            DisplayMetrics dm = BaseUIUtil.getDisplayMetricsForContext(layout.getContext());
            // Takes 90 percent of the display width and then doubles it. For example, a 1080 px
            // wide display gives 1080 * 90 / 100 * 2 = 1944 px.
            width = dm.widthPixels * wiPrc / 100  * 2;

            // The cell's text is written in bindRow, so getCellText has nothing to supply.
            valueHolder = new TableCellHolder(layout, ViewIds.errorText) {
                @Override
                public String getCellText(BaseRow row) {
                    // Returns null because text is set directly in bind and not through
                    // getCellText.
                    return null;
                }
            };
            placeholder=layout.findViewById(ViewIds.errorPlaceholder);
        }

        @Override
        public void bindRow(BaseRow row) {
            if (!(row instanceof TextRow)) {
                placeholder.setVisibility(View.GONE);
                return;
            }

            TextRow textRow = (TextRow)row;

            // The text is auto-scaled to the computed width first, then set on the same view
            // again.
            BaseUIUtil.setTextAutoScaled(valueHolder.getTextView(), textRow.getText(), width);

            valueHolder.getTextView().setText(textRow.getText());
            // The placeholder is shown only for TextRow rows.
            placeholder.setVisibility(View.VISIBLE);

        }
    }
}
