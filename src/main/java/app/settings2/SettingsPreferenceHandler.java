package app.settings2;

import android.app.Activity;
import android.app.Dialog;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.TwoStatePreference;

import control.Control;

/**
 * Sets up the preferences of a settings screen and reacts to their changes; each setup method
 * finds its preference on the host by key.
 */
public abstract class SettingsPreferenceHandler {

    public final PreferenceHost host;

    public SettingsPreferenceHandler(PreferenceHost host) {
        this.host = host;
    }

    public static Control getAppControl() {
        return Control.getInstance();
    }

    public abstract Dialog buildAutoReconnectHelpDialog(Activity activity);

    public abstract Dialog createPrivacyModeTooltipDialog(Activity activity);

    /**
     * Shows the stored express login state on its switch.
     */
    public abstract TwoStatePreference refreshExpressLoginPref();

    public abstract void setupCustomizeNavBarPref();

    public abstract void setupEmailPref();

    public abstract void setupExpressLoginPrefs();

    public abstract void setupFxPreciseOrdersPref();

    public abstract void setupFxPrecisionPref();

    public abstract void setupNewsLanguagePref();

    public abstract void setupComboPositionsPref();

    public abstract void setupLegacyMenuPref(FragmentActivity activity);

    public abstract void setupPositionCurrencyPref();

    public abstract void setupSslPref();
}
