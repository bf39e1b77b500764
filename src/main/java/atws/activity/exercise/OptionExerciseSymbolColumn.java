package atws.activity.exercise;

import atws.activity.portfolio.PortfolioSymbolColumn;
import atws.app.R;

/**
 * The symbol column of the option exercise table: the portfolio symbol cell under the "oe.sy" id.
 */
public class OptionExerciseSymbolColumn extends PortfolioSymbolColumn {

    public OptionExerciseSymbolColumn() {
        super("oe.sy", symbolWidth, R.layout.table_header_cell, R.layout.contract_and_addinfo_new);
    }
}
