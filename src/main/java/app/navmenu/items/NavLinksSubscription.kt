/*
 * Ties a nav menu links helper to the fragment that hosts it and asks the helper to init the links
 * once per subscription. Links are requested on subscribe if a LinksHost fragment is already
 * bound, or when such a fragment binds while subscribed. The linksRequested flag stops double
 * requests and is reset on unsubscribe.
 */
package app.navmenu.items

import android.app.Activity
import androidx.core.os.bundleOf
import atws.activity.base.BaseActivityDelegate
import atws.activity.navmenu.NavMenuLinksLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.activity.links.LinksHost

class NavLinksSubscription(key: SubscriptionKey, private val helper: NavMenuLinksLogic, private val linksType: String) : BaseSubscription<Activity>(key, true) {

    /**
     * Becomes true once helper.init has run in the current subscription.
     */
    private var linksRequested: Boolean = false

    override fun onFragmentUnbound(fragment: BaseActivityDelegate<*>) {
        // The helper drops its host before the base class unbinds the fragment.
        helper.detachHost()
        super.onFragmentUnbound(fragment)
    }

    override fun onUnsubscribe() {
        linksRequested = false
    }

    override fun onSubscribe() {
        openLinks()
    }

    fun getHelper() = helper

    fun openLinks() {
        if (linksRequested) return
        fragment?.let {
            if (it is LinksHost) {
                helper.init(it, bundleOf("atws.activity.links.linksType" to linksType))
                linksRequested = true
            }
        }
    }

    override fun onFragmentBound(fragment: BaseActivityDelegate<*>) {
        super.onFragmentBound(fragment)
        if (fragment is LinksHost) {
            // The host is set on every bind, even when the links were already requested.
            helper.host = fragment
            if (isSubscribed && !linksRequested) {
                helper.init(fragment, bundleOf("atws.activity.links.linksType" to linksType))
                linksRequested = true
            }
        }
    }

    /**
     * No activity-level work is needed, so both activity callbacks are left empty.
     */
    override fun onActivityBound(activity: Activity) {

    }

    override fun onActivityUnbound(activity: Activity) {

    }

}
