/*
 * Defines a column for a position's in-the-money value, with a live variant ("p.in.the.money") and
 * a preview variant ("pp.in.the.money"). Its holder resolves the cell TextView and a theme color
 * once, when it is created. On each bind it draws pips, runs the base bind, and then applies the
 * color or 0 depending on whether the position's text is empty. Both value paths pass a double
 * through BaseUIUtil.formatDoubleOrNull.
 */
package app.columns;

import android.view.View;
import android.widget.TextView;

import app.ids.StringIds;
import app.ids.AttrIds;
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
import app.text.CommonUtils2;

public class InTheMoneyColumn extends PortfolioColumn {

    /**
     * The two ids come from the option_info resources, the same ones OptimalActionColumn reads.
     */
    public static final int liveId = AndroidResources.getInteger(ColumnIds.live_option_info);
    public static final int previewId = AndroidResources.getInteger(ColumnIds.preview_option_info);

    public InTheMoneyColumn(String key, int id) {
        super(key, id, ViewIds.default_cell, new String[]{AndroidResources.getString(StringIds.in_the_money_header)});
        ColumnBase.forPortfolio(this);
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.in_the_money_title);
    }

    public static ColumnBase<? extends BaseRow> liveColumn() {
        return ColumnBase.forPortfolio(new InTheMoneyColumn("p.in.the.money", liveId));
    }

    public static ColumnBase<? extends BaseRow> previewColumn() {
        return ColumnBase.forPosition(new InTheMoneyColumn("pp.in.the.money", previewId));
    }

    @Override
    public PortfolioCellHolder createPortfolioHolder(View v) {
        // The cell view and color are looked up once per holder and reused on every bind.
        // findViewById must find a TextView here; otherwise the cast fails, or te.getContext
        // throws when nothing is found.
        final TextView te = (TextView) v.findViewById(getCellViewId());
        final int color = BaseUIUtil.getThemeColor(te.getContext(), AttrIds.in_the_money_color);

        return new PortfolioCellHolder(v, getCellViewId(), getGravity()) {

            @Override
            public String formatCell(Position p) {
                String result = getDisplayText(p);
                BaseUIUtil.setDescriptionPair(v, result, "IN_THE_MONEY_COLUMN");
                return result;
            }

            @Override
            public void bindValue(BaseRow row, int jitter) {
                // Uses the captured te rather than getTextView, so pips go to the view found at
                // creation.
                ColumnDecorations.setPips(ColoredTextViewHolder.asRecordWrapper(row), te, getCellText(row));
                super.bindValue(row, jitter);
                // Looked up again here because the highlight choice needs the position itself, not
                // only its text.
                Position portfolio = getPortfolioRow(row);
                // Highlight the cell only when the position's text is not empty.
                if (portfolio != null && CommonUtils2.isNotEmpty(formatCell(portfolio))) {
                    applyColor(color);
                } else {
                    // Every bind ends in an applyColor call, with color or 0, so the highlight is
                    // decided again for each row bound.
                    applyColor(0);
                }
            }
        };

    }

    @Override
    public String getPortfolioValue(Position portfolio) {
        // Both this and getRecordValue format a double through formatDoubleOrNull, so record and
        // portfolio values reach the cell the same way.
        return BaseUIUtil.formatDoubleOrNull(portfolio.getMarketValue());
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.IN_THE_MONEY};
    }

    @Override
    public String getRecordValue(Record record) {
        return BaseUIUtil.formatDoubleOrNull(record.getInTheMoney());
    }

}
