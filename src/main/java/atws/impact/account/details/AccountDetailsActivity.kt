/*
 * Hosts one AccountDetailsFragment on a screen with no navigation menu and no trade launchpad. It
 * passes the launching intent's extras to the fragment as arguments and uses the fragment's
 * subscription as its own.
 */
package atws.impact.account.details

import android.os.Bundle
import atws.activity.base.BaseSingleFragmentActivity
import atws.app.R
import atws.shared.activity.base.BaseSubscription

class AccountDetailsActivity : BaseSingleFragmentActivity<AccountDetailsFragment>() {

    override fun createFragment(): AccountDetailsFragment {
        return AccountDetailsFragment().apply { arguments = intent.extras }
    }

    override fun customTitleLayoutId(): Int = R.layout.window_title_nofyi_privacy_back

    override fun enableImpactTradeLaunchpad(): Boolean = false

    override fun allowShowNavMenu(): Boolean = false

    override fun supportsWideScreen(): Boolean = true

    override fun supportsTheming(): Boolean = true

    /**
     * Needs the fragment to exist already, because the non-null assertion throws if fragment()
     * returns null.
     */
    override fun getSubscription(): BaseSubscription<*>? = fragment()!!.getOrCreateSubscription()

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // Tapping the toolbar's navigation view closes the screen.
        twsToolbar?.navigationView?.setOnClickListener { finish() }
    }
}
