/*
 * Defines a portfolio table column that shows the ask price. Market data rows read it from a
 * Record through getRecordValue, and position rows read the Position through getPortfolioValue.
 * The column subscribes to the ASK market field. The two static factories build the same column
 * under two ids and priorities: one wrapped for the portfolio table, the other for the position
 * table. Cells are rendered by a holder that adds pips to the text before the inherited binding,
 * and that publishes the formatted value as a description pair tagged for this column.
 */
package app.columns;

import android.view.View;
import android.widget.TextView;

import atws.shared.ui.table.ColoredTextViewHolder;
import atws.shared.ui.table.ColumnBase;
import atws.shared.ui.table.ColumnDecorations;
import atws.shared.util.BaseUIUtil;

import app.columnids.MarketField;
import control.Record;
import app.ids.ColumnIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.model.BaseRow;
import portfolio.Position;
import app.resources.AndroidResources;

public class AskColumn extends PortfolioColumn {
    /**
     * Priorities are read from integer resources when the class loads. The plain value goes to the
     * portfolio variant and the PP value to the position variant.
     */
    public static final int ASK_RES = AndroidResources.getInteger(ColumnIds.VALUE_COLUMN);
    public static final int ASK_PP_RES = AndroidResources.getInteger(ColumnIds.VALUE_COLUMN_PP);

    public AskColumn(String id, int priority) {
        super(id, priority, ViewIds.VALUE_TEXT, new String[]{AndroidResources.getString(StringIds.ASK)});
        // Every instance is registered with forPortfolio here, including the one that
        // createAskPriorColumn then hands to forPosition.
        ColumnBase.forPortfolio(this);
    }

    public static ColumnBase<? extends BaseRow> createAskColumn() {
        return ColumnBase.forPortfolio(new AskColumn("p.ask", ASK_RES));
    }

    public static ColumnBase<? extends BaseRow> createAskPriorColumn() {
        return ColumnBase.forPosition(new AskColumn("pp.ask", ASK_PP_RES));
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.ASK};
    }

    @Override
    public String getRecordValue(Record record) {
        return record.getAsk();
    }

    @Override
    public String getPortfolioValue(Position p) {
        return p.getBasket();
    }

    @Override
    public PortfolioCellHolder createPortfolioHolder(View row) {
        return new PortfolioCellHolder(row, getCellViewId(), getColumnWidth()) {
            @Override
            public void bindValue(BaseRow data, int valueState) {
                TextView tv = getTextView();
                // The pip decoration is computed from the record view of the row and the current
                // cell text. It is applied before super.bindValue runs with the same data and
                // value state.
                ColumnDecorations.setPips(ColoredTextViewHolder.asRecordWrapper(data), tv, getCellText(data));
                super.bindValue(data, valueState);
            }

            @Override
            public String formatCell(Position p) {
                String cellValue = AskColumn.this.getDisplayText(p);
                // Besides returning the text, each format pass refreshes the description pair on
                // the row view under this column's tag.
                BaseUIUtil.setDescriptionPair(row, cellValue, "ASK_COLUMN");
                return cellValue;
            }
        };
    }
}
