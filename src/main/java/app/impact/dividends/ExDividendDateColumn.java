/*
 * Builds the table column headed with the ex-dividend date title. Its plain-text cells show each
 * dividend row's record date, taken from getRecordDate, through a TableCellHolder.
 */
package app.impact.dividends;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.TableCellHolder;
import atws.shared.ui.table.TableColumn;

import app.model.BaseRow;

import app.resources.AndroidResources;

/**
 * Ex-dividend date column
 */
public final class ExDividendDateColumn extends TableColumn<DividendItem> {

    public ExDividendDateColumn() {
        // Binds to R.id.COLUMN_1 and uses the same cell and header layouts as the amount column.
        super("idh.edd", 33, Gravity.START, R.id.COLUMN_1, new String[]{AndroidResources.getString(R.string.EX_DIVIDEND_DATE)});
        setCellLayout(R.layout.impact_dividend_cell);
        setHeaderLayout(R.layout.impact_dividend_table_header_cell);
    }

    @Override
    public void setupTextView(TextView column) {
        if (column != null) {
            column.setText(getTitle());
            column.setGravity(getGravity());
        }
    }

    @Override
    public ColumnHolder<? extends BaseRow<?, ?>, ?> createHolder(View cellView) {
        // Unlike the amount column's holder, this one gets no fixed width.
        return new ExDividendDateHolder(cellView);
    }

    public static final class ExDividendDateHolder extends TableCellHolder {

        public ExDividendDateHolder(View valueView) {
            super(valueView, R.id.TEXT);
        }

        @Override
        public String getCellText(BaseRow row) {
            // Rows that are not DividendItem instances give null.
            return (row instanceof DividendItem) ? ((DividendItem) row).getRecordDate() : null;
        }
    }

}
