/*
 * Standard variant of the TorviTec list that keeps the dividers, uses the recurring-investment row
 * and layout, and shows one fixed empty-state icon; it also implements ConfigMenuHost.
 */
package atws.activity.recurringinvesttment

import atws.app.R
import atws.shared.activity.configmenu.ConfigMenuHost
import atws.shared.ui.table.BaseLayoutManager
import atws.shared.ui.table.Layout2
import app.model.BaseRow

class TwsTorviTecFragment : BaseTorviTecFragment(), ConfigMenuHost {
    override fun rowLayout(): Layout2<BaseRow<*, *>> = BaseLayoutManager.getRecurringInvestmentsLayout()

    override fun placeHolderIconRes(): Int = R.drawable.ibkr_empty_colored

    override fun removeDivider() = false

    override fun rowLayoutRes(): Int = R.layout.recurring_investment_row
}
