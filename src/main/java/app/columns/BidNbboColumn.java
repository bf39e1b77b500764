/*
 * Builds the bid NBBO column for the portfolio and position tables, each made by a static factory.
 * Unlike most columns here, its holder is the PortfolioColumn class from the shared table package.
 * That holder overrides computeText to return the outer column's display text, and extends the
 * inherited formatCell so that the result is also set as the view's description. Two market fields
 * are declared for Record-backed rows.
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

public class BidNbboColumn extends PortfolioColumn {

    /**
     * Each constant is read from resources once and used by one of the two factories.
     */
    public static final int portfolioColumnId = AndroidResources.getInteger(ColumnIds.portfolioBidNbbo);
    public static final int positionColumnId = AndroidResources.getInteger(ColumnIds.positionBidNbbo);

    public BidNbboColumn(String code, int id) {
        super(code, id, ViewIds.valueCell, new String[]{AndroidResources.getString(StringIds.bidNbboHeader)});
    }

    public static TableColumn<? extends BaseRow> createPortfolioColumn() {
        // The portfolio code ends in .ec like the position code; the two differ only in the p. and
        // pp. prefix.
        return TableColumn.forPortfolio(new BidNbboColumn("p.bid.nbbo.ec", portfolioColumnId));
    }

    public static TableColumn<? extends BaseRow> createPositionColumn() {
        return TableColumn.forPosition(new BidNbboColumn("pp.bid.nbbo.ec", positionColumnId));
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.bidNbboTitle);
    }

    @Override
    public PortfolioCellHolder createPortfolioHolder(View v) {
        // The holder type is written fully qualified because the simple name PortfolioColumn
        // already means this class's superclass in this package.
        return new atws.shared.ui.table.PortfolioColumn(v, getCellViewId(), getColumnWidth()) {
            @Override
            public String formatCell(Position pos) {
                // Text comes from the superclass's formatCell rather than directly from
                // getDisplayText; the result is then set as the description under BID_NBBO_COLUMN.
                String txt = super.formatCell(pos);
                BaseUIUtil.setDescriptionPair(v, txt, "BID_NBBO_COLUMN");
                return txt;
            }

            @Override
            public String computeText(Position row) {
                // Routes the holder's text through the outer column, so the displayed value
                // follows BidNbboColumn's own value methods.
                return BidNbboColumn.this.getDisplayText(row);
            }
        };
    }

    @Override
    public String getPortfolioValue(Position pos) {
        return pos.getInstrumentType();
    }

    @Override
    public Integer[] getFieldIds() {
        // Both the NBBO price and its exchange field are declared; the trailing comma is legal
        // Java and adds no third element.
        return new Integer[]{MarketField.BID_NBBO, MarketField.BID_NBBO_EXCHANGE,};
    }

    @Override
    public String getRecordValue(Record r) {
        return r.getBidNbbo();
    }
}
