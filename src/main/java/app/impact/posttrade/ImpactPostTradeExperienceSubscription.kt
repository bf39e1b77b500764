/*
 * Presents order data for the post-trade experience screen. It registers itself as the order
 * preview helper's listener between bind and unbind, builds the order from the order rules, and
 * forwards failures and rule updates to the bound ImpactPostTradeExperienceFragment. Its activity,
 * view lookup and helper all return null, so it reaches the UI only through that fragment.
 */
package app.impact.posttrade

import android.app.Activity
import android.os.Bundle
import android.view.View
import atws.activity.base.BaseActivityDelegate
import atws.impact.orders.posttrade.ImpactPostTradeExperienceFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.KeyedSubscriber
import atws.shared.activity.orders.OrderFragmentCallbacks
import atws.shared.activity.orders.OrderPreviewPresenter
import atws.shared.app.BaseTwsPlatform
import app.columnids.FlagSet
import app.columnids.MarketField
import app.contract3.ComboContract
import control.Record
import orders.Order
import orders.OrderRulesResponse

class ImpactPostTradeExperienceSubscription(key: BaseSubscription.SubscriptionKey, arguments: Bundle) : OrderPreviewPresenter<Activity?>(key, arguments), OrderFragmentCallbacks {
    override fun onUnbindSubscription(fragment: BaseActivityDelegate<*>) {
        // The listener is cleared before the base unbind, so helper events stop reaching a
        // presenter whose fragment is leaving.
        getOrderPreviewHelper().setListener(null)
        super.onUnbindSubscription(fragment)
    }

    override fun beforeSubscriptionBind(fragment: BaseActivityDelegate<*>) {
        super.beforeSubscriptionBind(fragment)
        // The listener is attached only after the base binding has finished.
        getOrderPreviewHelper().setListener(this)
    }


    /**
     * The order is rebuilt from the current order rules on every call.
     */
    override fun getOrderEntryData(): Order? =
        getOrderPreviewHelper().buildOrder(getOrderRules())

    /**
     * Subscribes to last price, change and change percent only.
     */
    override fun getMarketDataFlags(): FlagSet? =
        FlagSet(MarketField.LAST_PRICE, MarketField.CHANGE, MarketField.CHANGE_PERCENT)

    override fun buildHelper(): KeyedSubscriber<Activity?, ComboContract?, Record?>? {
        return null
    }

    override fun <T : View?> findViewById(id: Int): T? {
        return null
    }

    override fun getActivity(): Activity? {
        return null
    }

    override fun loggerName(): String? {
        return "ImpactPostTradeExperienceSubscription"
    }

    override fun orderRequestFailed(error: String?) {
        // If no fragment is bound, the failure is dropped. The cast assumes the bound fragment is
        // an ImpactPostTradeExperienceFragment.
        runOnUi(Runnable {
            val fragment = getFragment()
            if (fragment != null) {
                (fragment as ImpactPostTradeExperienceFragment).orderRequestFailed()
            }
        })
    }

    /**
     * The response contents are ignored; its arrival only triggers a refresh of the fragment's
     * order data.
     */
    override fun onOrderRulesReceived(order: OrderRulesResponse?) {
        updateMainOrderFromOrderData()
    }

    override fun updateMainOrderFromOrderData() {
        // The fragment update is posted through the platform rather than run inline. A null
        // fragment at that point skips it.
        BaseTwsPlatform.post(Runnable {
            val fragment = getFragment()
            if (fragment != null) {
                (fragment as ImpactPostTradeExperienceFragment).updateOrderData()
            }
        })
    }
}
