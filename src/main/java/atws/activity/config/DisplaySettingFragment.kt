/*
 * Shows the display settings, adding a three-row theme picker next to the builder's preferences.
 * Setup reads the stored theme, checks one radio button, activates that icon and dims the other
 * two. Tapping a different row stores the new value, updates the radio buttons, applies the theme
 * and recreates the activity. When theme change is disabled, the header and container are hidden
 * and no listeners are set.
 */
package atws.activity.config

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import atws.app.R
import atws.shared.activity.config.SettingsBuilder
import atws.shared.persistent.TwsPersistentSettings
import control.AllowedFeatures
import app.settings.AppSettingsLogic

class DisplaySettingFragment : BaseSettingFragment() {

    override fun screenType(): SettingsBuilder.SettingScreen = SettingsBuilder.SettingScreen.DISPLAY

    /**
     * This layout must contain every theme view id looked up below, because the non-null
     * declarations throw if findViewById returns null.
     */
    override fun layoutResId() = R.layout.display_setting_fragment

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after super, so the divider and the back handling are already in place.
        setupThemeChanging(view)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // super must come first, because it assigns the m_logic used on the next lines.
        super.onCreatePreferences(savedInstanceState, rootKey)

        m_logic.setupComboPositionsPref()
        m_logic.setupLegacyMenuPref(activity)
        m_logic.setupCustomizeNavBarPref()
    }

    private fun setupThemeChanging(view: View) {
        if (AllowedFeatures.isThemeChangeDisabled()) {
            view.findViewById<View>(R.id.app_theme_header).visibility = View.GONE
            view.findViewById<View>(R.id.app_theme_container).visibility = View.GONE
            // Returning early leaves the picker views unbound.
            return
        }

        val systemButton: RadioButton = view.findViewById(R.id.system_theme_button)
        val lightButton: RadioButton = view.findViewById(R.id.light_theme_button)
        val darkButton: RadioButton = view.findViewById(R.id.dark_theme_button)

        val systemIcon: ImageView = view.findViewById(R.id.system_theme)
        val lightIcon: ImageView = view.findViewById(R.id.light_theme)
        val darkIcon: ImageView = view.findViewById(R.id.dark_theme)

        // Stored theme: 0 = light, 1 = dark, 2 = system
        val currentTheme = TwsPersistentSettings.instance.theme.toInt()
        // Any value other than 0, 1 or 2 leaves every button unchecked and no icon dimmed.
        when (currentTheme) {
            2 -> {
                systemButton.isChecked = true
                systemIcon.isActivated = true
                lightIcon.imageAlpha = ALPHA_40
                darkIcon.imageAlpha = ALPHA_40
            }
            0 -> {
                lightButton.isChecked = true
                lightIcon.isActivated = true
                darkIcon.imageAlpha = ALPHA_40
                systemIcon.imageAlpha = ALPHA_40
            }
            1 -> {
                darkButton.isChecked = true
                darkIcon.isActivated = true
                lightIcon.imageAlpha = ALPHA_40
                systemIcon.imageAlpha = ALPHA_40
            }
        }

        view.findViewById<LinearLayout>(R.id.system_container).setOnClickListener {
            // Reads the stored value when tapped, so tapping the row that is already selected does
            // nothing.
            val currentTheme = TwsPersistentSettings.instance.theme.toInt()
            if (currentTheme != 2) {
                TwsPersistentSettings.instance.theme = "2"
                systemButton.isChecked = true
                lightButton.isChecked = false
                darkButton.isChecked = false

                // Without an activity, the value and the buttons still change, but the theme is
                // not applied here.
                activity?.let {
                    AppSettingsLogic.applyThemePreference(it)
                    // Recreating rebuilds the activity and its fragments, so the picker sets
                    // itself up again from the newly stored value.
                    it.recreate()
                }
            }
        }
        view.findViewById<LinearLayout>(R.id.light_container).setOnClickListener {
            val currentTheme = TwsPersistentSettings.instance.theme.toInt()
            if (currentTheme != 0) {
                TwsPersistentSettings.instance.theme = "0"
                systemButton.isChecked = false
                lightButton.isChecked = true
                darkButton.isChecked = false

                activity?.let {
                    AppSettingsLogic.applyThemePreference(it)
                    it.recreate()
                }
            }
        }
        view.findViewById<LinearLayout>(R.id.dark_container).setOnClickListener {
            val currentTheme = TwsPersistentSettings.instance.theme.toInt()
            if (currentTheme != 1) {
                TwsPersistentSettings.instance.theme = "1"
                systemButton.isChecked = false
                lightButton.isChecked = false
                darkButton.isChecked = true

                activity?.let {
                    AppSettingsLogic.applyThemePreference(it)
                    it.recreate()
                }
            }
        }
    }

    companion object {
        /**
         * 102 out of the 0–255 imageAlpha range is about 40 percent opacity. For example, picking
         * light leaves dark and system shown at 102.
         */
        private const val ALPHA_40 = 102
    }
}
