/*
 * Defines a numeric table column for dividend yield, with a live variant ("p.dvdnd.yld",
 * forPortfolio) and a preview variant ("pp.dvdnd.yld", forPosition). Cell text flows from the row
 * through getPortfolioRow and formatCell into getDisplayText, which picks the record's yield or
 * getPortfolioValue depending on whether the position is record-based. Binding draws pips from
 * that text before the base holder binds the row.
 */
package app.columns;

import android.view.View;
import android.widget.TextView;

import app.ids.StringIds;
import app.ids.ColumnIds;
import app.ids.ViewIds;
import app.model.BaseRow;
import app.resources.AndroidResources;
import app.columnids.MarketField;
import atws.shared.ui.table.ColumnBase;
import atws.shared.ui.table.ColumnDecorations;
import atws.shared.ui.table.ColoredTextViewHolder;
import atws.shared.util.BaseUIUtil;
import control.Record;
import portfolio.Position;

public class DividendYieldColumn extends PortfolioColumn {

    /**
     * Both ids come from integer resources and are read once, when the class loads.
     */
    public static final int liveId = AndroidResources.getInteger(ColumnIds.live_dividend_yield);
    public static final int previewId = AndroidResources.getInteger(ColumnIds.preview_dividend_yield);

    public DividendYieldColumn(String key, int id) {
        // Uses the shared numeric_cell view, unlike the dedicated cell views of the dividend
        // amount and date columns.
        super(key, id, ViewIds.numeric_cell, new String[]{AndroidResources.getString(StringIds.dividend_yield_header)});
        ColumnBase.forPortfolio(this);
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.dividend_yield_title);
    }

    public static ColumnBase<? extends BaseRow> liveColumn() {
        return ColumnBase.forPortfolio(new DividendYieldColumn("p.dvdnd.yld", liveId));
    }

    public static ColumnBase<? extends BaseRow> previewColumn() {
        return ColumnBase.forPosition(new DividendYieldColumn("pp.dvdnd.yld", previewId));
    }

    @Override
    public PortfolioCellHolder createPortfolioHolder(View v) {
        return new PortfolioCellHolder(v, getCellViewId(), getGravity()) {

            @Override
            public void bindValue(BaseRow row, int jitter) {
                TextView tv = getTextView();
                // Pips are drawn before super.bindValue, from the text of the row's position, or
                // from empty text when no position applies.
                ColumnDecorations.setPips(ColoredTextViewHolder.asRecordWrapper(row), tv, getCellText(row));
                super.bindValue(row, jitter);
            }

            @Override
            public String formatCell(Position p) {
                String result = getDisplayText(p);
                // Each format call tags the row view v under DIV_YIELD_COLUMN with the returned
                // text.
                BaseUIUtil.setDescriptionPair(v, result, "DIV_YIELD_COLUMN");
                return result;
            }
        };
    }

    @Override
    public String getPortfolioValue(Position portfolio) {
        return portfolio.getQuantityText();
    }

    @Override
    public Integer[] getFieldIds() {
        // One field only, matching Record.getDividendYield in getRecordValue.
        return new Integer[]{MarketField.DIVIDEND_YIELD};
    }

    @Override
    public String getRecordValue(Record record) {
        return record.getDividendYield();
    }

}
