/*
 * Defines the unrealized P&L column for the portfolio table and for position partitions, each
 * wrapped with a double comparator and given its own id and a width read from integer resources.
 * Its cell holder shows a record's unrealized P&L or, for a position without a record, the
 * category text. Background and text colors first take the result of compareRows and fall back to
 * the default color logic only when it returns Integer.MAX_VALUE.
 */
package atws.activity.portfolio;

import android.view.Gravity;
import android.view.View;

import atws.app.R;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.TableAdapterListener;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import app.columnids.MarketField;
import app.columns.PortfolioColumn;

import control.Record;

import app.model.BaseRow;

import portfolio.Position;

import app.resources.AndroidResources;

import app.sorting.ValueComparator;

public class PortfolioUnrealizedPnlColumn extends TableColumn implements TableAdapterListener {

    public static final int unrealizedPnlWidth = AndroidResources.getInteger(R.integer.portfolio_upnl_width_port);
    public static final int partitionUnrealizedPnlWidth = AndroidResources.getInteger(R.integer.partition_portfolio_upnl_width_port);

    public PortfolioUnrealizedPnlColumn(String id, int cW) {
        super(id, cW, Gravity.RIGHT, R.id.COLUMN_6, new String[] { AndroidResources.getString(R.string.UNRLEALIZED_P_L) });
    }

    public static TableColumn<? extends BaseRow> createUnrealizedPnlColumn() {
        return TableColumn.withComparator(
                TableColumn.forPortfolio(new PortfolioUnrealizedPnlColumn("p.unr.pnl", unrealizedPnlWidth)),
                ValueComparator.doubleComparator
        );
    }

    public static TableColumn<? extends BaseRow> createPartitionUnrealizedPnlColumn() {
        return TableColumn.withComparator(
                TableColumn.forPosition(new PortfolioUnrealizedPnlColumn("pp.unr.pnl", partitionUnrealizedPnlWidth)),
                ValueComparator.doubleComparator
        );
    }

    @Override
    public String getShortTitle() {
        return AndroidResources.getString(R.string.UNRLZ);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] { MarketField.UNREALIZED_PNL };
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(R.string.UNRLEALIZED_P_L);
    }

    @Override
    public ColumnHolder createHolder(View idsContainer) {

        return new PortfolioColumn.PortfolioCellHolder(idsContainer, getCellViewId(), getColumnWidth()) {

            @Override
            public int computeColor(BaseRow rowObject, int defaultColor) {
                // Integer.MAX_VALUE from compareRows means no override; only then is the parent's
                // background color used.
                int c = compareRows(rowObject);
                if (c == Integer.MAX_VALUE) {
                    c = super.computeColor(rowObject, defaultColor);
                }
                return c;
            }

            @Override
            public String formatCell(Position position) {
                // A position that has a record but whose record is null shows an empty cell; a
                // position without a record shows its category instead of a P&L value.
                if (position.hasRecord()) {
                    Record record = position.getRecord();
                    return record != null ? record.getUnrealizedPnl() : "";
                } else {
                    return position.getCategory();
                }
            }

            @Override
            public int getTextColor(BaseRow rowObject) {
                // Without a compareRows override, the text color comes from
                // BaseUIUtil.getSignColor applied to the formatted cell text, so it follows the
                // value shown.
                int c = compareRows(rowObject);
                if (c == Integer.MAX_VALUE) {
                    c = BaseUIUtil.getSignColor(getCellText(rowObject), getContext());
                }
                return c;
            }
        };
    }
}
