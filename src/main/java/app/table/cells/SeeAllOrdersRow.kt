/*
 * Provides a fixed orders-table row that holds contract details data, always reports itself as
 * selected, and picks its layout by whether the Impact feature is allowed.
 */
package app.table.cells

import atws.activity.contractdetails.ContractDetailsModel
import atws.app.R
import control.AllowedFeatures
import app.jaltavio.LiveOrderRow

class SeeAllOrdersRow(val cdData: ContractDetailsModel) : LiveOrderRow(null, null) {
    companion object {
        fun getLayoutId(): Int {
            return if (AllowedFeatures.isImpact()) R.layout.contract_details_3_order_see_all_row else R.layout.contract_details_4_order_see_all_row
        }
    }

    override fun isSelected(): Boolean {
        return true
    }
}
