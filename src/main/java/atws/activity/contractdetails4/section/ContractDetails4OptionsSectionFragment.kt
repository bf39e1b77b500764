/*
 * Hosts an options-chain web app as one section of the contract details screen, with a
 * ContractDetails4SectionFragLogic created in onAttach supplying the arguments, the contract key
 * and the subscription host. Subscription keys are made per contract by appending the
 * conid-exchange string, and each OptionsSubscription registers itself with the host under the
 * carousel index when it is constructed. A back press raised by the web app sets backPressed
 * before calling the activity's onBackPressed, so the fragment's next onBackPressed consumes that
 * flag once and returns false. Refresh broadcasts clear isSubscribed on the live subscription.
 */
package atws.activity.contractdetails4.section

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import atws.activity.base.BaseActivity
import atws.activity.combo.webapp.WebAppComboFragment
import atws.activity.contractdetails.SubscriptionHost
import atws.activity.contractdetails4.SectionDelegate
import atws.app.R
import atws.app.TwsApp
import atws.shared.activity.base.BaseSubscription
import atws.shared.persistent.TwsPersistentSettings
import combo2.ComboSubscription

class ContractDetails4OptionsSectionFragment : WebAppComboFragment<ContractDetails4OptionsSectionFragment.OptionsSubscription>(), SectionDelegate {
    var fragLogic: ContractDetails4SectionFragLogic? = null

    /**
     * Appending conidExchange keeps keys of different contracts apart, e.g. class name X with
     * conidExchange "123" gives "X_123"; it calls fragmentLogic(), so it throws if used before
     * onAttach.
     */
    override fun createSubscriptionKeyImpl(className: String, key: BaseSubscription.SubscriptionKey?, activityCount: Int): BaseSubscription.SubscriptionKey
     = super.createSubscriptionKeyImpl(className + "_" + fragmentLogic().conidExchange, key, activityCount)

    fun fragmentLogic() = fragLogic ?: throw IllegalStateException("Fragment logic was not initialized")

    /**
     * fragLogic is created before super.onAttach so that createSubscriptionKeyImpl and
     * subscriptionManager, which need it, work from then on.
     */
    override fun onAttach(context: Context) {
        fragLogic = ContractDetails4SectionFragLogic(arguments, this)
        super.onAttach(context)
    }

    /**
     * When finishActivity has set backPressed, this call is the echo of that activity back press:
     * the flag is reset and false returned, skipping the base handling once; with no subscription
     * the base handling applies.
     */
    override fun onBackPressed(): Boolean = subscription?.let {
        if (it.backPressed) {
            it.backPressed = false
            return false
        }
        return super<WebAppComboFragment>.onBackPressed()
    } ?: super<WebAppComboFragment>.onBackPressed()

    override fun onCreateGuarded(bundle: Bundle?) {
        super.onCreateGuarded(bundle)
        val s = getOrCreateSubscription()
        // On a fresh creation with no saved state, a reused subscription still flagged as
        // subscribed has the flag cleared so it is not taken as already subscribed.
        if (bundle == null && s.isSubscribed) {
            s.isSubscribed = false
        }
    }

    /**
     * Detaching first makes the refresh receiver's fragment reference null, so late broadcasts no
     * longer reach this fragment.
     */
    override fun onDestroy() {
        fragLogic?.detachFragment()
        fragLogic = null
        super.onDestroy()
    }

    override fun onDestroyView() = super.onDestroyView()

    /**
     * Pairs with setupRootView in onViewCreatedGuarded, which registers the receiver; both follow
     * the view lifecycle.
     */
    override fun onDestroyViewGuarded() {
        fragLogic?.unregisterRefreshReceiver()
        super.onDestroyViewGuarded()
    }

    /**
     * Returning true makes the logic build a refresh receiver for this fragment.
     */
    override fun notifyRefresh() = true

    override fun onTabRefresh() {
        subscription?.let {
            if(it.isSubscribed) {
                it.isSubscribed = false
            }
        }
    }

    override fun onViewCreatedGuarded(view: View, bundle: Bundle?) {
        super.onViewCreatedGuarded(view, bundle)
        fragLogic?.setupRootView(view)
    }

    override fun showDisclaimer() = !TwsPersistentSettings.instance.isShowLegacyOptionChains && super.showDisclaimer()

    override fun subscriptionManager(): SubscriptionHost? = fragmentLogic().subscriptionManager

    override fun loggerName() = "ContractDetails4OptionsSectionFragment"

    override fun createSubscriptionInstance(key: BaseSubscription.SubscriptionKey, args: Bundle) =
            OptionsSubscription(key, fragmentLogic(), args)

    override fun getWebDrivenLayout(): Int = R.layout.web_driven_layout_nestedscroll_webview_notify

    /**
     * Registration runs in init, so it needs the fragment's context to be a SubscriptionHost at
     * construction; otherwise only an error is logged and the subscription stays unregistered.
     */
    class OptionsSubscription(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, args: Bundle) : ComboSubscription(key, args) {
        var backPressed = false

        override fun loggerName() = "OptionSectionRestWebappSubscription"

        init {
            val y = fragLogic.subscriptionManager
            if (y != null) {
                y.registerSubscription(this, fragLogic.carouselIdx)
            } else {
                logger.err(".constructor can't register subscription. CD subscription manager was not found")
            }
        }

        /**
         * Instead of scrolling, sends a local MAXIMIZE_SPACE_FOR_CONTENT broadcast for the host
         * screen and returns null.
         */
        override fun scrollWebAppToTop(): String? {
            val context = TwsApp.getInstance().applicationContext
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("MAXIMIZE_SPACE_FOR_CONTENT"))
            return null
        }

        /**
         * The flag is read by the fragment's onBackPressed, which the activity back press reaches.
         */
        override fun finishActivity(activity: BaseActivity<*>) {
            backPressed = true
            activity.onBackPressed()
        }

        /**
         * With legacy option chains turned on, this subscription never subscribes, whatever the
         * base class allows.
         */
        override fun canSubscribe(): Boolean = !TwsPersistentSettings.instance.isShowLegacyOptionChains && super.canSubscribe()
    }
}
