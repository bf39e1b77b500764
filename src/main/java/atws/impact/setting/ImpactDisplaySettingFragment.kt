/*
 * Builds the display settings screen: a preference list for display and accessibility options,
 * plus custom views for picking the app theme and for resetting muted messages. Preferences are
 * loaded in onCreatePreferences, and the theme pickers and reset button are wired in onViewCreated
 * once the layout exists. Theme, contrast and font changes are written to TwsPersistentSettings,
 * and then the activity is recreated so the new look takes effect. Recreation rebuilds this
 * fragment, which is why the reset-done flag is carried through the saved instance state.
 */
package atws.impact.setting

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import app.settings.AppSettingsLogic
import atws.app.R
import atws.shared.persistent.CloseAllPositionsStore
import atws.shared.persistent.TwsPersistentSettings
import control.AllowedFeatures
import control.Control

class ImpactDisplaySettingFragment : BaseImpactSettingFragment() {

    companion object {
        /**
         * Image alpha for the theme previews that are not selected: 102 of 255 is 40% opacity, so
         * the chosen theme stands out at full opacity.
         */
        private const val ALPHA_40 = 102
    }

    private lateinit var m_resetMessagesButton: View
    private lateinit var m_messagesResetDoneLabel: View
    /**
     * Set when the reset button is pressed. It is saved in onSaveInstanceState and restored in
     * onViewCreated, so the done label stays shown after a theme change recreates the screen.
     */
    private var m_isMutedMessagesReset: Boolean = false


    override fun layoutResId(): Int = R.layout.impact_display_setting_fragment

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)

        // Writes the currently stored value back
        TwsPersistentSettings.instance.apply { isPostOrderStatusScreen = isPostOrderStatusScreen }
        // The resource must be added before the logic and setup calls, because findPreference
        // returns null until it is loaded, and the setup methods would then silently skip their
        // switches.
        addPreferencesFromResource(R.xml.impact_setting_display)
        m_logic.initDisplayPreferences()
        m_logic.initAccessibilityPreferences()
        setupIncreasedContrastPreference()
        setupSystemFontsPreference()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This key must match the one read back in onViewCreated, or the flag is lost on
        // recreation.
        outState.putBoolean("SAVED_INSTANCE_MESSAGE_RESET_DONE", m_isMutedMessagesReset)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        savedInstanceState?.let {
            // Without saved state the flag keeps its default of false, so a fresh screen shows the
            // reset button again.
            m_isMutedMessagesReset = it.getBoolean("SAVED_INSTANCE_MESSAGE_RESET_DONE")
        }
        setupThemeChanging(view)
        setupResetMessages(view)
    }

    private fun setupThemeChanging(view: View) {
        // Partner branded builds hide the whole theme section and attach no click handlers.
        if (AllowedFeatures.isPartnerBrandedImpact()) {
            view.findViewById<View>(R.id.app_theme_header).setVisibility(View.GONE)
            view.findViewById<View>(R.id.app_theme_container).setVisibility(View.GONE)
            return
        }

        val lightThemeButton: RadioButton = view.findViewById(R.id.light_theme_button)
        val darkThemeButton: RadioButton = view.findViewById(R.id.dark_theme_button)
        val systemThemeButton: RadioButton = view.findViewById(R.id.system_theme_button)

        val lightThemeImage: ImageView = view.findViewById(R.id.light_theme)
        val darkThemeImage: ImageView = view.findViewById(R.id.dark_theme)
        val systemThemeImage: ImageView = view.findViewById(R.id.system_theme)

        // The stored theme is a numeric string: 0 light, 1 dark, 2 follow system. Any other number
        // matches no branch, which leaves every button unchecked and every preview at full
        // opacity.
        when (TwsPersistentSettings.instance.theme.toInt()) {
            0 -> {
                lightThemeButton.isChecked = true
                lightThemeImage.isActivated = true
                darkThemeImage.imageAlpha = ALPHA_40
                systemThemeImage.imageAlpha = ALPHA_40
            }

            1 -> {
                darkThemeButton.isChecked = true
                darkThemeImage.isActivated = true
                lightThemeImage.imageAlpha = ALPHA_40
                systemThemeImage.imageAlpha = ALPHA_40
            }

            2 -> {
                systemThemeButton.isChecked = true
                systemThemeImage.isActivated = true
                lightThemeImage.imageAlpha = ALPHA_40
                darkThemeImage.imageAlpha = ALPHA_40
            }
        }

        // Each container acts only when its theme differs from the stored one: it saves the new
        // code and recreates the activity. Preview alpha and activation are not touched here,
        // because recreation rebuilds the view and this method reapplies them from the stored
        // value.
        view.findViewById<LinearLayout>(R.id.light_container).setOnClickListener {
            if (TwsPersistentSettings.instance.theme.toInt() != 0) {
                TwsPersistentSettings.instance.theme = "0"

                lightThemeButton.isChecked = true
                darkThemeButton.isChecked = false
                systemThemeButton.isChecked = false

                // When the fragment has no activity, the new code is stored but is neither applied
                // nor followed by a recreation.
                activity?.let {
                    AppSettingsLogic.applyThemePreference(it)
                    it.recreate()
                }
            }
        }

        view.findViewById<LinearLayout>(R.id.dark_container).setOnClickListener {
            if (TwsPersistentSettings.instance.theme.toInt() != 1) {
                TwsPersistentSettings.instance.theme = "1"

                lightThemeButton.isChecked = false
                darkThemeButton.isChecked = true
                systemThemeButton.isChecked = false

                activity?.let {
                    AppSettingsLogic.applyThemePreference(it)
                    it.recreate()
                }
            }
        }

        view.findViewById<LinearLayout>(R.id.system_container).setOnClickListener {
            if (TwsPersistentSettings.instance.theme.toInt() != 2) {
                TwsPersistentSettings.instance.theme = "2"

                lightThemeButton.isChecked = false
                darkThemeButton.isChecked = false
                systemThemeButton.isChecked = true

                activity?.let {
                    AppSettingsLogic.applyThemePreference(it)
                    it.recreate()
                }
            }
        }
    }

    private fun setupResetMessages(view: View) {
        m_resetMessagesButton = view.findViewById(R.id.reset_messages)
        m_messagesResetDoneLabel = view.findViewById(R.id.messages_reset_done)
        updateResetMessages()
        m_resetMessagesButton.setOnClickListener {
            // Clears the persisted dialog choices and the close-all-positions session state, then
            // sets the flag so the done label replaces the button.
            app.navigation.AppPlatformHolder.getPersistentStore().resetDialogs()
            CloseAllPositionsStore.resetSession()
            m_isMutedMessagesReset = true
            updateResetMessages()
        }
    }

    private fun updateResetMessages() {
        // This may only run after setupResetMessages has assigned both lateinit views. INVISIBLE
        // rather than GONE keeps the space of both views, so swapping them does not shift the
        // layout.
        m_resetMessagesButton.visibility = if (m_isMutedMessagesReset) View.INVISIBLE else View.VISIBLE
        m_messagesResetDoneLabel.visibility = if (m_isMutedMessagesReset) View.VISIBLE else View.INVISIBLE
    }

    private fun setupIncreasedContrastPreference() {
        findPreference<SwitchPreferenceCompat>("INCREASED_CONTRAST")?.let { switchPref ->
            switchPref.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                val isEnabled = newValue as Boolean
                // The value is stored here and the switch is set by hand. The listener returns
                // false so the preference framework does not apply the change itself, and recreate
                // redraws the screen with the new contrast.
                TwsPersistentSettings.instance.setIncreasedContrast(isEnabled)
                (preference as SwitchPreferenceCompat).isChecked = isEnabled
                activity?.recreate()
                false // Return false after handling
            }
        }
    }

    private fun setupSystemFontsPreference() {
        findPreference<SwitchPreferenceCompat>("SYSTEM_FONTS")?.let { switchPref ->
            switchPref.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                val isEnabled = newValue as Boolean
                // Same flow as the contrast switch: store the value, set the switch, and recreate
                // so the font choice is reapplied; returning false keeps the framework from
                // applying the change a second time.
                TwsPersistentSettings.instance.setSystemFonts(isEnabled)
                (preference as SwitchPreferenceCompat).isChecked = isEnabled
                activity?.recreate()
                false // Return false after handling
            }
        }
    }
}
