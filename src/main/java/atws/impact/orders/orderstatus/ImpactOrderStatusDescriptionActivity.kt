/*
 * Shows the order-status description fragment in its own screen with a back-arrow title bar. The
 * toolbar's navigation view is set to act as a back press. The overrides switch on theming, wide
 * screens and transparency, and switch off the navigation menu and the trade launchpad.
 */
package atws.impact.orders.orderstatus

import android.os.Bundle
import android.view.View
import atws.activity.base.BaseSingleFragmentActivity
import atws.app.R

class ImpactOrderStatusDescriptionActivity : BaseSingleFragmentActivity<ImpactOrderStatusDescriptionFragment>() {
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // The safe calls mean no listener is set if the toolbar or its navigation view is null.
        twsToolbar?.navigationView?.setOnClickListener { onBackPressed() }
    }

    override fun createFragment(): ImpactOrderStatusDescriptionFragment {
        return ImpactOrderStatusDescriptionFragment()
    }

    override fun customTitleLayoutId(): Int {
        return R.layout.window_title_nofyi_back
    }

    override fun isTransparent(): Boolean {
        return true
    }

    override fun allowShowNavMenu(): Boolean {
        return false
    }

    override fun supportsTheming(): Boolean {
        return true
    }

    override fun supportsWideScreen(): Boolean {
        return true
    }

    override fun enableImpactTradeLaunchpad(): Boolean {
        return false
    }
}
