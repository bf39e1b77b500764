/*
 * Base for full-screen activities that host one post-trade fragment and refresh that fragment when
 * a new intent arrives.
 */
package atws.activity.orders

import android.content.Intent
import android.os.Bundle

import atws.activity.base.BaseSingleFragmentActivity

abstract class BasePostTradeExperienceActivity<U : BasePostTradeExperienceFragment<*>> : BaseSingleFragmentActivity<U>() {

    override fun supportsTheming() = true
    override fun allowSmsToLorvaViaAds() = false
    override fun canShowNavigationCes() = false

    override fun onCreateGuarded(bundle: Bundle?) {
        setFeatureFullscreen()
        super.onCreateGuarded(bundle)
    }

    override fun onNewIntentGuarded(intent: Intent) {
        super.onNewIntentGuarded(intent)

        fragment()?.let {
            // The arguments are swapped before the two calls so that the fragment and its
            // recreated subscription read the new intent's extras; with no fragment attached
            // nothing happens.
            it.arguments = intent.extras
            it.onNewIntent()
            it.recreateSubscription()
        }
    }
}
