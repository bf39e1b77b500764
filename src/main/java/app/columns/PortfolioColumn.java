/*
 * Abstract base for the position table columns. It defaults cell gravity to END and routes
 * createHolder through createPortfolioHolder. getDisplayText chooses between the record value and
 * the portfolio value for a position. PortfolioCellHolder turns a row into that text via
 * getPortfolioRow, which yields a position only for an unselected AccountSummary. The holder also
 * provides comparison through getColorFor, a value state, and extra-width handling for
 * FixedColumnTextView cells.
 */
package app.columns;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.model.BaseRow;
import atws.shared.ui.table.ColumnBase;
import atws.shared.ui.table.CellHolderInterface;
import atws.shared.ui.table.ColoredTextViewHolder;
import atws.shared.ui.table.ExtraWidthListener;
import atws.shared.ui.table.FixedColumnTextView;
import atws.shared.ui.table.TableAdapterListener;
import atws.shared.util.BaseUIUtil;
import control.MarketDataAvailability;
import control.Record;
import portfolio.AccountSummary;
import portfolio.Position;
import rows.PortfolioRow;

public abstract class PortfolioColumn extends ColumnBase<PortfolioRow> implements TableAdapterListener {

    /**
     * Passes Gravity.END to ColumnBase's shorter constructor; the constructors below let
     * subclasses choose title gravity, or both gravities.
     */
    public PortfolioColumn(String key, int id, int cellViewId, String... title) {
        super(key, id, Gravity.END, cellViewId, title);
    }

    public PortfolioColumn(String key, int id, int titleGravity, int cellViewId, String... title) {
        super(key, id, titleGravity, Gravity.END, cellViewId, title);
    }

    public PortfolioColumn(String key, int id, int titleGravity, int gravity, int cellViewId, String... title) {
        super(key, id, titleGravity, gravity, cellViewId, title);
    }

    /**
     * Returns null for a selected row or for any row that is not an AccountSummary, and the
     * callers shown treat null as no position.
     */
    public static Position getPortfolioRow(BaseRow row) {
        return (row instanceof AccountSummary && !row.isSelected()) ? ((AccountSummary) row).getTarget() : null;
    }

    public String getDisplayText(Position p) {
        // Record-based positions read the value from their record, if there is one.
        if (p.isRecordBased()) {
            Record record = p.getRecord();
            // A record-based position without a record shows empty text instead of calling
            // getRecordValue with null.
            return record != null ? getRecordValue(record) : "";
        } else {
            return getPortfolioValue(p);
        }
    }

    public abstract String getRecordValue(Record record);

    public abstract String getPortfolioValue(Position portfolio);

    @Override
    public CellHolderInterface createHolder(View v) {
        return createPortfolioHolder(v);
    }

    public abstract PortfolioCellHolder createPortfolioHolder(View v);

    public static abstract class PortfolioCellHolder extends ColoredTextViewHolder implements ExtraWidthListener {

        /** The status mode of the cell; nothing of the code sets it yet, so it stays 0 (no sign state). */
        public int m_mode;

        public PortfolioCellHolder(View view, int id, int gravity) {
            super(view, id, gravity);
        }

        public int getMode() {
            return m_mode;
        }

        public int compareRows(BaseRow r) {
            // Compares using this row's own cell text as the value.
            return compareValues(r, getCellText(r));
        }

        public int compareValues(BaseRow r, String value) {
            // Integer.MAX_VALUE is returned when there is no position or its status code fails
            // MarketDataAvailability.isValid. Otherwise the result is BaseUIUtil.getColorFor
            // applied to the status code and value.
            int result = Integer.MAX_VALUE;
            Position p = getPortfolioRow(r);
            String position = p != null ? p.getStatusCode() : null;
            if (MarketDataAvailability.isValid(position)) {
                TextView view = getTextView();
                result = BaseUIUtil.getColorFor(position, value, view.getContext());
            }
            return result;
        }

        @Override
        public void setExtraWidth(int width) {
            TextView tv = getTextView();
            // Only FixedColumnTextView cells take the extra width; other text views leave it
            // unused.
            if (tv instanceof FixedColumnTextView) {
                ((FixedColumnTextView) tv).extraWidth(width);
            }
        }

        @Override
        public String getCellText(BaseRow row) {
            Position p = getPortfolioRow(row);
            // An empty string stands for rows without a position, so formatCell is only called
            // with a non-null position.
            return p == null ? "" : formatCell(p);
        }

        @Override
        public int getValueState(BaseRow row) {
            // Same test as getPortfolioRow; rows that fail it get the fixed state 3.
            if (row instanceof AccountSummary && !row.isSelected()) {
                return BaseUIUtil.getPortfolioStatusCode(((AccountSummary) row).getTarget(), getMode());
            }
            return 3;
        }

        public abstract String formatCell(Position p);

        /** Whether the cell's value is read from the row's record; false by default. */
        public boolean isRecordBased() {
            return false;
        }
    }

}
