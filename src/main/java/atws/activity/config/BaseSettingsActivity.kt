/*
 * Hosts settings fragments in a navigation host. It keeps every toolbar title in step with the
 * label of the current destination and sends dialog creation to the settings fragment that is the
 * host's primary navigation fragment. setupTitleHandling sets up the destination listener and the
 * toolbar back buttons, and it needs the nav host to be in place already.
 */
package atws.activity.config

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.NavHostFragment
import atws.activity.base.BaseFragmentActivity
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.TwsToolbar
import app.settings2.AutoReconnectSyncable

abstract class BaseSettingsActivity : BaseFragmentActivity<BaseSubscription<*>>(),
    AutoReconnectSyncable {
    abstract override fun syncAutoReconnectPreference()

    open fun destinationChanged(destination: NavDestination, controller: NavController) {
        // Runs on each destination change, and every toolbar gets the same title.
        twsToolbars.forEach { it.setTitleText("${destination.label}") }
    }

    override fun onCreateDialog(id: Int, bundle: Bundle?): Dialog? {
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
        val primaryNavigationFragment =
            navHostFragment?.childFragmentManager?.primaryNavigationFragment
        if (primaryNavigationFragment is BaseCommonSettingFragment) {
            // When the fragment returns null for an id, the activity's own handling gets a chance,
            // so fragment ids and activity ids are resolved from one shared set.
            return primaryNavigationFragment.onCreateDialog(id, bundle, this) ?: super.onCreateDialog(id, bundle)
        }

        return super.onCreateDialog(id, bundle)
    }

    /**
     * Must be called after the content view containing nav_host_fragment is set, because the
     * host fragment is looked up by that id (its own controller: a FragmentContainerView's host
     * has no view yet in onCreate).
     */
    fun setupTitleHandling() {
        // The cast throws if no NavHostFragment is found under this id.
        val navController = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

        navController.addOnDestinationChangedListener { controller: NavController, destination: NavDestination, arguments: Bundle? ->
            destinationChanged(destination, controller)
        }

        twsToolbars.forEach {
            // The toolbar's navigation icon runs the same back handling as the system back button,
            // including any callback added by BaseSettingFragment.
            it.navigationView?.setOnClickListener {
                onBackPressed()
            }
        }
    }

    override fun allowShowNavMenu(): Boolean = false

    override fun supportsTheming(): Boolean = true

    override fun enableImpactTradeLaunchpad(): Boolean = false
}
