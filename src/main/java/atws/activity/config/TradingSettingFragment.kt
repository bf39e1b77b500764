/*
 * Shows the trading settings screen. The FX precision preferences are set up through m_logic, and
 * keyed preferences get click listeners that open trading settings pages or start an SSO
 * account-settings flow. The FX precise orders toggle is switched off when FX precision display is
 * disabled.
 */
package atws.activity.config

import app.alerts.SsoAuthenticator
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.TwoStatePreference
import atws.activity.base.BaseActivity
import atws.activity.trades.TradingSettingsActivity
import atws.app.R
import atws.shared.activity.config.SettingsBuilder
import atws.shared.persistent.TwsPersistentSettings
import app.resources.AndroidResources
import ssoserver.SsoAction

class TradingSettingFragment : BaseSettingFragment() {

    override fun layoutResId(): Int = R.layout.simple_setting_fragment

    override fun screenType(): SettingsBuilder.SettingScreen = SettingsBuilder.SettingScreen.TRADING

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        m_logic.setupFxPrecisionPref()
        m_logic.setupFxPreciseOrdersPref()
        // findPreference returns null when the key is not in this screen's preference hierarchy,
        // so no listener is attached.
        val tradingSettings = findPreference<Preference>("TRADING_SETTINGS")
        tradingSettings?.setOnPreferenceClickListener {
            TradingSettingsActivity.openMainScreen(requireActivity() as BaseActivity<*>, AndroidResources.getString(R.string.TRADING_PRESETS))
            // Returning false from a Preference click listener reports the click as unhandled, and
            // each listener here does the same after starting its page.
            false
        }
        val deliverySettings = findPreference<Preference>("DELIVERY_INTENT")
        deliverySettings?.setOnPreferenceClickListener {
            TradingSettingsActivity.openDeliveryPage(requireActivity() as BaseActivity<*>)
            false
        }
        val paperResetPreference = findPreference<Preference>("PAPER_TRADING_RESET")
        paperResetPreference?.setOnPreferenceClickListener {
            // The accountSettings action is copied, given the config parameter PaperTradingReset
            // and a tag from the reset caption, and launched with the preference's context.
            SsoAuthenticator.launchSsoDefault(it.context, SsoAction.accountSettings.copy().addParams(mapOf("config" to "PaperTradingReset")).setTag(AndroidResources.getString(R.string.RESET_PAPER_BALANCES)))
            false
        }
        val fxPreciseOrders = findPreference<TwoStatePreference>("ALLOW_FX_PRECISE_ORDERS")
        // When FX precision is not shown, the toggle is both disabled and unselectable, so it
        // appears greyed out and cannot be changed.
        if (fxPreciseOrders != null && !TwsPersistentSettings.instance.isShowFxPrecision()) {
            fxPreciseOrders.setEnabled(false)
            fxPreciseOrders.setSelectable(false)
        }
    }
}
