/*
 * Builds the close column for the portfolio and position tables, each made by a static factory
 * that wraps a new instance in TableColumn. Its cell holder puts pip decorations on the text view
 * from the row's cell text before the base binding runs. Formatting goes through the outer
 * column's getDisplayText, and the text is tagged on the view as a description pair. This class
 * keeps the inherited title.
 */
package app.columns;

import android.view.View;
import android.widget.TextView;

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

public class CloseColumn extends PortfolioColumn {

    /**
     * Both constants are read once from resources and used by the matching factory method.
     */
    public static final int portfolioColumnId = AndroidResources.getInteger(ColumnIds.portfolioClose);
    public static final int positionColumnId = AndroidResources.getInteger(ColumnIds.positionClose);

    public CloseColumn(String code, int id) {
        // The header array has one entry, and cells use the shared valueCell view.
        super(code, id, ViewIds.valueCell, new String[]{AndroidResources.getString(StringIds.closeHeader)});
    }

    public static TableColumn<? extends BaseRow> createPortfolioColumn() {
        // The p.close code marks the portfolio variant, and pp.close marks the position variant.
        return TableColumn.forPortfolio(new CloseColumn("p.close", portfolioColumnId));
    }

    public static TableColumn<? extends BaseRow> createPositionColumn() {
        return TableColumn.forPosition(new CloseColumn("pp.close", positionColumnId));
    }

    @Override
    public PortfolioCellHolder createPortfolioHolder(View v) {
        return new PortfolioCellHolder(v, getCellViewId(), getColumnWidth()) {
            @Override
            public void bindValue(BaseRow row, int revision) {
                TextView t = getTextView();
                // setPips runs ahead of super.bindValue, so the decoration for the current row is
                // in place when the base binding starts.
                ColumnDecorations.setPips(ColoredTextViewHolder.asRecordWrapper(row), t, getCellText(row));
                super.bindValue(row, revision);
            }

            @Override
            public String formatCell(Position pos) {
                // The same string that becomes the cell text is set as the view's description
                // under CLOSE_COLUMN.
                String txt = CloseColumn.this.getDisplayText(pos);
                BaseUIUtil.setDescriptionPair(v, txt, "CLOSE_COLUMN");
                return txt;
            }
        };
    }

    @Override
    public String getPortfolioValue(Position pos) {
        return pos.getTier();
    }

    @Override
    public Integer[] getFieldIds() {
        // CLOSE is the only field declared; getRecordValue reads it through the record's close
        // method.
        return new Integer[]{MarketField.CLOSE};
    }

    @Override
    public String getRecordValue(Record r) {
        return r.close();
    }

}
