/*
 * Builds the unrealized P&L percent column for the portfolio and position tables, each made by a
 * static factory that wraps a new instance in TableColumn. Cells use the percentCell view. The
 * holder gets its text from the outer column and sets it as the view's description. Its colors
 * come from compareRows, with the usual fallbacks when that gives its sentinel. Values for both
 * Position rows and Record rows pass through CommonUtils2.nullToEmpty before they are returned.
 */
package app.columns;

import android.view.View;

import app.columnids.MarketField;
import app.ids.ColumnIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.model.BaseRow;
import app.resources.AndroidResources;
import app.text.CommonUtils2;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import control.Record;
import portfolio.Position;

public class UnrealizedPnlPercentColumn extends PortfolioColumn {

    /**
     * Resolved from resources once, at class initialisation; one id feeds each factory.
     */
    public static final int portfolioColumnId = AndroidResources.getInteger(ColumnIds.portfolioUnrealizedPnlPercent);
    public static final int positionColumnId = AndroidResources.getInteger(ColumnIds.positionUnrealizedPnlPercent);

    public UnrealizedPnlPercentColumn(String code, int id) {
        // percentCell is used as the cell view, matching the change percent column, and the header
        // array holds one string.
        super(code, id, ViewIds.percentCell, new String[]{AndroidResources.getString(StringIds.unrealizedPnlPercentHeader)});
    }

    public static TableColumn<? extends BaseRow> createPortfolioColumn() {
        // p.urlzd.pnl.perc marks the portfolio variant, and the pp. form marks the position
        // variant.
        return TableColumn.forPortfolio(new UnrealizedPnlPercentColumn("p.urlzd.pnl.perc", portfolioColumnId));
    }

    public static TableColumn<? extends BaseRow> createPositionColumn() {
        return TableColumn.forPosition(new UnrealizedPnlPercentColumn("pp.urlzd.pnl.perc", positionColumnId));
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.unrealizedPnlPercentTitle);
    }

    @Override
    public PortfolioCellHolder createPortfolioHolder(View v) {
        return new PortfolioCellHolder(v, getCellViewId(), getColumnWidth()) {
            @Override
            public String formatCell(Position pos) {
                // The outer column's display text is returned after being tagged on the view under
                // UNREALIZED_PNL_COLUMN.
                String txt = UnrealizedPnlPercentColumn.this.getDisplayText(pos);
                BaseUIUtil.setDescriptionPair(v, txt, "UNREALIZED_PNL_COLUMN");
                return txt;
            }

            @Override
            public int computeColor(BaseRow row, int revision) {
                // compareRows gives Integer.MAX_VALUE when it has no color; in that case the base
                // computeColor is used.
                int result = compareRows(row);
                return (result == Integer.MAX_VALUE) ? super.computeColor(row, revision) : result;
            }

            @Override
            public int getDefaultColor(BaseRow row) {
                // On the sentinel, getSignColor chooses a color from the sign of the cell text,
                // with getDefaultTextColor as its fallback; otherwise the compareRows value is
                // used directly.
                int result = compareRows(row);
                return (result == Integer.MAX_VALUE) ? BaseUIUtil.getSignColor(getCellText(row), getDefaultTextColor()) : result;
            }
        };
    }

    @Override
    public String getPortfolioValue(Position pos) {
        // The value is passed through nullToEmpty before display.
        return CommonUtils2.nullToEmpty(pos.getCountry());
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.UNREALIZED_PNL_PERCENT};
    }

    @Override
    public String getRecordValue(Record r) {
        // The record's value goes through nullToEmpty, just as getPortfolioValue does for
        // positions.
        return CommonUtils2.nullToEmpty(r.getUnrealizedPnlPercent());
    }

}
