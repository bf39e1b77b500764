/*
 * Defines the instrument column of the related positions table. It shows each row's display name,
 * declares the symbol and description fields as its data, and titles its header "SYMBOL".
 */
package atws.activity.contractdetails2;

import android.content.Context;

import atws.app.R;

import cells.CellStyle;

import app.columnids.MarketField;

import app.resources.AndroidResources;

public class RelatedPositionsSymbolColumn extends RelatedPositionsTextTable {

    public static final Integer columnIds[] = new Integer[]{
            MarketField.SYMBOL,
            MarketField.DESCRIPTION
    };
    
    /**
     * Read from resources once, when the class is first loaded, and shared by every instance.
     */
    public static final int columnWidth = AndroidResources.getInteger(R.integer.related_positions_symbol_column_width);
    
    public RelatedPositionsSymbolColumn() {
        super("rp.sy", columnWidth, 3, AndroidResources.getString(R.string.INSTRUMENT));
        setCellLayout(R.layout.related_positions_symbol_text_cell);
        setCellViewId(R.id.TEXT);
        setHeaderLayout(R.layout.table_header_cell);
        setCellStyle(CellStyle.DEFAULT);
    }

    @Override
    public CharSequence getCellText(RelatedPositionsTableRow item, Context context) {
        return item.getDisplayName();
    }

    @Override
    public String getHeaderTitle() {
        return "SYMBOL";
    }

    @Override
    public Integer[] getFieldIds() {
        return columnIds;
    }
}
