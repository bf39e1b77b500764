package atws.impact.options;

import atws.activity.portfolio.PortfolioSymbolColumn;
import atws.app.R;

/**
 * The symbol column of the Impact option tables: the portfolio symbol cell under the Impact header.
 */
public class ImpactSymbolColumn extends PortfolioSymbolColumn {

    public ImpactSymbolColumn(String id, int width) {
        super(id, width, R.layout.impact_table_header_cell, R.layout.contract_and_addinfo_new);
    }
}
