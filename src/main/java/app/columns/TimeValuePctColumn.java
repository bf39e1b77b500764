/*
 * Defines the time value percentage column, drawn in the percent text view. It subscribes to the
 * time value percent field. Record rows show Record.getTimeValuePercent and position rows show the
 * position's ticker label. The header array uses the daily string, while getTitle returns the
 * daily P&L percentage string. The holder formats each cell from the column's display text and
 * publishes it as a description pair under the portfolio time value tag.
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

public class TimeValuePctColumn extends PortfolioColumn {
    public static final int TIME_VALUE_PCT_RES = AndroidResources.getInteger(ColumnIds.TIME_VALUE_PCT_COLUMN);
    /**
     * Both priority constants read the same resource, so the portfolio and position variants get
     * equal priority.
     */
    public static final int TIME_VALUE_PCT_PP_RES = AndroidResources.getInteger(ColumnIds.TIME_VALUE_PCT_COLUMN);

    public TimeValuePctColumn(String id, int priority) {
        super(id, priority, ViewIds.PERCENT_TEXT, new String[] { AndroidResources.getString(StringIds.DAILY) });
    }

    public static ColumnBase<? extends BaseRow> createTimeValuePctColumn() {
        return ColumnBase.forPortfolio(new TimeValuePctColumn("p.time.val.pct", TIME_VALUE_PCT_RES));
    }

    public static ColumnBase<? extends BaseRow> createTimeValuePctPriorColumn() {
        return ColumnBase.forPosition(new TimeValuePctColumn("pp.time.val.pct", TIME_VALUE_PCT_PP_RES));
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.DAILY_PNL_PERCENTAGE);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.TIME_VALUE_PCT};
    }

    @Override
    public String getRecordValue(Record record) {
        return record.getTimeValuePercent();
    }

    @Override
    public String getPortfolioValue(Position p) {
        return p.getTickerLabel();
    }

    @Override
    public PortfolioCellHolder createPortfolioHolder(View row) {
        return new PortfolioCellHolder(row, getCellViewId(), getColumnWidth()) {
            @Override
            public String formatCell(Position p) {
                String cellValue = TimeValuePctColumn.this.getDisplayText(p);
                // The tag is not derived from the class name, so anything reading this cell's
                // description must use the portfolio time value key.
                BaseUIUtil.setDescriptionPair(row, cellValue, "PORTFOLIO_TIME_VALUE_COLUMN");
                return cellValue;
            }
        };
    }
}
