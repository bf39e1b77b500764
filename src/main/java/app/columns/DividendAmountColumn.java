/*
 * Defines a table column that shows a dividend amount for each position, in two variants.
 * liveColumn wraps it with ColumnBase.forPortfolio under key "p.dvdnd.amt", and previewColumn
 * wraps it with ColumnBase.forPosition under "pp.dvdnd.amt". Each cell holder first draws pips
 * from the row's record wrapper and then runs the base binding. The cell text comes from
 * PortfolioColumn.getDisplayText, which uses getRecordValue for record-based positions and
 * getPortfolioValue for the others.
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

public class DividendAmountColumn extends PortfolioColumn {

    /**
     * Both ids are read from integer resources once, when the class is first loaded, and shared by
     * every instance.
     */
    public static final int liveId = AndroidResources.getInteger(ColumnIds.live_dividend_amount);
    public static final int previewId = AndroidResources.getInteger(ColumnIds.preview_dividend_amount);

    public DividendAmountColumn(String key, int id) {
        // The header array holds one short header string, while getTitle returns a separate,
        // longer title resource.
        super(key, id, ViewIds.dividend_amount_cell, new String[]{AndroidResources.getString(StringIds.dividend_amount_header)});
        ColumnBase.forPortfolio(this);
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.dividend_amount_title);
    }

    public static ColumnBase<? extends BaseRow> liveColumn() {
        return ColumnBase.forPortfolio(new DividendAmountColumn("p.dvdnd.amt", liveId));
    }

    public static ColumnBase<? extends BaseRow> previewColumn() {
        return ColumnBase.forPosition(new DividendAmountColumn("pp.dvdnd.amt", previewId));
    }

    @Override
    public PortfolioCellHolder createPortfolioHolder(View v) {
        return new PortfolioCellHolder(v, getCellViewId(), getGravity()) {
            @Override
            public void bindValue(BaseRow row, int jitter) {
                TextView tv = getTextView();
                // Pips are set from the same text getCellText returns, before super.bindValue
                // runs; a row that is not an unselected AccountSummary gives empty text.
                ColumnDecorations.setPips(ColoredTextViewHolder.asRecordWrapper(row), tv, getCellText(row));
                super.bindValue(row, jitter);
            }

            @Override
            public String formatCell(Position p) {
                String result = getDisplayText(p);
                // Tags the whole row view v, not only the cell, with the formatted text under
                // DIV_AMOUNT_COLUMN, once per formatCell call.
                BaseUIUtil.setDescriptionPair(v, result, "DIV_AMOUNT_COLUMN");
                return result;
            }
        };
    }

    @Override
    public String getPortfolioValue(Position portfolio) {
        return portfolio.getExpiry();
    }

    @Override
    public Integer[] getFieldIds() {
        // Lists the single market field whose value getRecordValue reads.
        return new Integer[]{MarketField.DIVIDEND_AMOUNT};
    }

    @Override
    public String getRecordValue(Record record) {
        return record.getDividendAmount();
    }
}
