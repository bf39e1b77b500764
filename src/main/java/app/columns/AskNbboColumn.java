/*
 * Defines the NBBO ask column. The header array holds the short exchange title, while getTitle
 * supplies the full NBBO ask title. It subscribes to both the NBBO ask price and its exchange
 * field. Record rows show getAskNbbo and position rows show the position's note. Cells use the
 * shared table PortfolioColumn holder, with computeText overridden to supply this column's display
 * text and formatCell overridden to publish the result as a description pair.
 */
package app.columns;

import android.view.View;

import atws.shared.ui.table.ColumnBase;
import atws.shared.util.BaseUIUtil;

import app.columnids.MarketField;
import control.Record;
import app.ids.ColumnIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.model.BaseRow;
import portfolio.Position;
import app.resources.AndroidResources;

public class AskNbboColumn extends PortfolioColumn {
    public static final int ASK_NBBO_RES = AndroidResources.getInteger(ColumnIds.ASK_NBBO_COLUMN);
    public static final int ASK_NBBO_PP_RES = AndroidResources.getInteger(ColumnIds.ASK_NBBO_COLUMN_PP);

    public AskNbboColumn(String id, int priority) {
        super(id, priority, ViewIds.VALUE_TEXT, new String[]{AndroidResources.getString(StringIds.EXCHANGE_TITLE_SHORT)});
    }

    public static ColumnBase<? extends BaseRow> createAskNbboColumn() {
        return ColumnBase.forPortfolio(new AskNbboColumn("p.ask.nbbo.ec", ASK_NBBO_RES));
    }

    public static ColumnBase<? extends BaseRow> createAskNbboPriorColumn() {
        return ColumnBase.forPosition(new AskNbboColumn("pp.ask.nbbo.ec", ASK_NBBO_PP_RES));
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.ASK_NBBO);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.ASK_NBBO, MarketField.ASK_NBBO_EXCHANGE};
    }

    @Override
    public String getRecordValue(Record record) {
        return record.getAskNbbo();
    }

    @Override
    public String getPortfolioValue(Position p) {
        return p.getNote();
    }

    @Override
    public PortfolioCellHolder createPortfolioHolder(View row) {
        // The shared holder is fully qualified because this package's own PortfolioColumn, the
        // superclass here, has the same simple name. The object returned must still be a
        // PortfolioCellHolder.
        return new atws.shared.ui.table.PortfolioColumn(row, getCellViewId(), getColumnWidth()) {
            @Override
            public String formatCell(Position p) {
                // The text comes from the shared holder's own formatting. This override only adds
                // the description pair tagged for the NBBO column.
                String cellValue = super.formatCell(p);
                BaseUIUtil.setDescriptionPair(row, cellValue, "ASK_NBBO_COLUMN");
                return cellValue;
            }

            @Override
            public String computeText(Position p) {
                return AskNbboColumn.this.getDisplayText(p);
            }
        };
    }

}
