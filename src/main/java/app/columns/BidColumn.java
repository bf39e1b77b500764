/*
 * Builds the bid column for the portfolio and position tables, each made by a static factory that
 * wraps a new instance in TableColumn. Its cell holder formats a Position through the column's
 * getDisplayText and tags the view with a description pair. On each bind it first puts pip
 * decorations on the text view from the row's cell text and then hands over to the base binding.
 * This class keeps the inherited title.
 */
package app.columns;

import android.view.View;
import android.widget.TextView;

import app.columnids.MarketField;
import app.ids.ColumnIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.model.BaseRow;
import app.resources.AndroidResources;
import atws.shared.ui.table.ColoredTextViewHolder;
import atws.shared.ui.table.ColumnDecorations;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import control.Record;
import portfolio.Position;

public class BidColumn extends PortfolioColumn {

    /**
     * These ids are resolved from resources once, at class initialisation; the portfolio factory
     * passes the first and the position factory the second.
     */
    public static final int portfolioColumnId = AndroidResources.getInteger(ColumnIds.portfolioBid);
    public static final int positionColumnId = AndroidResources.getInteger(ColumnIds.positionBid);

    public BidColumn(String code, int id) {
        super(code, id, ViewIds.valueCell, new String[]{AndroidResources.getString(StringIds.bidHeader)});
    }

    public static TableColumn<? extends BaseRow> createPortfolioColumn() {
        // The code differs between variants only by prefix: p.bid here and pp.bid for the position
        // table.
        return TableColumn.forPortfolio(new BidColumn("p.bid", portfolioColumnId));
    }

    public static TableColumn<? extends BaseRow> createPositionColumn() {
        return TableColumn.forPosition(new BidColumn("pp.bid", positionColumnId));
    }

    @Override
    public PortfolioCellHolder createPortfolioHolder(View v) {
        return new PortfolioCellHolder(v, getCellViewId(), getColumnWidth()) {
            @Override
            public String formatCell(Position pos) {
                // The outer column supplies the text, and the same string goes to the view as its
                // description under BID_COLUMN before being returned.
                String txt = BidColumn.this.getDisplayText(pos);
                BaseUIUtil.setDescriptionPair(v, txt, "BID_COLUMN");
                return txt;
            }

            @Override
            public void bindValue(BaseRow row, int revision) {
                // The decoration is applied first, so super.bindValue runs against a TextView that
                // already carries the pips for this row's text.
                TextView t = getTextView();
                ColumnDecorations.setPips(ColoredTextViewHolder.asRecordWrapper(row), t, getCellText(row));
                super.bindValue(row, revision);
            }
        };
    }

    @Override
    public String getPortfolioValue(Position pos) {
        return pos.getSector();
    }

    @Override
    public Integer[] getFieldIds() {
        // BID is the single field declared, and getRecordValue reads its value from a Record.
        return new Integer[]{MarketField.BID};
    }

    @Override
    public String getRecordValue(Record r) {
        return r.getBid();
    }
}
