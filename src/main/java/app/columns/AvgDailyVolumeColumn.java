/*
 * Builds the average daily volume column for the portfolio table and the position table, each
 * variant made by a static factory that wraps a new instance in TableColumn. The column's cell
 * holder gets its text from the inherited getDisplayText, tags the view with a description pair
 * and returns the same text. Record-backed rows are served by getFieldIds, which declares the
 * AVG_VOLUME field, and by getRecordValue.
 */
package app.columns;

import android.view.View;

import app.columnids.MarketField;
import app.ids.ColumnIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.model.BaseRow;
import app.resources.AndroidResources;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import control.Record;
import portfolio.Position;

public class AvgDailyVolumeColumn extends PortfolioColumn {

    /**
     * Resource ids resolved at class initialisation; the portfolio and position factories each
     * pass one of them to the constructor.
     */
    public static final int portfolioColumnId = AndroidResources.getInteger(ColumnIds.portfolioAvgVolume);
    public static final int positionColumnId = AndroidResources.getInteger(ColumnIds.positionAvgVolume);

    public AvgDailyVolumeColumn(String code, int id) {
        // Only one header string is given, so the header has a single line, and the cell is drawn
        // in the valueCell view.
        super(code, id, ViewIds.valueCell, new String[]{AndroidResources.getString(StringIds.avgVolumeHeader)});
    }

    public static TableColumn<? extends BaseRow> createPortfolioColumn() {
        // The code string passed here differs from the position variant's code by its p. prefix,
        // against pp. there.
        return TableColumn.forPortfolio(new AvgDailyVolumeColumn("p.avg.vol", portfolioColumnId));
    }

    public static TableColumn<? extends BaseRow> createPositionColumn() {
        return TableColumn.forPosition(new AvgDailyVolumeColumn("pp.avg.vol", positionColumnId));
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.avgVolumeTitle);
    }

    @Override
    public PortfolioCellHolder createPortfolioHolder(View v) {
        return new PortfolioCellHolder(v, getCellViewId(), getColumnWidth()) {
            @Override
            public String formatCell(Position pos) {
                // getDisplayText belongs to the outer column, which ties the holder's output to
                // that column's value methods; the result is also set as the view's description
                // under AVG_DLY_VOLUME_COLUMN.
                String txt = AvgDailyVolumeColumn.this.getDisplayText(pos);
                BaseUIUtil.setDescriptionPair(v, txt, "AVG_DLY_VOLUME_COLUMN");
                return txt;
            }
        };
    }

    @Override
    public String getPortfolioValue(Position pos) {
        return pos.getReportGroup();
    }

    @Override
    public Integer[] getFieldIds() {
        // Declares AVG_VOLUME as the one field this column uses.
        return new Integer[]{MarketField.AVG_VOLUME};
    }

    @Override
    public String getRecordValue(Record r) {
        return r.getAvgVolume();
    }
}
