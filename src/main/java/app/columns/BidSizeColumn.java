/*
 * Builds the bid-size column for the portfolio and position tables, each made by a static factory
 * that wraps a new instance in TableColumn. The cell holder asks the enclosing column for its
 * display text and attaches that text to the view as a description pair. Values for Record-backed
 * rows come from getRecordValue, for the field declared in getFieldIds.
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

public class BidSizeColumn extends PortfolioColumn {

    /**
     * Resolved from resources when the class initialises; the two factories below each use one.
     */
    public static final int portfolioColumnId = AndroidResources.getInteger(ColumnIds.portfolioBidSize);
    public static final int positionColumnId = AndroidResources.getInteger(ColumnIds.positionBidSize);

    public BidSizeColumn(String code, int id) {
        // The header array carries a single string, giving a one-line header over valueCell cells.
        super(code, id, ViewIds.valueCell, new String[]{
                AndroidResources.getString(StringIds.bidSizeHeader)
        });
    }

    public static TableColumn<? extends BaseRow> createPortfolioColumn() {
        // The p.bid.sz code marks the portfolio variant, and pp.bid.sz marks the position variant.
        return TableColumn.forPortfolio(new BidSizeColumn("p.bid.sz", portfolioColumnId));
    }

    public static TableColumn<? extends BaseRow> createPositionColumn() {
        return TableColumn.forPosition(new BidSizeColumn("pp.bid.sz", positionColumnId));
    }

    @Override
    public PortfolioCellHolder createPortfolioHolder(View v) {
        return new PortfolioCellHolder(v, getCellViewId(), getColumnWidth()) {
            @Override
            public String formatCell(Position pos) {
                // The holder does no formatting of its own: it returns the outer column's text
                // after tagging the view with it under BID_SIZE_COLUMN.
                String txt = BidSizeColumn.this.getDisplayText(pos);
                BaseUIUtil.setDescriptionPair(v, txt, "BID_SIZE_COLUMN");
                return txt;
            }
        };
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.bidSizeTitle);
    }

    @Override
    public String getPortfolioValue(Position pos) {
        return pos.getGroup();
    }

    @Override
    public Integer[] getFieldIds() {
        // BID_SIZE is the only field declared; getRecordValue returns the record's bid size for
        // it.
        return new Integer[]{MarketField.BID_SIZE};
    }

    @Override
    public String getRecordValue(Record r) {
        return r.getBidSize();
    }
}
