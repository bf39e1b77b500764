/*
 * Defines the last-size column for the portfolio table and for position partitions, each with its
 * own id and with a width read from integer resources when the class loads. Its cell holder
 * formats a position through the column's display text and stores that text as the view's
 * description under the LAST_SIZE_COLUMN tag.
 */
package atws.activity.portfolio;

import android.view.View;

import atws.app.R;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import app.columnids.MarketField;
import app.columns.PortfolioColumn;

import control.Record;

import app.model.BaseRow;

import portfolio.Position;

import app.resources.AndroidResources;

public class PortfolioLastSizeColumn extends PortfolioColumn {

    public static final int lastSizeWidth = AndroidResources.getInteger(R.integer.portfolio_last_size_width);
    public static final int partitionLastSizeWidth = AndroidResources.getInteger(R.integer.partition_portfolio_last_size_width_port);

    public PortfolioLastSizeColumn(String key, int columnWidth) {
        super(key, columnWidth, R.id.COLUMN_6, new String[] { AndroidResources.getString(R.string.LAST_SIZE) });
    }

    public static TableColumn<? extends BaseRow> createLastSizeColumn() {
        return TableColumn.forPortfolio(new PortfolioLastSizeColumn("p.lst.sz", lastSizeWidth));
    }

    public static TableColumn<? extends BaseRow> createPartitionLastSizeColumn() {
        return TableColumn.forPosition(new PortfolioLastSizeColumn("pp.lst.sz", partitionLastSizeWidth));
    }

    @Override
    public String getShortTitle() {
        return AndroidResources.getString(R.string.LAST_SZ);
    }

    @Override
    public PortfolioCellHolder createPortfolioHolder(View view) {
        return new PortfolioCellHolder(view, getCellViewId(), getColumnWidth()) {

            @Override
            public String formatCell(Position position) {
                String text = PortfolioLastSizeColumn.this.getDisplayText(position);
                // The description is set each time the cell is formatted, so it matches the text
                // the cell shows.
                BaseUIUtil.setDescriptionPair(view, text, "LAST_SIZE_COLUMN");
                return text;
            }
        };
    }

    @Override
    public String getPortfolioValue(Position position) {
        return position.getClassCode();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] { MarketField.LAST_SIZE };
    }

    @Override
    public String getRecordValue(Record record) {
        return record.getLastSize();
    }
}
