/*
 * Plugs the Impact types into the base FYI list: `ImpactDisclaimerPresenter` is the subscription
 * and `ImpactFyiListLogic` drives the list.
 */
package atws.impact.fyi

import app.impact.fyi.ImpactDisclaimerPresenter
import app.impact.fyi.ImpactFyiListLogic
import atws.activity.fyi.BaseFyiFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.fyi.BaseFyiListLogic

class ImpactFyiFragment : BaseFyiFragment<ImpactDisclaimerPresenter>() {
    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any
    ): ImpactDisclaimerPresenter = ImpactDisclaimerPresenter(key)

    override fun createListLogic(): BaseFyiListLogic {
        return ImpactFyiListLogic(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
