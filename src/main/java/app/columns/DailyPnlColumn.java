/*
 * Builds the daily P&L column for the portfolio and position tables, each made by a static factory
 * that wraps a new instance in TableColumn. The holder takes its text from the outer column and
 * sets it as the view's description. Both computeColor and getDefaultColor ask compareRows first.
 * When it gives its sentinel, computeColor falls back to the base color and getDefaultColor falls
 * back to a color from the sign of the cell text. The column also overrides getDescription to
 * return its header string.
 */
package app.columns;

import android.view.View;

import app.columnids.MarketField;
import app.ids.ColumnIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.model.BaseRow;
import app.resources.AndroidResources;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import control.Record;
import portfolio.Position;

public class DailyPnlColumn extends PortfolioColumn {

    /**
     * Each id is read from resources once, at class initialisation, and passed to the constructor
     * by one factory.
     */
    public static final int portfolioColumnId = AndroidResources.getInteger(ColumnIds.portfolioDailyPnl);
    public static final int positionColumnId = AndroidResources.getInteger(ColumnIds.positionDailyPnl);

    public DailyPnlColumn(String code, int id) {
        // The single header string given here is the same resource that getDescription returns
        // below.
        super(code, id, ViewIds.valueCell, new String[]{AndroidResources.getString(StringIds.dailyPnlHeader)});
    }

    public static TableColumn<? extends BaseRow> createPortfolioColumn() {
        // The p. and pp. prefixes separate the portfolio code from the position code.
        return TableColumn.forPortfolio(new DailyPnlColumn("p.daily.pnl", portfolioColumnId));
    }

    public static TableColumn<? extends BaseRow> createPositionColumn() {
        return TableColumn.forPosition(new DailyPnlColumn("pp.daily.pnl", positionColumnId));
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.dailyPnlTitle);
    }

    @Override
    public PortfolioCellHolder createPortfolioHolder(View v) {
        return new PortfolioCellHolder(v, getCellViewId(), getColumnWidth()) {
            @Override
            public String formatCell(Position pos) {
                // The cell text is returned unchanged after being set as the view's description
                // under DAILY_PNL_COLUMN.
                String txt = DailyPnlColumn.this.getDisplayText(pos);
                BaseUIUtil.setDescriptionPair(v, txt, "DAILY_PNL_COLUMN");
                return txt;
            }

            @Override
            public int computeColor(BaseRow row, int revision) {
                // On the Integer.MAX_VALUE sentinel the base computeColor decides; any other
                // result from compareRows is the color.
                int result = compareRows(row);
                return (result == Integer.MAX_VALUE) ? super.computeColor(row, revision) : result;
            }

            @Override
            public int getDefaultColor(BaseRow row) {
                // Example: a sentinel result sends getSignColor to pick a color from the sign of
                // the cell text, with getDefaultTextColor as its fallback; any other compareRows
                // value is returned unchanged.
                int result = compareRows(row);
                return (result == Integer.MAX_VALUE) ? BaseUIUtil.getSignColor(getCellText(row), getDefaultTextColor()) : result;
            }
        };
    }

    @Override
    public String getPortfolioValue(Position pos) {
        return pos.getDisplayName();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.DAILY_PNL};
    }

    @Override
    public String getRecordValue(Record r) {
        return r.getDailyPnl();
    }

    @Override
    public String getDescription() {
        // The description reuses the header resource, so the column's header and description text
        // match.
        return AndroidResources.getString(StringIds.dailyPnlHeader);
    }

}
