/*
 * A settings screen whose account entries each launch an SSO flow through SsoAuthenticator when
 * clicked. Four entries share setupItem, which sends the preference key as the "config" value.
 * "ALL_ACCOUNT_SETTINGS" uses the predefined accountSettings action, and "CLOSE_ACCOUNT" opens an
 * internal FAQ page instead. A preference that is missing from the screen gets no listener.
 */
package atws.activity.config

import android.os.Bundle
import androidx.preference.Preference
import atws.app.R
import atws.shared.activity.config.SettingsBuilder
import atws.shared.util.LinksUtils
import app.resources.AndroidResources
import app.alerts.SsoAuthenticator
import ssoserver.SsoAction

class AccountSettingFragment : BaseSettingFragment() {
    override fun screenType(): SettingsBuilder.SettingScreen = SettingsBuilder.SettingScreen.ACCOUNT

    override fun layoutResId(): Int = R.layout.simple_setting_fragment

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)

        setupItem("Profile", AndroidResources.getString(R.string.PROFILE))
        setupItem("Password", AndroidResources.getString(R.string.PASSWORD))
        setupItem("MarketData", AndroidResources.getString(R.string.MKT_DATA_SUBSCRIPTION))
        setupItem("TradingPermissions", AndroidResources.getString(R.string.NAVMENU_TRADING_PERMISSIONS))
        setupAllAccountSettings()
        setupCloseAccount()
    }

    /**
     * For example, "Profile" produces an "AccountSettings" action on "AM.LOGIN" with data
     * {config=Profile} and the PROFILE string as its header. The listener returns false, so the
     * click is not reported as handled.
     */
    private fun setupItem(itemConfigId: String, header: String) {
        findPreference<Preference>(itemConfigId)?.apply {
            setOnPreferenceClickListener {
                val data = hashMapOf("config" to itemConfigId)
                val ssoAction = SsoAction("AccountSettings", "AM.LOGIN", true, data, header)
                SsoAuthenticator.launchSsoDefault(it.context, ssoAction)
                false
            }
        }
    }

    private fun setupAllAccountSettings() {
        findPreference<Preference>("ALL_ACCOUNT_SETTINGS")?.apply {
            setOnPreferenceClickListener {
                SsoAuthenticator.launchSsoDefault(it.context, SsoAction.accountSettings)
                false
            }
        }
    }

    private fun setupCloseAccount() {
        findPreference<Preference>("CLOSE_ACCOUNT")?.setOnPreferenceClickListener {
            // The FAQ page opens only while the fragment is attached to an activity. Otherwise the
            // click does nothing.
            activity?.let {
                LinksUtils.openFaqPageInternal("mobile_close_account", AndroidResources.getString(R.string.CLOSE_ACCOUNT), false)
            }
            false
        }
    }
}
