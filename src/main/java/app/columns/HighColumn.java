/*
 * Defines a column for the high price, with a live variant (key "p.high", forPortfolio) and a
 * preview variant (key "pp.high", forPosition). It does not override getTitle, so the inherited
 * title applies. The holder derives its text through getDisplayText, which takes the HIGH field
 * from the record for record-based positions and getPortfolioValue otherwise. It draws pips from
 * that text before the base bind.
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

public class HighColumn extends PortfolioColumn {

    public static final int liveId = AndroidResources.getInteger(ColumnIds.live_high);
    public static final int previewId = AndroidResources.getInteger(ColumnIds.preview_high);

    public HighColumn(String key, int id) {
        // Uses the default cell view and one header string; unlike the dividend columns, the
        // constructor does not call forPortfolio itself.
        super(key, id, ViewIds.default_cell, new String[]{AndroidResources.getString(StringIds.high)});
    }

    public static ColumnBase<? extends BaseRow> liveColumn() {
        return ColumnBase.forPortfolio(new HighColumn("p.high", liveId));
    }

    public static ColumnBase<? extends BaseRow> previewColumn() {
        return ColumnBase.forPosition(new HighColumn("pp.high", previewId));
    }

    @Override
    public PortfolioCellHolder createPortfolioHolder(View v) {
        return new PortfolioCellHolder(v, getCellViewId(), getGravity()) {

            @Override
            public void bindValue(BaseRow row, int jitter) {
                TextView tv = getTextView();
                // Pips are set before super.bindValue, from the text getCellText gives for this
                // row.
                ColumnDecorations.setPips(ColoredTextViewHolder.asRecordWrapper(row), tv, getCellText(row));
                super.bindValue(row, jitter);
            }

            @Override
            public String formatCell(Position p) {
                String result = getDisplayText(p);
                // Tags the row view v with the returned text under HIGH_COLUMN.
                BaseUIUtil.setDescriptionPair(v, result, "HIGH_COLUMN");
                return result;            }
        };
    }

    @Override
    public String getPortfolioValue(Position portfolio) {
        return portfolio.getCusip();
    }

    @Override
    public Integer[] getFieldIds() {
        // One field, matching Record.getHigh in getRecordValue.
        return new Integer[]{MarketField.HIGH};
    }

    @Override
    public String getRecordValue(Record record) {
        return record.getHigh();
    }

}
