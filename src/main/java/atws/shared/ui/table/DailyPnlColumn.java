/*
 * Shows a position's daily profit-and-loss value with its label in a full-width, centred cell that
 * has an empty header. The holder built in createHolder reads the value from the Record on each
 * refresh, gives the value and the label one shared visibility, and hides both while the row is
 * selected. Text colour depends on market data availability and the cell text, and tick and flash
 * effects are turned off.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.columnids.MarketField;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.model.BaseRow;
import app.model.DisplayItem;
import utils.CommonUtils2;
import atws.shared.util.BaseUIUtil;

import control.ColumnDataSource;
import control.Control;
import control.Record;

public class DailyPnlColumn extends AbstractRecordColumn {

    public DailyPnlColumn() {
        // This constructor takes no column id; Integer.MAX_VALUE is passed as the width, with
        // centred gravity.
        super(Integer.MAX_VALUE, Gravity.CENTER_HORIZONTAL, ViewIds.daily_pnl, new String[]{""});
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{
                MarketField.DAILY_PNL,
        };
    }

    @Override
    public ColumnHolder createHolder(View view) {
        // The label is looked up once per holder and reused by getRawValue and bindRow, so the row
        // view must contain it.
        final TextView labelView = (TextView) view.findViewById(ViewIds.daily_pnl_label);
        return new RecordCellHolder(view, ViewIds.daily_pnl, getColumnWidth()) {
            @Override
            public String getRawValue(ColumnDataSource ds) {
                final Record r = (Record) ds;
                final String s2 = r.getDailyPnl();
                BaseUIUtil.setDescriptionPair(view.findViewById(ViewIds.daily_pnl), s2, "DAILY_PNL");
                // All four checks must pass for the value and label to show: the record has a
                // portfolio, the value is non-empty, it does not start with "e:", and daily P&L is
                // an allowed feature. Otherwise both are GONE.
                int visibility = r.hasPortfolio() && CommonUtils2.isNotEmpty(s2) && !s2.startsWith("e:") && Control.getInstance().getAllowedFeatures().isDailyPnlEnabled() ? View.VISIBLE : View.GONE;
                getTextView().setVisibility(visibility);
                labelView.setText(StringIds.daily_pnl_label);
                labelView.setVisibility(visibility);
                applyStyle(r);
                return s2;
            }

            @Override
            public void bindRow(BaseRow row) {
                // A selected row hides both views and skips super.bindRow, so the value is not
                // refreshed while the row stays selected.
                if (row.isSelected()) {
                    getTextView().setVisibility(View.GONE);
                    labelView.setVisibility(View.GONE);
                } else {
                    super.bindRow(row);
                }
            }

            @Override
            public boolean isHighlighted(DisplayItem item) {
                return true;
            }

            @Override
            public boolean isTickEnabled() {
                return false;
            }

            @Override
            public boolean isFlashEnabled() {
                return false;
            }

            @Override
            public int getTextColor(BaseRow row) {
                // A row without a record passes a null availability to getColorFor.
                final ColumnDataSource r = AbstractRecordColumn.getRecord(row);
                return BaseUIUtil.getColorFor(r == null ? null : r.getMarketDataAvailability(), getCellText(row), getContext());
            }
        };
    }
}
