/*
 * Defines the total benefits column for the portfolio and position tables, subscribing to the
 * total benefits field. Record rows show Record.getTotalBenefits and position rows show the
 * position's P&L text. It reuses the value column priority resources and the value text view. Its
 * cell holder adds pips to the text view before the inherited value binding. It also formats each
 * cell from the column's display text and publishes it as a description pair tagged for this
 * column.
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

public class TotalBenefitsColumn extends PortfolioColumn {
    /**
     * These are the same priority resources the ask column reads, so the two columns share those
     * priorities.
     */
    public static final int TOTAL_BENEFITS_RES = AndroidResources.getInteger(ColumnIds.VALUE_COLUMN);
    public static final int TOTAL_BENEFITS_PP_RES = AndroidResources.getInteger(ColumnIds.VALUE_COLUMN_PP);

    public TotalBenefitsColumn(String id, int priority) {
        super(id, priority, ViewIds.VALUE_TEXT, new String[]{AndroidResources.getString(StringIds.TOTAL_BENEFITS)});
        // Every instance passes through forPortfolio here, including the one the position factory
        // later wraps with forPosition.
        ColumnBase.forPortfolio(this);
    }

    public static ColumnBase<? extends BaseRow> createTotalBenefitsColumn() {
        return ColumnBase.forPortfolio(new TotalBenefitsColumn("p.total.bfts", TOTAL_BENEFITS_RES));
    }

    public static ColumnBase<? extends BaseRow> createTotalBenefitsPriorColumn() {
        return ColumnBase.forPosition(new TotalBenefitsColumn("pp.total.bfts", TOTAL_BENEFITS_PP_RES));
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.TOTAL_BENEFITS_SHORT);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.TOTAL_BENEFITS};
    }

    @Override
    public String getRecordValue(Record record) {
        return record.getTotalBenefits();
    }

    @Override
    public String getPortfolioValue(Position p) {
        return p.getPnlText();
    }

    @Override
    public PortfolioCellHolder createPortfolioHolder(View row) {
        return new PortfolioCellHolder(row, getCellViewId(), getColumnWidth()) {
            @Override
            public void bindValue(BaseRow data, int valueState) {
                TextView tv = getTextView();
                // Pips are computed from the record view of the row and the current cell text,
                // before super.bindValue paints the value.
                ColumnDecorations.setPips(ColoredTextViewHolder.asRecordWrapper(data), tv, getCellText(data));
                super.bindValue(data, valueState);
            }

            @Override
            public String formatCell(Position p) {
                String cellValue = TotalBenefitsColumn.this.getDisplayText(p);
                BaseUIUtil.setDescriptionPair(row, cellValue, "TOTAL_BENEFITS_COLUMN");
                return cellValue;
            }
        };
    }
}
