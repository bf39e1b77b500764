package quotes;

import atws.activity.selectcontract.AbstractSymbolColumn;
import atws.app.R;
import atws.shared.ui.table.AbstractRecordColumn;

/**
 * Symbol column of the watchlist, under the "q.sy" id that the quotes adapter knows as the
 * instrument column.
 */
public class WatchlistSymbolColumn extends AbstractSymbolColumn {

    public WatchlistSymbolColumn() {
        super("q.sy", AbstractRecordColumn.defaultWidth);
    }

    @Override
    public void setUpColumns() {
        setCellLayout(R.layout.contract_and_addinfo_with_icon);
        setHeaderLayout(R.layout.table_header_cell);
    }
}
