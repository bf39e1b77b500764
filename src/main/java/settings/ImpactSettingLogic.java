package settings;

import android.app.Activity;
import android.app.Dialog;

import app.settings.AppSettingsLogic;
import app.settings2.PreferenceHost;

import authtoken.AuthDialogManager;

/**
 * Settings logic of the impact settings screens: each screen sets up the shared preferences it
 * holds; a preference that the screen lacks is skipped.
 */
public class ImpactSettingLogic extends AppSettingsLogic {

    public ImpactSettingLogic(PreferenceHost host) {
        super(host);
    }

    /** The dialog that explains the authentication timeout. */
    public Dialog createDialog(Activity activity) {
        return AuthDialogManager.createDismissDialog(activity);
    }

    public void initLocalizationPreferences() {
        setupNewsLanguagePref();
    }

    public void initDisplayPreferences() {
        setupPositionCurrencyPref();
        setupComboPositionsPref();
    }

    public void initAccessibilityPreferences() {
        setupCustomizeNavBarPref();
    }

    public void initPreferences() {
        setupExpressLoginPrefs();
        setupEmailPref();
    }

    /** Shows again the stored state of the express login, which other screens may have changed. */
    public void syncPreferences(PreferenceHost screen) {
        if (screen == host) {
            refreshExpressLoginPref();
        }
    }
}
