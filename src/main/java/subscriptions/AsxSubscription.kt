package subscriptions

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import app.columnids.FlagSet
import app.contract3.ComboContract
import app.contract3.ContractDetailsLauncher
import atws.activity.base.BaseActivityDelegate
import atws.activity.contractdetails.ContractDetailsModel
import atws.activity.contractdetails4.RecordFragment
import atws.activity.contractdetails4.RecordFragmentBinder
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateDialogSubscription
import control.Record
import portfolio.TagSet

/**
 * Subscription of a contract details section: it feeds the section fragment with the market data
 * and portfolio flags that the section descriptor asks for, through a [RecordFragmentBinder].
 */
open class AsxSubscription(
    key: BaseSubscription.SubscriptionKey,
    val logic: ContractDetails4SectionFragLogic,
    val contractDetailsData: ContractDetailsModel,
    val sectionDescriptor: ContractDetails4SectionDescriptor
) : StateDialogSubscription<Activity>(key) {

    private var m_recordBinder: RecordFragmentBinder? = null

    /**
     * When false, the subclass requests its data itself and the record binder is not subscribed.
     */
    open val isAutoSubscribe: Boolean
        get() = true

    init {
        logic.subscriptionManager?.registerSubscription(this, logic.carouselIdx)
            ?: logger.err(".constructor can't register subscription. CD subscription manager was not found")
    }

    /**
     * The binder of the section's record, created on first use.
     */
    fun recordBinder(): RecordFragmentBinder = m_recordBinder
        ?: createUnderlyingSection(contractDetailsData.record, sectionDescriptor.sectionMktDataFlags(contractDetailsData),
            sectionDescriptor.sectionPartitionFlags(contractDetailsData)).also { m_recordBinder = it }

    open fun createUnderlyingSection(record: Record, flagSet: FlagSet, tagSet: TagSet): RecordFragmentBinder =
        RecordFragmentBinder(record, flagSet, tagSet)

    override fun onSubscribe() {
        if (isAutoSubscribe) {
            recordBinder().subscribe()
        }
        resumeUnderlying()
        onSubscriptionStarted()
    }

    override fun onUnsubscribe() {
        if (isAutoSubscribe) {
            recordBinder().unsubscribe()
        }
        suspendUnderlying()
        onSubscriptionStopped()
    }

    /**
     * Called after the section's data were requested.
     */
    open fun onSubscriptionStarted() {
        logger.log(".onSubscriptionStarted", true)
    }

    /**
     * Called after the section's data were released.
     */
    open fun onSubscriptionStopped() {
        logger.log(".onSubscriptionStopped", true)
    }

    /**
     * Subscribes the data of an underlying or related contract next to the section's own record.
     */
    open fun resumeUnderlying() {
        logger.log(".resumeUnderlying: no underlying data", true)
    }

    /**
     * Releases the data of an underlying or related contract.
     */
    open fun suspendUnderlying() {
        logger.log(".suspendUnderlying: no underlying data", true)
    }

    /**
     * The section fragment is bound: the record binder fills it at once and then feeds it.
     */
    override fun beforeSubscriptionBind(delegate: BaseActivityDelegate<*>) {
        (delegate as? RecordFragment)?.let { recordBinder().attachFragment(it) }
    }

    /**
     * The section fragment is gone: the binder keeps no reference to it.
     */
    override fun onUnbindSubscription(fragmentController: BaseActivityDelegate<*>) {
        m_recordBinder?.clearFragment()
    }

    /**
     * Opens the contract details of another contract (a leg, the flipped contract) of the section's
     * contract; that contract's record keeps the parent's conid.
     */
    fun subscribeConidEx(conidEx: String, parentConid: Int, callback: Runnable?, flag: Boolean) {
        val activity = fragment?.fragment?.activity as FragmentActivity?
        if (activity == null) {
            logger.err(".subscribeConidEx: no activity for $conidEx")
            return
        }
        ContractDetailsLauncher.loadRecord(conidEx).setParentContract(ComboContract(parentConid, null))
        ContractDetailsLauncher().openWithFlag(ActionProgressState(), activity, conidEx, null, callback, flag)
    }

    /**
     * Loads the record of the contract and, once the launcher finds it can be shown, runs the
     * callback for it (the launcher opens the contract details itself when there is no callback).
     */
    fun runForContract(conidEx: String, secType: String?, callback: Runnable?, flag: Boolean) {
        val activity = fragment?.fragment?.activity as FragmentActivity?
        if (activity == null) {
            logger.err(".runForContract: no activity for $conidEx")
            return
        }
        ContractDetailsLauncher().openWithFlag(ActionProgressState(), activity, conidEx, secType, callback, flag)
    }

    override fun loggerName(): String = "AsxSubscription"
}
