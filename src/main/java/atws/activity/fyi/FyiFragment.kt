/*
 * Provides the FYI page by plugging FyiListLogicImpl list logic and a FyiSubscription, built from
 * the given key, into the generic FYI fragment base.
 */
package atws.activity.fyi

import atws.shared.activity.base.BaseSubscription
import atws.shared.fyi.BaseFyiListLogic
import atws.shared.fyi.FyiListLogicImpl
import subscription.FyiSubscription

class FyiFragment : BaseFyiFragment<FyiSubscription>() {
    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun createListLogic(): BaseFyiListLogic = FyiListLogicImpl(this)

    /**
     * Any extra data is ignored; only the key goes into the subscription.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): FyiSubscription = FyiSubscription(key)
}
