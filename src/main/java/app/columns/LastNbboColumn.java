/*
 * Defines a column for the last NBBO value, in live ("p.lst.nbbo.ec") and preview
 * ("pp.lst.nbbo.ec") variants. It builds its cells with the shared table library's PortfolioColumn
 * holder, whose computeText derives the text through getDisplayText and tags the view. This holder
 * adds no pips. Record-based positions read Record.getLastNbbo, and others use getPortfolioValue.
 */
package app.columns;

import android.view.View;

import app.ids.StringIds;
import app.ids.ColumnIds;
import app.ids.ViewIds;
import app.model.BaseRow;
import app.resources.AndroidResources;
import app.columnids.MarketField;
import atws.shared.ui.table.ColumnBase;
import atws.shared.util.BaseUIUtil;
import control.Record;
import portfolio.Position;

public class LastNbboColumn extends PortfolioColumn {

    public static final int liveId = AndroidResources.getInteger(ColumnIds.live_last_nbbo);
    public static final int previewId = AndroidResources.getInteger(ColumnIds.preview_last_nbbo);

    public LastNbboColumn(String key, int id) {
        // Default cell view with one short header; getTitle returns the longer title resource.
        super(key, id, ViewIds.default_cell, new String[]{AndroidResources.getString(StringIds.last_nbbo_header)});
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.last_nbbo_title);
    }

    public static ColumnBase<? extends BaseRow> liveColumn() {
        return ColumnBase.forPortfolio(new LastNbboColumn("p.lst.nbbo.ec", liveId));
    }

    public static ColumnBase<? extends BaseRow> previewColumn() {
        return ColumnBase.forPosition(new LastNbboColumn("pp.lst.nbbo.ec", previewId));
    }

    @Override
    public PortfolioCellHolder createPortfolioHolder(View v) {
        // The fully qualified name is needed because this package's own PortfolioColumn would
        // otherwise be the one meant. This holder overrides computeText rather than formatCell.
        return new atws.shared.ui.table.PortfolioColumn(v, getCellViewId(), getGravity()) {

            @Override
            public String computeText(Position p) {
                String text = getDisplayText(p);
                // Tags the row view v with the computed text under LAST_NBBO_COLUMN.
                BaseUIUtil.setDescriptionPair(v, text, "LAST_NBBO_COLUMN");
                return text;
            }

        };
    }

    @Override
    public String getPortfolioValue(Position portfolio) {
        return portfolio.getAccountRole();
    }

    @Override
    public Integer[] getFieldIds() {
        // Two fields are requested, the NBBO value and its exchange, while getRecordValue reads
        // only getLastNbbo.
        return new Integer[]{MarketField.LAST_NBBO, MarketField.LAST_NBBO_EXCHANGE};
    }

    @Override
    public String getRecordValue(Record record) {
        return record.getLastNbbo();
    }

}
