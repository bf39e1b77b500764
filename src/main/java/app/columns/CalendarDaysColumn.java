/*
 * Builds the calendar days column, made by a static factory that wraps a new instance in
 * TableColumn. Unlike most columns here, its cells use their own calendarDaysCell view id. Its
 * holder runs the base binding first and then puts pip decorations on the text view from the row's
 * cell text. The formatted text is also tagged on the view as a description pair.
 */
package app.columns;

import android.view.View;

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

public class CalendarDaysColumn extends PortfolioColumn {

    /**
     * A single id constant is read from resources at class initialisation.
     */
    public static final int portfolioColumnId = AndroidResources.getInteger(ColumnIds.calendarDays);

    public CalendarDaysColumn(String code, int id) {
        // calendarDaysCell replaces the shared valueCell used by most sibling columns, and the
        // header array holds one string.
        super(code, id, ViewIds.calendarDaysCell, new String[]{AndroidResources.getString(StringIds.calendarDaysHeader)});
    }

    public static TableColumn<? extends BaseRow> createPortfolioColumn() {
        // The p. code marks the portfolio variant.
        return TableColumn.forPortfolio(new CalendarDaysColumn("p.cldr.days", portfolioColumnId));
    }

    public static TableColumn<? extends BaseRow> createPositionColumn() {
        return TableColumn.forPosition(new CalendarDaysColumn("pp.cldr.days", portfolioColumnId));
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.calendarDaysTitle);
    }

    @Override
    public PortfolioCellHolder createPortfolioHolder(View v) {
        return new PortfolioCellHolder(v, getCellViewId(), getColumnWidth()) {
            @Override
            public void bindValue(BaseRow row, int revision) {
                // The order here is the reverse of the other decorated columns: super.bindValue
                // runs first, and setPips then works on the text view it left.
                super.bindValue(row, revision);
                ColumnDecorations.setPips(ColoredTextViewHolder.asRecordWrapper(row), getTextView(), getCellText(row));
            }

            @Override
            public String formatCell(Position pos) {
                // The enclosing column's display text is returned after being set as the view's
                // description under CALENDAR_DAYS_TO_LTD_COLUMN.
                String txt = CalendarDaysColumn.this.getDisplayText(pos);
                BaseUIUtil.setDescriptionPair(v, txt, "CALENDAR_DAYS_TO_LTD_COLUMN");
                return txt;
            }
        };
    }

    @Override
    public String getPortfolioValue(Position pos) {
        return pos.getAccountNote();

    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.CALENDAR_DAYS};
    }

    @Override
    public String getRecordValue(Record r) {
        return r.getPortfolioLabel();
    }

}
