/*
 * Defines a column that shows an optimal action text for each position, built live as "p.opt.act"
 * through forPortfolio or as a preview "pp.opt.act" through forPosition. The holder draws pips
 * from the cell text before the base bind. It formats a position via getDisplayText, which reads
 * Record.getOptimalAction when the position is record-based and getPortfolioValue otherwise. Every
 * format call also tags the row view.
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

public class OptimalActionColumn extends PortfolioColumn {

    /**
     * These ids come from the option_info resources, the same ones InTheMoneyColumn reads.
     */
    public static final int liveId = AndroidResources.getInteger(ColumnIds.live_option_info);
    public static final int previewId = AndroidResources.getInteger(ColumnIds.preview_option_info);

    public OptimalActionColumn(String key, int id) {
        // One short header; getTitle returns a separate, longer title resource.
        super(key, id, ViewIds.default_cell, new String[]{AndroidResources.getString(StringIds.optimal_action_header)});
        ColumnBase.forPortfolio(this);
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.optimal_action_title);
    }

    public static ColumnBase<? extends BaseRow> liveColumn() {
        return ColumnBase.forPortfolio(new OptimalActionColumn("p.opt.act", liveId));
    }

    public static ColumnBase<? extends BaseRow> previewColumn() {
        return ColumnBase.forPosition(new OptimalActionColumn("pp.opt.act", previewId));
    }

    @Override
    public PortfolioCellHolder createPortfolioHolder(View v) {
        return new PortfolioCellHolder(v, getCellViewId(), getGravity()) {
            @Override
            public void bindValue(BaseRow row, int jitter) {
                TextView tv = getTextView();
                // Pips use the text of the row's position, or empty text when getPortfolioRow
                // gives null.
                ColumnDecorations.setPips(ColoredTextViewHolder.asRecordWrapper(row), tv, getCellText(row));
                super.bindValue(row, jitter);
            }

            @Override
            public String formatCell(Position p) {
                String result = getDisplayText(p);
                // Tags view v with the result under OPTIMAL_ACTION_COLUMN.
                BaseUIUtil.setDescriptionPair(v, result, "OPTIMAL_ACTION_COLUMN");
                return result;
            }
        };
    }

    @Override
    public String getPortfolioValue(Position portfolio) {
        return portfolio.getLastChange();
    }

    @Override
    public Integer[] getFieldIds() {
        // Requests the single OPTIMAL_ACTION field that getRecordValue reads.
        return new Integer[]{MarketField.OPTIMAL_ACTION};
    }

    @Override
    public String getRecordValue(Record record) {
        return record.getOptimalAction();
    }

}
