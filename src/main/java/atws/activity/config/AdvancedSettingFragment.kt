/*
 * The advanced settings screen. It shows the server build, the last farm and the app version from
 * TwsPersistentSettings, and wires a diagnostics upload button and a button that clears web
 * cookies. A switch flushes the log dispatcher whenever extended logging is toggled. Two
 * containers act as a two-way choice for the hardware back button: each click writes
 * isShowMenuBack and then updates the pair of radio buttons through setupBehaviorSwitch.
 */
package atws.activity.config

import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import atws.app.R
import atws.shared.activity.config.SettingsBuilder
import atws.shared.log.Uploader
import atws.shared.persistent.TwsPersistentSettings
import atws.shared.ui.component.GuardedWebView
import atws.shared.util.BaseUIUtil
import app.resources.AndroidResources
import utils.CommonUtils2
import utils.LogDispatcher

class AdvancedSettingFragment : BaseSettingFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)

        // The listener flushes on any change of the switch and returns true, so the new value is
        // always accepted.
        val readyToUpload = Preference.OnPreferenceChangeListener { _, _ ->
            LogDispatcher.getInstance().flush()
            true
        }

        findPreference<SwitchPreferenceCompat>("EXTENDED_LOG")?.onPreferenceChangeListener = readyToUpload
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.server_version).apply {
            text = AndroidResources.getFormattedString(R.string.USING_SERVER, TwsPersistentSettings.instance.getServerBuildAndRev())
        }
        view.findViewById<TextView>(R.id.last_farm).apply {
            text = AndroidResources.getFormattedString(R.string.USING_FARM, TwsPersistentSettings.instance.getLastFarm())
        }
        view.findViewById<TextView>(R.id.app_version).apply {
            text = AndroidResources.getFormattedString(R.string.YOU_ARE_USING_VERSION_, TwsPersistentSettings.instance.getVersion() + BaseUIUtil.getEmptyString())
        }
        Uploader.setUploadOnClick(view.findViewById(R.id.upload_diagnostics), activity, false)

        view.findViewById<View>(R.id.clear_web_cache).apply {
            setOnClickListener {
                // Cookies are removed only when a WebView is available. If not, an error is logged
                // and no toast appears.
                if (GuardedWebView.isAvailableOrOld()) {
                    // A null callback means no notice of when removal completes, so the toast does
                    // not confirm completion.
                    CookieManager.getInstance().removeAllCookies(null)
                    Toast.makeText(activity, R.string.CLEAR_WEB_CACHE_CONFIRMATION, Toast.LENGTH_LONG).show()
                } else {
                    CommonUtils2.logErrorMessage("Cookies are not cleared due WebView is not initialized")
                }
            }
        }
        setupHardwareBackBehavior(view)
    }

    /**
     * Checks the first button and clears the second. The two buttons are kept mutually exclusive
     * by this call alone.
     */
    private fun setupBehaviorSwitch(enabledButton: RadioButton, disabledButton: RadioButton) {
        enabledButton.isChecked = true
        disabledButton.isChecked = false
    }

    private fun setupHardwareBackBehavior(root: View) {
        val exitApp = root.findViewById<RadioButton>(R.id.exit_app_button)
        val menu = root.findViewById<RadioButton>(R.id.show_menu_button)
        val exitAppContainer = root.findViewById<View>(R.id.exit_app_container)
        val showMenuContainer = root.findViewById<View>(R.id.show_menu_container)
        // The initial selection mirrors the persisted flag: true selects "show menu", false
        // selects "exit app".
        if (TwsPersistentSettings.instance.isShowMenuBack()) {
            setupBehaviorSwitch(menu, exitApp)
        } else {
            setupBehaviorSwitch(exitApp, menu)
        }
        exitAppContainer.setOnClickListener {
            // A click on the option that is already selected neither writes the setting nor
            // changes the buttons.
            if (TwsPersistentSettings.instance.isShowMenuBack()) {
                TwsPersistentSettings.instance.setShowMenuBack(false)
                setupBehaviorSwitch(exitApp, menu)
            }
        }
        showMenuContainer.setOnClickListener {
            if (!TwsPersistentSettings.instance.isShowMenuBack()) {
                TwsPersistentSettings.instance.setShowMenuBack(true)
                setupBehaviorSwitch(menu, exitApp)
            }
        }
    }

    override fun screenType(): SettingsBuilder.SettingScreen = SettingsBuilder.SettingScreen.ADVANCED

    override fun layoutResId(): Int = R.layout.advanced_setting_fragment
}
