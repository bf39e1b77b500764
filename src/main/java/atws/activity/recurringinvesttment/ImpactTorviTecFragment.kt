/*
 * Impact variant of the TorviTec list: uses the impact recurring-investments layout, always
 * removes list dividers, and picks its placeholder icon and row resource from AllowedFeatures
 * checks.
 */
package atws.activity.recurringinvesttment

import atws.app.R
import atws.shared.ui.table.BaseLayoutManager
import atws.shared.ui.table.Layout2
import app.model.BaseRow
import control.AllowedFeatures

class ImpactTorviTecFragment : BaseTorviTecFragment() {
    override fun placeHolderIconRes() =
        if (AllowedFeatures.isGlobalTrader()) R.drawable.ic_global_no_results_found else R.drawable.ic_no_results_found

    override fun rowLayout(): Layout2<BaseRow<*, *>> = BaseLayoutManager.getRecurringInvestmentsImpactLayout()

    /**
     * Falls back to the impact_cd row when the AllowedFeatures check is false.
     */
    override fun rowLayoutRes() =
        if (AllowedFeatures.isHsbcGlobalTraderOnly()) R.layout.impact_hsbc_order_row else R.layout.impact_cd_order_row

    override fun removeDivider() = true
}
