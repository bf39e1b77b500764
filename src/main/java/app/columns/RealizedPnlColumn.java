/*
 * Defines the realized P&L column, using a short title for the header and the full name for
 * getName. Record rows show Record.getRealizedPnl and position rows show the position's portfolio
 * text. Before choosing a colour, the cell holder consults compareRows. Any result other than
 * Integer.MAX_VALUE is used directly, both as the value state and as the computed colour. Only the
 * MAX_VALUE case falls back to the sign-based state or the inherited colour.
 */
package app.columns;

import android.view.View;

import atws.shared.ui.table.ColumnBase;
import atws.shared.util.BaseUIUtil;

import app.columnids.MarketField;
import control.Record;
import app.ids.ColumnIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.model.BaseRow;
import portfolio.Position;
import app.resources.AndroidResources;

public class RealizedPnlColumn extends PortfolioColumn {
    public static final int REALIZED_PNL_RES= AndroidResources.getInteger(ColumnIds.REALIZED_PNL_COLUMN);
    public static final int REALIZED_PNL_PP_RES = AndroidResources.getInteger(ColumnIds.REALIZED_PNL_COLUMN_PP);

    public RealizedPnlColumn(String id, int priority) {
        super(id, priority, ViewIds.VALUE_TEXT, new String[]{AndroidResources.getString(StringIds.REALIZED_PNL)});
    }

    public static ColumnBase<? extends BaseRow> createRealizedPnlColumn() {
        return ColumnBase.forPortfolio(new RealizedPnlColumn("p.rlz.pnl", REALIZED_PNL_RES));
    }

    public static ColumnBase<? extends BaseRow> createRealizedPnlPriorColumn() {
        return ColumnBase.forPosition(new RealizedPnlColumn("pp.rlz.pnl", REALIZED_PNL_PP_RES));
    }

    @Override
    public String getTitle() {
        // The short title goes in the column header; getName below returns the full name.
        return AndroidResources.getString(StringIds.REALIZED_PNL_SHORT);
    }

    @Override
    public String getName() {
        return AndroidResources.getString(StringIds.REALIZED_PNL);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.REALIZED_PNL};
    }

    @Override
    public String getRecordValue(Record record) {
        return record.getRealizedPnl();
    }

    @Override
    public String getPortfolioValue(Position p) {
        return p.getPortfolio();
    }

    @Override
    public PortfolioCellHolder createPortfolioHolder(View row) {
        return new PortfolioCellHolder(row, getCellViewId(), getColumnWidth()) {
            @Override
            public int getValueState(BaseRow data) {
                // Integer.MAX_VALUE means no comparison result. For example, a result of 3 is
                // returned as is, while MAX_VALUE sends the cell text through getSignColor with
                // the default colour.
                int state = compareRows(data);
                return state != Integer.MAX_VALUE ? state : BaseUIUtil.getSignColor(getCellText(data), getDefaultColor(data));
            }

            @Override
            public String formatCell(Position p) {
                String cellValue = RealizedPnlColumn.this.getDisplayText(p);
                BaseUIUtil.setDescriptionPair(row, cellValue, "REALIZED_PNL_COLUMN");
                return cellValue;
            }

            @Override
            public int computeColor(BaseRow data, int vs) {
                int state = compareRows(data);
                // This uses the same marker check as getValueState, but the fallback here is the
                // inherited colour computation for the given value state.
                return state != Integer.MAX_VALUE ? state : super.computeColor(data, vs);
            }
        };
    }

}
