/*
 * Hosts the setting screens in a navigation host and coordinates the toolbar and preference sync
 * with them. onCreateGuarded sets the container type and content view and assigns m_fragmentHolder
 * and m_appbar before calling the base onCreateGuarded. After that it sets up shrinking toolbar
 * behaviour and title handling. syncAutoReconnectPreference forwards to the security screen only
 * when that screen is the primary navigation fragment. destinationChanged expands the toolbar
 * whenever the new destination has a previous back stack entry.
 */
package atws.impact.setting

import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragmentActivity
import atws.activity.config.BaseSettingsActivity
import atws.app.R

class ImpactSettingsActivity : BaseSettingsActivity() {
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // The container type, content view and views are all set before super.onCreateGuarded
        // runs.
        setRootContainerType(BaseActivity.ContainerType.IMPACT)
        setContentView(R.layout.impact_settings)
        m_fragmentHolder = findViewById(R.id.nav_host_fragment)
        m_appbar = findViewById<ViewGroup>(R.id.appBarLayout)
        super.onCreateGuarded(savedInstanceState)
        setBehaviors(BaseFragmentActivity.ToolbarBehavior.SHRINK, true)
        setupTitleHandling()
    }

    /**
     * Lets the currently shown security settings screen refresh its preferences.
     */
    override fun syncAutoReconnectPreference() {
        // Does nothing if the host is missing or the primary navigation fragment is some other
        // screen.
        val navHostFragment: Fragment? = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
        if (navHostFragment != null) {
            navHostFragment.childFragmentManager.primaryNavigationFragment?.let { primaryNavigationFragment ->
                if (primaryNavigationFragment is ImpactSecuritySettingFragment) {
                    primaryNavigationFragment.syncRequiredPreference()
                }
            }
        }
    }

    override fun destinationChanged(destination: NavDestination, controller: NavController) {
        super.destinationChanged(destination, controller)

        // Nested setting screens always start with an expanded toolbar.
        if (controller.previousBackStackEntry != null) {
            twsToolbarCollapser?.setExpanded(true, true)
        }
    }
    override fun customTitleLayoutId(): Int {
        // Supplies the collapsible title layout used by this activity.
        return R.layout.window_title_impact_simple_collapsible_noprivacy
    }
}
