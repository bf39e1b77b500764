/*
 * Hosts the CalteLor screen as one section of the contract details page, with per-section state
 * kept in a ContractDetails4SectionFragLogic that is built from the fragment arguments when the
 * fragment attaches and dropped when it is destroyed. That logic supplies the subscription host,
 * sets up the root view and owns a refresh receiver. The subscription key carries the section's
 * conidExchange, so each contract gets its own key. The nested subscription registers itself with
 * the host at the section's carousel index as soon as it is built.
 */
package atws.activity.contractdetails4.section

import android.content.Context
import android.os.Bundle
import android.view.View

import atws.activity.contractdetails.SubscriptionHost
import atws.activity.contractdetails4.SectionDelegate
import atws.activity.caltelor.ConidExchangeInfo
import atws.activity.caltelor.CalteLorFragment
import atws.shared.activity.base.BaseSubscription

class ContractDetails4CalteLorFragment : CalteLorFragment(), SectionDelegate {

    override fun createSubscriptionKeyImpl(className: String, cookie: BaseSubscription.SubscriptionKey?, activityCount: Int): BaseSubscription.SubscriptionKey {
        // Appends the conidExchange to the class name, so class name Foo and conidExchange c give
        // the key name Foo_c; fragmentLogic() throws if this runs before onAttach or after
        // onDestroy.
        return super.createSubscriptionKeyImpl("${className}_${fragmentLogic().conidExchange}", cookie, activityCount)
    }

    var fragLogic: ContractDetails4SectionFragLogic? = null
    fun fragmentLogic(): ContractDetails4SectionFragLogic = fragLogic ?: throw IllegalStateException("Fragment logic was not initialized")

    override fun onAttach(context: Context) {
        // Assigned before super.onAttach so that anything the base class reaches during attach
        // through fragmentLogic() or subscriptionManager() already finds the logic set.
        fragLogic = ContractDetails4SectionFragLogic(arguments, this)

        super.onAttach(context)
    }

    override fun onDestroy() {
        fragLogic?.detachFragment()
        // Clearing the field makes fragmentLogic() throw and subscriptionManager() return null
        // from here on.
        fragLogic = null

        super.onDestroy()
    }

    override fun onDestroyViewGuarded() {
        fragLogic?.unregisterRefreshReceiver()

        super.onDestroyViewGuarded()
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        // Runs after super, so the base class has finished its own view setup before the section
        // logic adjusts the root view.
        fragLogic?.setupRootView(view)
    }

    override fun subscriptionManager(): SubscriptionHost? {
        return fragLogic?.subscriptionManager
    }

    /**
     * Null arguments raise IllegalArgumentException; a null fragLogic is passed through and only
     * makes registration fail with a logged error.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): app.caltelor.CalteLorSubscription {
        return CalteLorSubscription(key,
                ConidExchangeInfo.fromBundle(arguments
                        ?: throw java.lang.IllegalArgumentException("Can not create ContractDetails4CalteLorSubscription")),
                fragLogic
        )
    }

    override fun loggerName(): String {
        return "ContractDetails4FutureSpreadFragment"
    }

    class CalteLorSubscription(key: BaseSubscription.SubscriptionKey, calteLorParams: ConidExchangeInfo, logic: ContractDetails4SectionFragLogic?)
        : app.caltelor.CalteLorSubscription(key, calteLorParams) {

        init {
            // Registration happens in the constructor; with no logic or no host the subscription
            // is left unregistered and only an error is logged.
            val subscriptionHost = logic?.subscriptionManager
            if (subscriptionHost != null) {
                subscriptionHost.registerSubscription(this, logic!!.carouselIdx)
            } else {
                logger.err(".constructor can't register subscription. CD subscription manager was not found")
            }
        }

        override fun loggerName(): String {
            return "ContractDetails4FutureSpreadSubscription"
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
