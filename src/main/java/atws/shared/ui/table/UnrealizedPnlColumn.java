/*
 * Shows a position's unrealized profit and loss with a label in a full-width, centred cell with an
 * empty header. Each value read decides one visibility for both views. A selected row hides both,
 * and colour depends on market data availability and the cell text, with tick and flash turned
 * off.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import app.columnids.MarketField;
import app.ids.ViewIds;
import app.model.BaseRow;
import app.model.DisplayItem;
import utils.CommonUtils2;
import atws.shared.util.BaseUIUtil;

import control.ColumnDataSource;
import control.Record;

public class UnrealizedPnlColumn extends AbstractRecordColumn {

    public UnrealizedPnlColumn() {
        // No column id; the width is Integer.MAX_VALUE, with centred gravity.
        super(Integer.MAX_VALUE, Gravity.CENTER_HORIZONTAL, ViewIds.unrealized_pnl, new String[]{""});
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{
                MarketField.UNREALIZED_PNL,
        };
    }

    @Override
    public ColumnHolder createHolder(View view) {
        // Looked up once per holder and used for visibility in getRawValue and bindRow.
        final View secondaryView = view.findViewById(ViewIds.unrealized_pnl_label);
        return new RecordCellHolder(view, ViewIds.unrealized_pnl, getColumnWidth()) {
            @Override
            public String getRawValue(ColumnDataSource ds) {
                final String r = ((Record) ds).getUnrealizedPnl();
                BaseUIUtil.setDescriptionPair(view.findViewById(ViewIds.unrealized_pnl), r, "UNRLZ_PNL");
                // The data source is touched on every read, before the visibility is worked out.
                ds.touch();
                Record rr = (Record) ds;
                // Shown only when the record has a portfolio and the value is non-empty and does
                // not start with "e:"; unlike the daily column, no feature flag is checked.
                int visibility = rr.hasPortfolio() && CommonUtils2.isNotEmpty(r) && !r.startsWith("e:") ? View.VISIBLE : View.GONE;
                getTextView().setVisibility(visibility);
                secondaryView.setVisibility(visibility);
                applyStyle(rr);
                return r;
            }

            @Override
            public void bindRow(BaseRow row) {
                // A selected row hides both views and skips super.bindRow, so getRawValue does not
                // run for it.
                if (row.isSelected()) {
                    getTextView().setVisibility(View.GONE);
                    secondaryView.setVisibility(View.GONE);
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
                // A missing record gives null availability to getColorFor.
                final ColumnDataSource r = AbstractRecordColumn.getRecord(row);
                return BaseUIUtil.getColorFor(r == null ? null : r.getMarketDataAvailability(), getCellText(row), getContext());
            }
        };
    }
}
