/*
 * Builds the change column for the portfolio and position tables, each made by a static factory
 * that wraps a new instance in TableColumn. Cells use the changeCell view. Both the computed color
 * and the default color come from compareRows when it gives a value, with different fallbacks
 * otherwise. Pip decorations come from getChangeText, a holder method that reads the row's
 * Position through PortfolioColumn.getPortfolioRow, rather than from the cell text used by the
 * other decorated columns here.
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

public class ChangePriceColumn extends PortfolioColumn {

    /**
     * Resource-backed ids read at class initialisation; the two factories each pass one to the
     * constructor.
     */
    public static final int portfolioColumnId = AndroidResources.getInteger(ColumnIds.portfolioChange);
    public static final int positionColumnId = AndroidResources.getInteger(ColumnIds.positionChange);

    public ChangePriceColumn(String code, int id) {
        // The changeCell view id sets this column apart from the valueCell siblings, and the
        // header array holds one string.
        super(code, id, ViewIds.changeCell, new String[]{AndroidResources.getString(StringIds.changeHeader)});
        TableColumn.forPortfolio(this);
    }

    public static TableColumn<? extends BaseRow> createPortfolioColumn() {
        // p.ch identifies the portfolio variant, and the position variant uses pp.ch.
        return TableColumn.forPortfolio(new ChangePriceColumn("p.ch", portfolioColumnId));
    }

    public static TableColumn<? extends BaseRow> createPositionColumn() {
        return TableColumn.forPosition(new ChangePriceColumn("pp.ch", positionColumnId));
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.changeTitle);
    }

    @Override
    public PortfolioCellHolder createPortfolioHolder(View v) {
        return new PortfolioCellHolder(v, getCellViewId(), getColumnWidth()) {
            @Override
            public int computeColor(BaseRow row, int revision) {
                // When compareRows returns the Integer.MAX_VALUE sentinel, the base computeColor
                // decides; any other result is the color.
                int result = compareRows(row);
                return (result == Integer.MAX_VALUE) ? super.computeColor(row, revision) : result;
            }

            @Override
            public void bindValue(BaseRow row, int revision) {
                // Decoration is set before super.bindValue, so the base binding runs against a
                // TextView that already has the pips.
                TextView t = getTextView();
                // The pip text comes from getChangeText, not getCellText, so it is read from the
                // Position rather than from the formatted cell.
                ColumnDecorations.setPips(ColoredTextViewHolder.asRecordWrapper(row), t, getChangeText(row));
                super.bindValue(row, revision);
            }

            @Override
            public int getDefaultColor(BaseRow row) {
                // On the sentinel, getSignColor chooses a color from the sign of the cell text,
                // falling back to getDefaultTextColor; otherwise the compareRows result is used
                // unchanged.
                int result = compareRows(row);
                return (result == Integer.MAX_VALUE) ? BaseUIUtil.getSignColor(getCellText(row), getDefaultTextColor()) : result;
            }

            @Override
            public String formatCell(Position pos) {
                // The outer column's display text is set as the view's description under
                // CHANGE_PRICE_COLUMN and returned.
                String txt = ChangePriceColumn.this.getDisplayText(pos);
                BaseUIUtil.setDescriptionPair(v, txt, "CHANGE_PRICE_COLUMN");
                return txt;
            }

            /** Text handed to the pip decoration; empty when the row has no portfolio entry. */
            public final String getChangeText(BaseRow row) {
                // getPortfolioRow can return null, and that case yields an empty string instead of
                // calling into a missing Position.
                Position posRow = PortfolioColumn.getPortfolioRow(row);
                return posRow == null ? "" : posRow.getDividend();
            }
        };
    }

    @Override
    public String getPortfolioValue(Position pos) {
        return pos.getTradeDate();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.CHANGE};
    }

    @Override
    public String getRecordValue(Record r) {
        return r.getChange();
    }

}
