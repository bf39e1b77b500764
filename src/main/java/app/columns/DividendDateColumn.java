/*
 * Defines a table column that shows a dividend date for each position, built live through
 * forPortfolio as "p.dvdnd.date" or as a preview through forPosition as "pp.dvdnd.date". Its
 * holder draws pips from the row's record wrapper before the base bind. It formats a position
 * through getDisplayText, which reads Record.getDividendDate when the position is record-based and
 * getPortfolioValue otherwise. It also tags the row view with the resulting text.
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

public class DividendDateColumn extends PortfolioColumn {

    /**
     * Resource-backed ids, resolved once at class load; the factories choose which one a new
     * instance gets.
     */
    public static final int liveId = AndroidResources.getInteger(ColumnIds.live_dividend_date);
    public static final int previewId = AndroidResources.getInteger(ColumnIds.preview_dividend_date);

    public DividendDateColumn(String key, int id) {
        // Uses the dedicated dividend_date_cell view and one short header, and getTitle supplies
        // the longer title.
        super(key, id, ViewIds.dividend_date_cell, new String[]{AndroidResources.getString(StringIds.dividend_date_header)});
        ColumnBase.forPortfolio(this);
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.dividend_date_title);
    }

    public static ColumnBase<? extends BaseRow> liveColumn() {
        return ColumnBase.forPortfolio(new DividendDateColumn("p.dvdnd.date", liveId));
    }

    public static ColumnBase<? extends BaseRow> previewColumn() {
        return ColumnBase.forPosition(new DividendDateColumn("pp.dvdnd.date", previewId));
    }

    @Override
    public PortfolioCellHolder createPortfolioHolder(View v) {
        return new PortfolioCellHolder(v, getCellViewId(), getGravity()) {

            @Override
            public void bindValue(BaseRow row, int jitter) {
                TextView tv = getTextView();
                // The pip text is computed here from getCellText, so formatCell runs during this
                // call as well as inside any later text lookup.
                ColumnDecorations.setPips(ColoredTextViewHolder.asRecordWrapper(row), tv, getCellText(row));
                super.bindValue(row, jitter);
            }

            @Override
            public String formatCell(Position p) {
                String result = getDisplayText(p);
                // Tags view v with the same string the cell shows, under DIV_DATE_COLUMN.
                BaseUIUtil.setDescriptionPair(v, result, "DIV_DATE_COLUMN");
                return result;
            }
        };
    }

    @Override
    public String getPortfolioValue(Position portfolio) {
        return portfolio.getFinancialUnit();
    }

    @Override
    public Integer[] getFieldIds() {
        // Requests only the dividend date field, the one getRecordValue reads.
        return new Integer[]{MarketField.DIVIDEND_DATE};
    }

    @Override
    public String getRecordValue(Record record) {
        return record.getDividendDate();
    }
}
