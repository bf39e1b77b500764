/*
 * Price panel for contract details that turns off the base panel's extras and, each time a record
 * is applied, also refreshes a ContractInfoBar built on the same panel view.
 */
package atws.activity.contractdetails

import android.view.View
import androidx.fragment.app.FragmentActivity
import atws.activity.contractdetails2.ContractDetailsActivity2
import control.Record

class ContractDetailsPricePanelViewModel(
    activity: FragmentActivity,
    pricePanel: View,
    contractDetailsData: ContractDetailsModel
) : PricePanelViewModel(activity, pricePanel, contractDetailsData.contract, false) {

    init {
        // Runs before contractPanel is assigned, because Kotlin runs initializers in declaration
        // order.
        disableExtras()
    }

    private val contractPanel = ContractDetailsActivity2.ContractInfoBar(pricePanel, activity, contractDetailsData.record)

    override fun applyRecord(record: Record, subscriptionKey: Int) {
        super.applyRecord(record, subscriptionKey)
        contractPanel.updateInfoBar(record)
    }
}
