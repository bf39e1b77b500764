/*
 * A table row for impact orders that picks one of two row layouts by an allowed-features check,
 * uses the impact orders layout manager, and reports itself as not clickable.
 */
package app.impact;

import app.jaltavio.ContractJaltaVioModel;
import app.jaltavio.JaltaVioTableModel;
import atws.activity.base.BaseActivityDelegate;
import atws.app.R;
import atws.shared.ui.table.BaseLayoutManager;
import control.AllowedFeatures;

public class ImpactOrderRow extends JaltaVioTableModel {


    public ImpactOrderRow(BaseActivityDelegate activityDelegate, ContractJaltaVioModel contractModel) {
        super(activityDelegate, contractModel, (AllowedFeatures.isHsbcGlobalTraderOnly() ? R.layout.impact_hsbc_order_row : R.layout.impact_cd_order_row), BaseLayoutManager.getImpactOrdersLayout());
    }

    @Override
    public boolean isClickable() {
        return false;
    }
}
