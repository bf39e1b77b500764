/*
 * Builds the average price column for the portfolio and position tables, each made by a static
 * factory that wraps a new instance in TableColumn. Its cell holder turns off dynamic and
 * background coloring and treats the text as valid. The text color comes from compareRows when
 * that gives a real value, and otherwise from the sign of the cell text. Before each bind, pip
 * decorations are put on the text view, and then the base binding runs.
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

public class AvgPriceColumn extends PortfolioColumn {

    /**
     * Read from resources when the class loads; one id feeds each factory method.
     */
    public static final int portfolioColumnId = AndroidResources.getInteger(ColumnIds.portfolioAvgPrice);
    public static final int positionColumnId = AndroidResources.getInteger(ColumnIds.positionAvgPrice);

    public AvgPriceColumn(String code, int id) {
        super(code, id, ViewIds.valueCell, new String[]{AndroidResources.getString(StringIds.avgPriceHeader)});
    }

    public static TableColumn<? extends BaseRow> createPortfolioColumn() {
        // The p. code identifies the portfolio variant, and the position variant uses
        // pp.avg.price.
        return TableColumn.forPortfolio(new AvgPriceColumn("p.avg.price", portfolioColumnId));
    }

    public static TableColumn<? extends BaseRow> createPositionColumn() {
        return TableColumn.forPosition(new AvgPriceColumn("pp.avg.price", positionColumnId));
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.avgPriceTitle);
    }

    @Override
    public PortfolioCellHolder createPortfolioHolder(View v) {
        return new PortfolioCellHolder(v, getCellViewId(), getColumnWidth()) {
            @Override
            public boolean useDynamicColor() {
                // With dynamic coloring off, the text color rests on getDefaultColor below.
                return false;
            }

            @Override
            public boolean useBackgroundColor() {
                return false;
            }

            @Override
            public boolean isTextValid() {
                // Returning true makes the holder report its text as valid whatever the row's
                // content.
                return true;
            }

            @Override
            public String formatCell(Position pos) {
                String txt = AvgPriceColumn.this.getDisplayText(pos);
                // The formatted text is returned unchanged after being attached to the view as its
                // description under AVG_PRICE_COLUMN.
                BaseUIUtil.setDescriptionPair(v, txt, "AVG_PRICE_COLUMN");
                return txt;
            }

            @Override
            public int getDefaultColor(BaseRow row) {
                // compareRows returns Integer.MAX_VALUE when it gives no color; only that sentinel
                // leads to the sign-based fallback.
                int result = compareRows(row);
                // For example, a compareRows result of Integer.MAX_VALUE makes getSignColor pick a
                // color from the cell text's sign, with getDefaultTextColor as its fallback, while
                // any other result is used as the color directly.
                return (result == Integer.MAX_VALUE) ? BaseUIUtil.getSignColor(getCellText(row), getDefaultTextColor()) : result;
            }

            @Override
            public void bindValue(BaseRow row, int revision) {
                TextView t = getTextView();
                // Pips are set from the row's cell text on the same TextView before
                // super.bindValue runs, so the base binding happens after the decoration is in
                // place.
                ColumnDecorations.setPips(ColoredTextViewHolder.asRecordWrapper(row), t, getCellText(row));
                super.bindValue(row, revision);
            }
        };
    }

    @Override
    public String getPortfolioValue(Position pos) {
        return pos.getSecId();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.AVG_PRICE};
    }

    @Override
    public String getRecordValue(Record r) {
        // For Record-backed rows the value is the record's average price string.
        return r.getAveragePrice();
    }

}
