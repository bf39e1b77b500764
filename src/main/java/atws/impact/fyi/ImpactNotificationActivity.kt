/*
 * Hosts `ImpactNotificationFragment` with a back-only title bar, with no navigation menu and with
 * the trade launchpad disabled.
 */
package atws.impact.fyi

import android.os.Bundle
import atws.activity.fyi.BaseNotificationActivity
import atws.app.R

class ImpactNotificationActivity : BaseNotificationActivity<ImpactNotificationFragment>() {

    override fun createFragment() = ImpactNotificationFragment().also {
        // The launching intent's extras become the fragment's arguments, so the caller's
        // parameters reach it.
        it.arguments = intent.extras
    }

    override fun allowShowNavMenu(): Boolean = false

    override fun customTitleLayoutId(): Int = R.layout.window_title_nofyi_back

    override fun enableImpactTradeLaunchpad(): Boolean = false

    override fun onCreateGuarded(bundle: Bundle?) {
        super.onCreateGuarded(bundle)
        // Every toolbar gets the same handler, so tapping any navigation view goes back.
        twsToolbars.forEach { toolbar ->
            toolbar.getNavigationView()?.setOnClickListener {
                onBackPressed()
            }
        }
    }
}
