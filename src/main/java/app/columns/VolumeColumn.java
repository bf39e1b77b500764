/*
 * Builds the volume column for the portfolio and position tables, each made by a static factory
 * that wraps a new instance in TableColumn. The cell holder returns the outer column's display
 * text for a Position and sets it on the view as a description pair. For Record-backed rows,
 * getFieldIds declares the VOLUME field and getRecordValue reads it.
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

public class VolumeColumn extends PortfolioColumn {

    /**
     * Both ids are read once from resources when the class initialises; each factory passes one to
     * the constructor.
     */
    public static final int portfolioColumnId = AndroidResources.getInteger(ColumnIds.portfolioVolume);
    public static final int positionColumnId = AndroidResources.getInteger(ColumnIds.positionVolume);

    public VolumeColumn(String code, int id) {
        // The header has a single line, and cells use the shared valueCell view.
        super(code, id, ViewIds.valueCell, new String[]{AndroidResources.getString(StringIds.volumeHeader)});
    }

    public static TableColumn<? extends BaseRow> createPortfolioColumn() {
        // The p.volume code marks the portfolio variant, and pp.volume marks the position variant.
        return TableColumn.forPortfolio(new VolumeColumn("p.volume", portfolioColumnId));
    }

    public static TableColumn<? extends BaseRow> createPositionColumn() {
        return TableColumn.forPosition(new VolumeColumn("pp.volume", positionColumnId));
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.volumeTitle);
    }

    @Override
    public PortfolioCellHolder createPortfolioHolder(View v) {
        return new PortfolioCellHolder(v, getCellViewId(), getColumnWidth()) {
            @Override
            public String formatCell(Position pos) {
                // The holder does no formatting of its own; it returns the outer column's text
                // after setting it as the description under VOLUME_COLUMN.
                String txt = VolumeColumn.this.getDisplayText(pos);
                BaseUIUtil.setDescriptionPair(v, txt, "VOLUME_COLUMN");
                return txt;
            }
        };
    }

    @Override
    public String getPortfolioValue(Position pos) {
        return pos.getProductType();
    }

    @Override
    public Integer[] getFieldIds() {
        // VOLUME is the one field declared, and getRecordValue returns the record's volume string
        // for it.
        return new Integer[]{MarketField.VOLUME};
    }

    @Override
    public String getRecordValue(Record r) {
        return r.getVolume();
    }

}
