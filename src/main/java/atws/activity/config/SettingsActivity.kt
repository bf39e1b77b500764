/*
 * Hosts the settings screens in a navigation host fragment and opens a chosen sub-screen passed by
 * name in an intent extra. Screens that need authentication are gated behind an authorization
 * check, but only while the client is synced.
 */
package atws.activity.config

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import atws.app.R
import atws.shared.activity.base.RoRwSwitchLogic
import atws.shared.activity.config.SettingsBuilder
import atws.shared.app.BaseClient

class SettingsActivity : BaseSettingsActivity() {

    override fun customTitleLayoutId(): Int {
        return R.layout.window_title_tws_settings
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // The layout is inflated and the holder and app bar fields are assigned before the base
        // onCreateGuarded runs.
        setContentView(R.layout.settings)
        m_fragmentHolder = findViewById(R.id.nav_host_fragment)
        m_appbar = findViewById(R.id.appBarLayout)
        super.onCreateGuarded(savedInstanceState)
        setupTitleHandling()
    }

    override fun syncAutoReconnectPreference() {
        // Only the nav host's primary navigation fragment is checked. The express login preference
        // is refreshed only when that fragment is the security screen; otherwise the call does
        // nothing.
        val navHost = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
        val currentFragment = navHost?.childFragmentManager?.primaryNavigationFragment
        if (currentFragment is SecuritySettingFragment) {
            currentFragment.syncRequiredPreference()
        }
    }

    companion object {
        fun startScreen(context: Activity, screen: SettingsBuilder.SettingScreen) {
            with(context) {
                val intent = Intent(this, SettingsActivity::class.java)
                        .putExtra("atws.configuration.settings_sub_screen", screen.name)
                startActivity(intent)
            }
        }

        fun startScreenWithAuth(activity: Activity,
                                targetPreferenceScreen: SettingsBuilder.SettingScreen) {
            // Authorization is required only when the client is synced and the screen needs
            // authentication. For example, an unsynced client opens any screen directly, and the
            // launch callback opens the screen once authorized.
            if (BaseClient.getInstance().isSynced && targetPreferenceScreen.needAuthentication()) {
                RoRwSwitchLogic.launchIfAuthorized(activity, null, {
                    startScreen(activity, targetPreferenceScreen)
                }, null, null)
            } else {
                startScreen(activity, targetPreferenceScreen)
            }
        }

        @JvmStatic
        fun startConfigurationActivityWithSubScreen(activity: Activity,
                                                    screen: SettingsBuilder.SettingScreen) {
            startScreenWithAuth(activity, screen)
        }
    }
}
