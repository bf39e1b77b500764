/*
 * Shows how far an option is in the money, formatted from a double, in a right-aligned,
 * numerically sorted column. The holder draws pips and then underlines the cell text in a theme
 * colour whenever the row's record gives a non-empty value, and clears the underline otherwise.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.columnids.MarketField;
import app.ids.AttrIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.model.BaseRow;
import app.resources.AndroidResources;
import app.sorting.ValueComparator;
import utils.CommonUtils2;
import atws.shared.util.BaseUIUtil;

import control.ColumnDataSource;
import control.Record;

public class InTheMoneyColumn extends AbstractRecordColumn {

    public InTheMoneyColumn(int width) {
        // The width comes from the caller; createColumn passes AbstractRecordColumn.defaultWidth.
        super("q.in.the.money", width, Gravity.RIGHT, ViewIds.text_column, new String[]{AndroidResources.getString(StringIds.in_the_money_short)});
    }

    public static TableColumn<? extends BaseRow> createColumn() {
        return TableColumn.withComparator(new InTheMoneyColumn(AbstractRecordColumn.defaultWidth), ValueComparator.doubleComparator);
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.in_the_money);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{
                MarketField.IN_THE_MONEY,
        };
    }

    @Override
    public String extractText(ColumnDataSource ds) {
        // The Record's in-the-money value is turned into text by formatDoubleOrNull.
        return BaseUIUtil.formatDoubleOrNull(((Record) ds).getInTheMoney());
    }

    @Override
    public ColumnHolder createHolder(View view) {
        final int layoutId = getCellViewId();
        // The underline colour is read once per holder from the theme of the cell's context. The
        // cell view found by layoutId must be a TextView, or the cast fails.
        final int lineColor = BaseUIUtil.getThemeColor(((TextView) view.findViewById(layoutId)).getContext(), AttrIds.in_the_money_line_color);
        return new RecordCellHolder(view, layoutId, getColumnWidth()) {
            @Override
            public String getRawValue(ColumnDataSource ds) {
                String strike = InTheMoneyColumn.this.extractText(ds);
                BaseUIUtil.setDescriptionPair(view, strike, "IN_THE_MONEY_COLUMN");
                return strike;
            }

            @Override
            public void bind(int position, BaseRow row) {
                // super.bind runs first so the cell text is in place before the pips and the
                // underline read getCellText.
                super.bind(position, row);
                ColumnDecorations.setPips(ColoredTextViewHolder.asRecordWrapper(row), getTextView(), getCellText(row));
                ColumnDataSource rc = AbstractRecordColumn.getRecord(row);
                // getRawValue runs again here, which also resets the description pair. A missing
                // record or an empty value sets colour 0.
                if (rc != null && CommonUtils2.isNotEmpty(getRawValue(rc))) {
                    setLineColor(lineColor);
                } else {
                    setLineColor(0);
                }
            }

            /** Colours the line under the cell text; 0 removes it. */
            private void setLineColor(int color) {
                TextView textView = getTextView();
                // Only an UnderlinedTextView draws the line; for any other text view the colour is
                // ignored.
                if (textView instanceof UnderlinedTextView) {
                    ((UnderlinedTextView) textView).underlineColor(color);
                }
            }
        };
    }
}
