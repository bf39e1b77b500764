/*
 * Shows the user's positions in one contract as a section of the contract details screen, on top
 * of ContractDetailsBasePositionFragment with section-specific layouts. A
 * ContractDetails4SectionFragLogic created in onAttach supplies the contract details model,
 * record, section descriptor and subscription host. PositionSubscription registers with the host
 * under the carousel index and owns a RecordFragmentBinder built from the record, the descriptor's
 * market-data flags and the partition tag set. Subscribing and unsubscribing are delegated to that
 * binder instead of the base class, and binding attaches the fragment to the binder while
 * unbinding clears it.
 */
package atws.activity.contractdetails4.section

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseActivityDelegate
import atws.activity.contractdetails.BottomSheetToHeaderViewModel
import atws.activity.contractdetails.ContractDetailsBasePositionFragment
import atws.activity.contractdetails.ContractDetailsModel
import atws.activity.contractdetails.SubscriptionHost
import atws.activity.contractdetails4.SectionDelegate
import atws.activity.contractdetails4.RecordFragmentBinder
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import app.columnids.FlagSet
import control.Control
import control.MktDataChangeSet
import control.Record
import portfolio.TagSet

class ContractDetails4PositionSectionFragment: ContractDetailsBasePositionFragment<ContractDetails4PositionSectionFragment.PositionSubscription, BottomSheetToHeaderViewModel>(), SectionDelegate {
    var fragLogic: ContractDetails4SectionFragLogic? = null

    override fun createSubscriptionKeyImpl(className: String, key: BaseSubscription.SubscriptionKey?, activityCount: Int): BaseSubscription.SubscriptionKey
            = super.createSubscriptionKeyImpl(className + "_" + fragmentLogic().conidExchange, key, activityCount)

    fun fragmentLogic() = fragLogic ?: throw IllegalStateException("Fragment logic was not initialized")

    override fun onAttach(context: Context) {
        fragLogic = ContractDetails4SectionFragLogic(arguments, this)
        super.onAttach(context)
    }

    /**
     * Fills the base fragment's model, selected contract and record from the logic;
     * fragmentLogic() throws before onAttach, and record throws when no conid-exchange argument
     * produced a record.
     */
    override fun onCreateGuardedImpl(savedInstanceState: Bundle?) {
        setContractDetailsData(fragmentLogic().contractDetailsData)
        setContractSelectedParcelable(getContractDetailsData()?.dataSource)
        setRecord(fragmentLogic().record)
    }

    override fun partitionHeaderLayoutId() = R.layout.contract_details_4_partition_header

    override fun partitionHolderLayoutId() = R.layout.contract_details_4_partition_holder

    override fun positionHolderLayoutId() = R.layout.contract_details_4_position_holder

    override fun subscriptionManager(): SubscriptionHost? = fragmentLogic().subscriptionManager

    override fun buttonsDecoration(): RecyclerView.ItemDecoration? = null

    override fun createSubscriptionImpl(key: BaseSubscription.SubscriptionKey, contractDetailsData: ContractDetailsModel) =
            PositionSubscription(key, fragmentLogic(), contractDetailsData, fragmentLogic().sectionDescriptor)

    override fun loggerName() = "ContractDetails4PositionSectionFragment"

    /**
     * The inflater argument goes unused here; the fragment's own layoutInflater property is passed
     * instead, as in createPartitionWrapper.
     */
    override fun createPositionWrapper(parentView: View, inflater: LayoutInflater): PositionWrapper = PositionWrapper(parentView, layoutInflater)

    override fun createPartitionWrapper(parentView: View, inflater: LayoutInflater, allocationId: String): PositionWrapper =
            AllocationWrapper(parentView, layoutInflater, allocationId)

    override fun headerViewModelClass() = BottomSheetToHeaderViewModel::class.java

    /**
     * Names the base class explicitly so its implementation is the one used for record updates.
     */
    override fun updateFromRecordUi(record: Record, changeSet: MktDataChangeSet?) {
        super<ContractDetailsBasePositionFragment>.updateFromRecordUi(record, changeSet)
    }

    class PositionSubscription(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, val cdData: ContractDetailsModel, val sectionDescriptor: ContractDetails4SectionDescriptor) :
            ContractDetailsBasePositionFragment.PositionSubscription(key, cdData) {

        /**
         * Assigned at the end of init, after the subscription has registered with the host.
         */
        val marketDataHandler: RecordFragmentBinder

        /**
         * Partition tags come from the section descriptor only when Control allows partitions,
         * otherwise an empty TagSet; the getter recomputes on each read.
         */
        override val portfolio: TagSet
            get() {
                return if (Control.getInstance().getAllowedFeatures().allowPartitions()) {
                    sectionDescriptor.sectionPartitionFlags(cdData)
                } else TagSet()
            }

        /**
         * Market data is subscribed through the binder alone; the base onSubscribe is not called.
         */
        override fun onSubscribe() {
            marketDataHandler.subscribe()
        }

        /**
         * Mirrors onSubscribe: only the binder unsubscribes, the base onUnsubscribe is not called.
         */
        override fun onUnsubscribe() {
            marketDataHandler.unsubscribe()
        }

        override fun loggerName(): String {
            return "ContractDetails4PositionSectionSubscription"
        }

        override fun buildColumns(): FlagSet {
            return sectionDescriptor.sectionMktDataFlags(cdData)
        }

        /**
         * The casts expect the bound delegate to be a ContractDetailsBasePositionFragment that is
         * also a SectionDelegate, as this section fragment is; any other type throws
         * ClassCastException.
         */
        override fun beforeSubscriptionBind(frag: BaseActivityDelegate<*>) {
            setParentFragment(frag as ContractDetailsBasePositionFragment<*, *>)
            marketDataHandler.attachFragment(frag as SectionDelegate)
        }

        /**
         * The binder drops the fragment before the base unbinding runs.
         */
        override fun onUnbindSubscription(frag: BaseActivityDelegate<*>) {
            marketDataHandler.clearFragment()
            super.onUnbindSubscription(frag)
        }

        /**
         * registerSubscription receives this object before marketDataHandler is assigned a few
         * lines below.
         */
        init {
            val y = fragLogic.subscriptionManager
            if (y != null) {
                y.registerSubscription(this, fragLogic.carouselIdx)
            } else {
                logger.err(".constructor can't register subscription. CD subscription manager was not found")
            }

            val record = cdData.record
            // buildColumns and portfolio are evaluated once here, so the binder keeps the flags
            // and tags current at construction.
            marketDataHandler = RecordFragmentBinder(record, buildColumns(), portfolio)
        }
    }
}
