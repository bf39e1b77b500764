/*
 * Base for contract details section fragments. onAttach builds the section logic from the fragment
 * arguments, and every subscription, its key and its manager are then taken from that logic.
 * Subclasses implement createSubscriptionImpl and receive the logic and its contract details data
 * together with the key. The logic must exist before onCreateGuarded asks for the subscription,
 * which the fragment lifecycle's attach-before-create order provides.
 */
package atws.activity.contractdetails4

import android.content.Context
import android.os.Bundle
import atws.activity.base.BaseFragment
import atws.activity.contractdetails.ContractDetailsModel
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.shared.activity.base.BaseSubscription

abstract class ContractDetails4BaseFragment<SubscT : BaseSubscription<*>> : BaseFragment<SubscT>(), SectionDelegate {
    private var fragLogic: ContractDetails4SectionFragLogic? = null

    abstract fun createSubscriptionImpl(
        subscrKey: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        cdData: ContractDetailsModel,
        vararg extraData: Any?
    ): SubscT?

    // extraData is handed over as one element, not spread
    final override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any
    ) = createSubscriptionImpl(key, fragmentLogic(), fragmentLogic().contractDetailsData, extraData)

    /**
     * Appending conidExchange to the class name gives each contract its own key, so two instances
     * of one section class for different contracts don't share a subscription.
     */
    override fun createSubscriptionKeyImpl(
        className: String,
        tag: BaseSubscription.SubscriptionKey?,
        activityCount: Int
    ): BaseSubscription.SubscriptionKey =
        super.createSubscriptionKeyImpl(className + "_" + fragmentLogic().conidExchange, tag, activityCount)

    /**
     * Throws until onAttach has run.
     */
    fun fragmentLogic() = fragLogic ?: throw IllegalStateException("Fragment logic was not initialized")

    override fun onAttach(context: Context) {
        // Set before super.onAttach, so fragmentLogic() already works for code called during the
        // base attach.
        fragLogic = ContractDetails4SectionFragLogic(arguments, this)
        super.onAttach(context)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        getOrCreateSubscription()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun subscriptionManager() = fragmentLogic().subscriptionManager

    /**
     * Height of the contract details bottom sheet that covers the bottom of the page; a nested
     * fragment asks its parent page, and 0 when no page holds a sheet.
     */
    open fun bottomSheetHeight(): Int = (parentFragment as? ContractDetails4BaseFragment<*>)?.bottomSheetHeight() ?: 0
}
