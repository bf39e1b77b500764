package impactsearch;

import atws.activity.selectcontract.AbstractSymbolColumn;
import atws.app.R;

/**
 * Symbol column of the swap holdings lists: the symbol column of the search lists they sit
 * beside, with the company logo of each holding.
 */
public class SwapHoldingSymbolColumn extends AbstractSymbolColumn {

    public SwapHoldingSymbolColumn(String columnId, int width) {
        super(columnId, width);
    }

    @Override
    public void setUpColumns() {
        setCellLayout(R.layout.impact_contract_and_addinfo);
        setHeaderLayout(R.layout.impact_symbol_header_cell);
    }
}
