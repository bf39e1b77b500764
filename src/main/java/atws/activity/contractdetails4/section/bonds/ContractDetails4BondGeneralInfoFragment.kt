/*
 * General info section: shows BondDataField.GENERAL_EXTENDED in a two-column grid of vertical
 * field items and uses the company name as title. Its subscription requests contract details when
 * it starts, only for bonds and bills and only until an answer or error arrives. A result is
 * stored on the record at once, while detailsLoaded and the fragment refresh are posted through
 * BaseTwsPlatform.post.
 */
package atws.activity.contractdetails4.section.bonds

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.contractdetails.BondDataField
import atws.activity.contractdetails.ContractDetailsModel
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.BaseTwsPlatform
import app.columnids.FieldBitSet
import app.columnids.FlagSet
import app.columnids.MarketField
import app.contract3.ContractDetails
import app.contract3.RecordListener
import app.contract3.SecType
import control.MktDataChangeSet
import control.Record
import subscriptions.AsxSubscription
import utils.CommonUtils2
class ContractDetails4BondGeneralInfoFragment : ContractDetails4BondBaseSectionFragment<ContractDetails4BondGeneralInfoFragment.GeneralInfoSubscription>() {

    override fun loggerName(): String = "ContractDetails4BondGeneralInfoFragment"

    /**
     * Collapsed and expanded lists are the same and expandingFields is false, so the toggle never
     * changes what is shown.
     */
    override fun collapsedFields(): List<BondDataField> = BondDataField.GENERAL_EXTENDED

    override fun expandedFields(): List<BondDataField> = BondDataField.GENERAL_EXTENDED

    /**
     * Fields fill rows left to right: five fields give three rows, the last with one cell.
     */
    override fun rvLayoutManager(context: Context): RecyclerView.LayoutManager = GridLayoutManager(context, 2)

    /**
     * 0 makes the base skip the static title; updateFromRecordUi sets it from the company name.
     */
    override fun sectionTitleRes(): Int = 0

    override fun updateFromRecordUi(record: Record, changeSet: MktDataChangeSet?) {
        super.updateFromRecordUi(record, changeSet)
        // An empty name keeps the previous title; any non-empty name replaces it on each update.
        record.companyName.let {
            if (CommonUtils2.isNotEmpty(it)) {
                setSectionTitle(it)
            }
        }
    }

    override fun createSubscriptionImpl(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, contractDetailsData: ContractDetailsModel, vararg extraData: Any?): GeneralInfoSubscription {
        return GeneralInfoSubscription(key, fragLogic, contractDetailsData, fragLogic.sectionDescriptor)
    }

    override fun bondFieldLayoutRes() = R.layout.contract_details_4_bond_vertical_field

    override fun expandingFields() = false

    class GeneralInfoSubscription(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, cdData: ContractDetailsModel, sectionDescriptor: ContractDetails4SectionDescriptor)
        : AsxSubscription(key, fragLogic, cdData, sectionDescriptor) {

        /**
         * Set only inside posted blocks, so it stays false while a request is pending and a
         * restart in that time sends another request.
         */
        var detailsLoaded = false

        override fun loggerName(): String = "ContractDetails4BondGeneralInfoSubscription"

        override fun onSubscriptionStarted() {
            // Contract details are requested only for bonds and only until an answer arrives
            if (SecType.isBondOrBill(SecType.fromCode(recordBinder().record.secType)).not() || detailsLoaded) return
            requestContractDetails()
        }

        fun requestContractDetails() {
            val listener = object : RecordListener {
                override fun onError(reason: String) {
                    // An error also marks details as loaded, so a failed request is not repeated
                    // on later starts.
                    BaseTwsPlatform.post { detailsLoaded = true }
                }

                override fun onRecord(contractDetails: ContractDetails) {
                    // The record gets the details immediately on the listener's thread; only the
                    // flag and the UI refresh are posted.
                    recordBinder().record.setContractDetails(contractDetails)
                    BaseTwsPlatform.post {
                        detailsLoaded = true
                        val f = recordBinder().fragment
                        // Skipped when no fragment is bound to the record binder.
                        f?.updateFromRecordUi(recordBinder().record, null)
                    }
                }
            }
            // Asks only for the CONTRACT_DESCRIPTION market field, passed as a Base64-encoded
            // field bit set.
            recordBinder().record.forceContractDetails(listener, FieldBitSet.toBase64(FieldBitSet.fromFieldSet(FlagSet(MarketField.CONTRACT_DESCRIPTION))))
        }
    }
}
