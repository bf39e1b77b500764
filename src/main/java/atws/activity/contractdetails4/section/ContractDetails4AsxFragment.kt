/*
 * Shows the ASX data section of contract details. The view is inflated hidden, and the first
 * record update that carries ASX data fills its rows from the record and makes it visible. The
 * uiInitialized flag limits that filling to once per view. Destroying the view clears both the
 * view reference and the flag, so a recreated view is filled again. The section's subscription is
 * an AsxSubscription that receives the section descriptor from the fragment logic.
 */
package atws.activity.contractdetails4.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import subscriptions.AsxSubscription
import atws.activity.contractdetails.ContractDetailsModel
import atws.activity.contractdetails2.AsxDataSectionWrapper
import atws.activity.contractdetails4.ContractDetails4BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.BaseUIUtil
import control.MktDataChangeSet
import control.Record
import java.util.concurrent.atomic.AtomicBoolean

class ContractDetails4AsxFragment : ContractDetails4BaseFragment<AsxSubscription>() {
    var contentView: View? = null
    // Set once the ASX rows have been added to the current view
    val uiInitialized = AtomicBoolean()

    /**
     * Inflates without attaching to the container and starts hidden, so an empty section never
     * shows before ASX data arrives.
     */
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.contract_details_4_asx_section, container, false).also {
            BaseUIUtil.setVisible(it, false)
            contentView = it
        }
    }

    override fun loggerName(): String = "ContractDetails4AsxFragment"

    override fun onDestroyViewGuarded() {
        contentView = null
        // Resetting the flag lets the next view built for this fragment be filled again on its
        // first update that carries ASX data.
        uiInitialized.set(false)
        super.onDestroyViewGuarded()
    }

    override fun updateFromRecordUi(rec: Record, mktDataChange: MktDataChangeSet?) {
        // getAndSet(true) tests and claims the one-time fill in one step, so later updates add no
        // duplicate rows. Because of the short-circuit, records with null asxData leave the flag
        // unset and the view hidden.
        contentView?.let { view ->
            if (rec.asxData != null && !uiInitialized.getAndSet(true)) {
                AsxDataSectionWrapper.populateFields(
                    layoutInflater,
                    view.findViewById(R.id.container),
                    R.layout.contract_details_4_asx_data_row,
                    rec)
                BaseUIUtil.setVisible(view, true)
            }
        }
    }

    override fun createSubscriptionImpl(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic,
                                        contractDetailsData: ContractDetailsModel, vararg extraData: Any?): AsxSubscription =
            AsxSubscription(key, fragLogic, contractDetailsData, fragLogic.sectionDescriptor)
}
