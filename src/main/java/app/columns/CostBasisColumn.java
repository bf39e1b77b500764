/*
 * Builds the cost basis column for the portfolio and position tables, each made by a static
 * factory that wraps a new instance in TableColumn. Like the average price column, its holder
 * turns off dynamic and background coloring and reports its text as valid. Its color comes from
 * compareRows, or from the sign of the cell text when compareRows gives its sentinel. Pip
 * decorations are applied before each base bind, and the formatted text also becomes the view's
 * description.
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

public class CostBasisColumn extends PortfolioColumn {

    /**
     * The ids are looked up in resources once, at class initialisation; each factory passes one to
     * the constructor.
     */
    public static final int portfolioColumnId = AndroidResources.getInteger(ColumnIds.portfolioCostBasis);
    public static final int positionColumnId = AndroidResources.getInteger(ColumnIds.positionCostBasis);

    public CostBasisColumn(String code, int id) {
        // The header array holds a single string, and cells use the valueCell view.
        super(code, id, ViewIds.valueCell, new String[]{AndroidResources.getString(StringIds.costBasisHeader)});
    }

    public static TableColumn<? extends BaseRow> createPortfolioColumn() {
        // The p.cost.basis code marks the portfolio variant, and pp.cost.basis marks the position
        // variant.
        return TableColumn.forPortfolio(new CostBasisColumn("p.cost.basis", portfolioColumnId));
    }

    public static TableColumn<? extends BaseRow> createPositionColumn() {
        return TableColumn.forPosition(new CostBasisColumn("pp.cost.basis", positionColumnId));
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.costBasisTitle);
    }

    @Override
    public PortfolioCellHolder createPortfolioHolder(View v) {
        return new PortfolioCellHolder(v, getCellViewId(), getColumnWidth()) {
            @Override
            public boolean useDynamicColor() {
                // With dynamic coloring switched off, the color rests on getDefaultColor below.
                return false;
            }

            @Override
            public boolean useBackgroundColor() {
                return false;
            }

            @Override
            public boolean isTextValid() {
                // The holder treats the text as valid for any row, with no check on its content.
                return true;
            }

            @Override
            public int getDefaultColor(BaseRow row) {
                // compareRows signals no result with Integer.MAX_VALUE; every other value is taken
                // as the color itself.
                int result = compareRows(row);
                // For example, on Integer.MAX_VALUE getSignColor chooses from the sign of the cell
                // text, falling back to getDefaultTextColor, while any other compareRows result is
                // returned unchanged.
                return (result == Integer.MAX_VALUE) ? BaseUIUtil.getSignColor(getCellText(row), getDefaultTextColor()) : result;
            }

            @Override
            public void bindValue(BaseRow row, int revision) {
                TextView t = getTextView();
                // The decoration is set before super.bindValue, so the base binding works on a
                // TextView that already carries the pips.
                ColumnDecorations.setPips(ColoredTextViewHolder.asRecordWrapper(row), t, getCellText(row));
                super.bindValue(row, revision);
            }

            @Override
            public String formatCell(Position pos) {
                String txt = CostBasisColumn.this.getDisplayText(pos);
                // Text from the outer column is set as the view's description under
                // COST_BASIS_COLUMN and then returned.
                BaseUIUtil.setDescriptionPair(v, txt, "COST_BASIS_COLUMN");
                return txt;
            }
        };
    }

    @Override
    public String getPortfolioValue(Position pos) {
        return pos.getPrecision();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.COST_BASIS};
    }

    @Override
    public String getRecordValue(Record r) {
        return r.getCostBasis();
    }
}
