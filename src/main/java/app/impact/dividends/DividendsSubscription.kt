/*
 * Loads the dividends of one contract and feeds them to a DividendsFragment. Subscribing starts
 * the request, and the result is posted through BaseTwsPlatform, appended to a cached list and
 * shown if a DividendsFragment is attached. A fragment that binds later gets the cached dividends,
 * or a loading state when the cache is empty. Unsubscribing empties the cache, so the next
 * subscribe starts from an empty list.
 */
package app.impact.dividends

import android.app.Activity
import atws.activity.base.BaseActivityDelegate
import atws.impact.dividends.DividendsFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateDialogSubscription
import atws.shared.app.BaseTwsPlatform
import control.Control
import dividends.ContractAdjustment

class DividendsSubscription(
        private val conIdEx: String,
        subscriptionKey: BaseSubscription.SubscriptionKey) : StateDialogSubscription<Activity>(subscriptionKey) {

    private val dividends = mutableListOf<ContractAdjustment>()

    override fun onSubscribe() {
        Control.getInstance().requestDividends(conIdEx) {
            Companion.onDividendsLoaded(this, it)
        }
    }

    override fun onUnsubscribe() {
        dividends.clear()
    }

    override fun beforeSubscriptionBind(fragment: BaseActivityDelegate<*>) {
        super.beforeSubscriptionBind(fragment)
        // The bound fragment is cast to DividendsFragment in both branches, so binding any other
        // fragment type throws.
        if (dividends.isNotEmpty()) {
            (fragment as DividendsFragment).displayDividends(dividends)
        } else {
            (fragment as DividendsFragment).displayLoading()
        }
    }

    companion object {
        fun onDividendsLoaded(subscription: DividendsSubscription, dividends: List<ContractAdjustment>) {
            BaseTwsPlatform.post { deliverDividends(subscription, dividends) }
        }

        private fun deliverDividends(subscription: DividendsSubscription,
                                     dividends: List<ContractAdjustment>) {
            // Appends rather than replaces, so the cache keeps every delivered batch until
            // onUnsubscribe clears it; only this batch goes to the fragment.
            subscription.dividends.addAll(dividends)
            if (subscription.fragment is DividendsFragment) {
                (subscription.fragment as DividendsFragment).displayDividends(dividends)
            }
        }
    }
}
