/*
 * Builds the change percent column for the portfolio and position tables, each made by a static
 * factory that wraps a new instance in TableColumn. Cells use the percentCell view. The holder
 * colors text in two places: computeColor and getDefaultColor both ask compareRows first. When
 * compareRows gives its sentinel, computeColor falls back to the base holder's color and
 * getDefaultColor falls back to a color chosen from the sign of the cell text.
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

public class ChangePercentColumn extends PortfolioColumn {

    /**
     * Both ids are resolved once from resources; each factory hands one to the constructor.
     */
    public static final int portfolioColumnId = AndroidResources.getInteger(ColumnIds.portfolioChangePercent);
    public static final int positionColumnId = AndroidResources.getInteger(ColumnIds.positionChangePercent);

    public ChangePercentColumn(String code, int id) {
        // percentCell is the cell view id here, and the header array holds one string.
        super(code, id, ViewIds.percentCell, new String[]{AndroidResources.getString(StringIds.changePercentHeader)});
    }

    public static TableColumn<? extends BaseRow> createPortfolioColumn() {
        // The code p.ch.pct marks the portfolio variant, and pp.ch.pct marks the position one.
        return TableColumn.forPortfolio(new ChangePercentColumn("p.ch.pct", portfolioColumnId));
    }

    public static TableColumn<? extends BaseRow> createPositionColumn() {
        return TableColumn.forPosition(new ChangePercentColumn("pp.ch.pct", positionColumnId));
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.changePercentTitle);
    }

    @Override
    public PortfolioCellHolder createPortfolioHolder(View v) {
        return new PortfolioCellHolder(v, getCellViewId(), getColumnWidth()) {
            @Override
            public String formatCell(Position pos) {
                // Text is taken from the outer column and attached to the view under
                // CHANGE_PERCENT_COLUMN before being returned.
                String txt = ChangePercentColumn.this.getDisplayText(pos);
                BaseUIUtil.setDescriptionPair(v, txt, "CHANGE_PERCENT_COLUMN");
                return txt;
            }

            @Override
            public int computeColor(BaseRow row, int revision) {
                // Integer.MAX_VALUE is the no-result sentinel from compareRows; only then does the
                // base holder's computeColor decide.
                int result = compareRows(row);
                return (result == Integer.MAX_VALUE) ? super.computeColor(row, revision) : result;
            }

            @Override
            public int getDefaultColor(BaseRow row) {
                // Example: when compareRows yields Integer.MAX_VALUE, getSignColor picks a color
                // from the sign of the cell text, with getDefaultTextColor as its fallback; any
                // other value is returned as the color.
                int result = compareRows(row);
                return (result == Integer.MAX_VALUE) ? BaseUIUtil.getSignColor(getCellText(row), getDefaultTextColor()) : result;
            }
        };
    }

    @Override
    public String getPortfolioValue(Position pos) {
        return pos.getNetChange();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.CHANGE_PERCENT};
    }

    @Override
    public String getRecordValue(Record r) {
        return r.getChangePercent();
    }

}
