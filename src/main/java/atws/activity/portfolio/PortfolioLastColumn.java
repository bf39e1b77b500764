/*
 * Defines the Last price column for the portfolio and partition tables. Its record-based cells
 * show the record's last price with pip, diamond and tick decorations. Two factories build the
 * column with different ids and with widths read from integer resources.
 */
package atws.activity.portfolio;

import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.table.ColumnDecorations;
import atws.shared.ui.table.ColoredTextViewHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import app.columns.PortfolioColumn;

import control.Record;

import app.columnids.MarketField;

import app.model.BaseRow;

import portfolio.Position;

import app.resources.AndroidResources;

import rows.PortfolioRowBase;

public class PortfolioLastColumn extends PortfolioColumn {

    /**
     * Both widths are read from integer resources once, when the class loads.
     */
    public static final int lastWidth = AndroidResources.getInteger(R.integer.portfolio_last_width_port);
    public static final int partitionLastWidth = AndroidResources.getInteger(R.integer.partition_portfolio_last_width_port);

    public PortfolioLastColumn(String ID, int width) {
        super(ID, width, R.id.column_1, new String[]{AndroidResources.getString(R.string.LAST)});
    }

    @Override
    public String getPortfolioValue(Position pos) {
        return pos.getBaseCode();
    }

    @Override
    public String getRecordValue(Record record) {
        return record.getLastPrice();
    }

    @Override
    public Integer[] getFieldIds() {
        // Cells need both the last price and its price direction.
        return new Integer[]{
                MarketField.LAST_PRICE,
                MarketField.PRICE_DIRECTION
        };
    }

    @Override
    public PortfolioColumn.PortfolioCellHolder createPortfolioHolder(View view) {
        return new PortfolioColumn.PortfolioCellHolder(view, getCellViewId(), getColumnWidth()) {
            @Override
            public void bindValue(BaseRow row, int position) {
                TextView textView = getTextView();
                // The decorations are applied before the inherited binding runs.
                ColumnDecorations.setPips(ColoredTextViewHolder.asRecordWrapper(row), textView, getCellText(row));
                ColumnDecorations.applyDiamond(textView, position);
                Position pos = ((PortfolioRowBase) row).getTarget();
                // Rows without a target position use sort order 0 for the tick.
                ColumnDecorations.applyTick(textView, pos != null ? pos.getSortOrder() : 0);
                super.bindValue(row, position);
            }

            @Override
            public String formatCell(Position pos) {
                String desc = PortfolioLastColumn.this.getDisplayText(pos);
                // Each formatted value is also set on the view as a description pair under the key
                // LAST_COLUMN.
                BaseUIUtil.setDescriptionPair(view, desc, "LAST_COLUMN");
                return desc;
            }

            @Override
            public boolean isRecordBased() {
                return true;
            }
        };
    }

    public static TableColumn<? extends BaseRow> createLastColumn() {
        // The portfolio table wraps the column with forPortfolio, the partition table with
        // forPosition.
        return TableColumn.forPortfolio(new PortfolioLastColumn("p.lst", lastWidth));
    }

    public static TableColumn<? extends BaseRow> createPartitionLastColumn() {
        return TableColumn.forPosition(new PortfolioLastColumn("pp.lst", partitionLastWidth));
    }
}
