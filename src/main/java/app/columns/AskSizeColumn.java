/*
 * Builds the ask-size table column in two variants, one for the portfolio table and one for the
 * position table, each made by a static factory that wraps a new instance in TableColumn. Holders
 * from createPortfolioHolder format a Position through the inherited getDisplayText and attach a
 * description pair to the cell view. getFieldIds and getRecordValue serve rows that carry a
 * Record.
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

public class AskSizeColumn extends PortfolioColumn {

    /**
     * Both ids are read from resources once, when the class initialises; the portfolio factory
     * uses the first and the position factory the second.
     */
    public static final int portfolioColumnId = AndroidResources.getInteger(ColumnIds.portfolioAskSize);
    public static final int positionColumnId = AndroidResources.getInteger(ColumnIds.positionAskSize);

    public AskSizeColumn(String code, int id) {
        // The header array holds one string, and cells use the shared valueCell view id.
        super(code, id, ViewIds.valueCell, new String[]{AndroidResources.getString(StringIds.askSizeHeader)});
    }

    public static TableColumn<? extends BaseRow> createPortfolioColumn() {
        // The p. prefix marks the portfolio variant; the position factory below builds the same
        // column with a pp. prefix.
        return TableColumn.forPortfolio(new AskSizeColumn("p.ask.sz", portfolioColumnId));
    }

    public static TableColumn<? extends BaseRow> createPositionColumn() {
        return TableColumn.forPosition(new AskSizeColumn("pp.ask.sz", positionColumnId));
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.askSizeTitle);
    }

    @Override
    public PortfolioCellHolder createPortfolioHolder(View v) {
        return new PortfolioCellHolder(v, getCellViewId(), getColumnWidth()) {
            @Override
            public String formatCell(Position pos) {
                // Text comes from the enclosing column, so the holder adds no formatting of its
                // own; the same string is returned and attached to the view under the
                // ASK_SIZE_COLUMN tag.
                String txt = AskSizeColumn.this.getDisplayText(pos);
                BaseUIUtil.setDescriptionPair(v, txt, "ASK_SIZE_COLUMN");
                return txt;
            }
        };
    }

    @Override
    public String getPortfolioValue(Position pos) {
        return pos.getSource();
    }

    @Override
    public Integer[] getFieldIds() {
        // One market field is declared, and getRecordValue reads the matching ask size from a
        // Record.
        return new Integer[]{MarketField.ASK_SIZE};
    }

    @Override
    public String getRecordValue(Record r) {
        return r.getAskSize();
    }
}
