/*
 * Builds the settings screen's preferences and reacts to their changes. Each setup method looks up
 * a preference by key on the inherited host, returns quietly when it is absent, seeds the
 * preference from TwsPersistentSettings or the session, and attaches a click or change handler.
 * Several handlers send a ClientFlags bundle through CapabilitiesRequest with a
 * CapabilityConfigRequest callback, and some of those callbacks copy the stored value back onto
 * the widget when they complete. The express-login flow shares three MessageDialog fields.
 * setupExpressLoginPrefs must create them before its change handler can show them, and
 * readOnlyKeyRunnable later brings the switch refresh back onto the UI thread.
 */
package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Html;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import atws.activity.base.BaseActivity;
import atws.activity.navmenu.BottomNavigationEditorActivity;
import atws.activity.melneno.restapiwebapp.news2.NewsLanguageSettingsActivity;
import atws.app.R;
import atws.impact.feedback.EmojIcon;
import atws.shared.activity.login.LoginDialogs;
import atws.shared.app.BaseClient;
import atws.shared.app.ConnectionWrapper;
import atws.shared.app.ReadOnlyAccessController;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;
import atws.shared.util.ThemeUtils;

import app.resources.AndroidResources;
import app.dialog.MessageDialog;
import app.ui.AppUiUtil;
import app.navigation.AppPlatformHolder;
import app.settings2.CapabilityConfigRequest;
import app.settings2.PreferenceHost;
import app.settings2.SettingsPreferenceHandler;

import authtoken.AuthDialogManager;
import authtoken.StTokenManager;

import com.connection.auth2.AlertController;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.TokenMask;
import com.connection.connect.ConnectionParams;
import com.connection.connect.Edition;

import control.AllowedFeatures;
import control.Control;

import app.requests.CapabilitiesRequest;
import app.requests.ClientFlags;

import utils.CommonUtils2;

import java.security.cert.X509Certificate;

/**
 * Sets up the configuration preferences and handles their changes.
 */
public class AppSettingsLogic extends SettingsPreferenceHandler {

    /**
     * Static, so it is shared by every instance and outlives the screen. It starts null, so the
     * first applyThemePreference call always sends.
     */
    public static String lastThemeId; // dark theme last value

    public final AppSettings persistentStorage;

    /**
     * Shown when express login is switched on and the pending session id is not the restricted
     * level. It stays null until setupExpressLoginPrefs runs.
     */
    public MessageDialog primaryDialog;

    /**
     * Shown instead of primaryDialog when the pending session id equals
     * ReadOnlyAccessController.restrictedLevel.
     */
    public MessageDialog secondaryDialog;

    /**
     * Shown when express login is switched off. Its Yes and skip actions run
     * onExpressLoginDisabled.
     */
    public MessageDialog disableConfirmDialog;

    @Override
    public Dialog buildAutoReconnectHelpDialog(final Activity activity) {
        // The help text is a format string, and StTokenManager.maxAgeMinutes fills its
        // placeholder.
        return BaseUIUtil.createDialog(activity, String.format(AndroidResources.getString(R.string.AUTO_RECONNECT_HELP_), StTokenManager.maxAgeMinutes), null);
    }

    public AppSettingsLogic(PreferenceHost host) {
        super(host);
        persistentStorage = UserPersistentStorage.getInstance();
    }

    // Lets the listener classes of this package reach the inherited host.
    static PreferenceHost hostOf(AppSettingsLogic logic) {
        return logic.host;
    }

    /**
     * Clears the read-only access data first, so that refreshExpressLoginPref then reads the new
     * availability and unchecks or disables the switch to match.
     */
    private void onExpressLoginDisabled() {
        getUserSettings();
        ReadOnlyAccessController.resetAccessData();
        refreshExpressLoginPref();
    }

    private void refreshExpressLoginOnUi() {
        refreshExpressLoginPref();
    }

    /**
     * Runs through readOnlyKeyRunnable, possibly off the UI thread, so the refresh is posted to
     * the UI thread. If the host has lost its activity, the arrival is only logged.
     */
    private void onReadOnlyKeyArrived() {
        if (host.getActivity() != null) {
            host.getActivity().runOnUiThread(this::refreshExpressLoginOnUi);
        } else {
            CommonUtils2.logWarning("Read only key arrival ignored since fragment already detached from activity");
        }
    }

    /**
     * Returns false, so the click is not marked as consumed after the editor activity is started
     * for a result.
     */
    private boolean onCustomizeNavBarClicked(Preference preference) {
        Intent navMenuIntent = BaseUIUtil.createIntentForActivity(host.getActivity(), BottomNavigationEditorActivity.class);
        host.getActivity().startActivityForResult(navMenuIntent, RequestCodes.BOTTOM_NAVIGATION_EDITOR);
        return false;
    }

    /**
     * p is the EMAIL preference whose summary is shown. The change is accepted (true) only when
     * the new value differs from the current summary. For example, summary "a@b" with new value
     * "a@b" returns false and nothing is stored. An empty entry shows the placeholder summary.
     */
    public static boolean onEmailChanged(Preference p, Preference preference, Object newValue) {
        if (!CommonUtils2.equalObjects(newValue, p.getSummary())) {
            p.setSummary(CommonUtils2.isNotEmpty(newValue.toString()) ? newValue.toString() : "example@email.com");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Always returns false, so the switch never flips on the tap itself. The dialogs drive the
     * outcome, and refreshExpressLoginPref later sets the checked state from the session.
     */
    private boolean onExpressLoginChanged(Preference preference, Object newValue) {
        if (Boolean.TRUE.equals(newValue)) {
            Integer number = getAppControl().getPendingSessionId();
            if (ReadOnlyAccessController.restrictedLevel.equals(number)) {
                secondaryDialog.show();
            } else {
                primaryDialog.show();
            }
        } else if (Boolean.FALSE.equals(newValue)) {
            disableConfirmDialog.show();
        }
        return false;
    }

    private boolean onNewsLanguageClicked(Preference preference) {
        host.getActivity().startActivity(NewsLanguageSettingsActivity.getStartIntent(host.getActivity()));
        return false;
    }

    /**
     * Sends flag "c" with the new value. onCompleted does nothing, and returning true lets the
     * switch show the new value at once, with no resync against stored state.
     */
    private boolean onComboPositionsChanged(Preference preference, Object newValue) {
        ClientFlags flags = new ClientFlags();
        flags.putBoolean("c", (Boolean) newValue);

        CapabilitiesRequest.send(flags, new CapabilityConfigRequest(flags, "setupComboPosEnable") {

            @Override
            public Activity currentActivity() {
                return host.getActivity();
            }

            @Override
            public void onCompleted() {

            }
        }
        );
        return true;
    }

    /**
     * Static and bound per activity. Any change records the menu choice. A first switch to the
     * legacy menu in a BaseActivity, when the feature check passes, starts one DISLIKE feedback
     * prompt. The shown-flag is then set, so the prompt never repeats.
     */
    public static boolean onLegacyMenuChanged(final FragmentActivity activity, Preference preference, Object newValue) {
        boolean legacy = (Boolean) newValue;
        AppUiUtil.setLegacyMenu(legacy);
        if (AllowedFeatures.isNotWhiteLabelOrCesRating() && legacy && !TwsPersistentSettings.instance.isLegacyMenuFeedbackShown() && activity instanceof BaseActivity) {
            ((BaseActivity) activity).getOrCreateFeedbackLogic().startFeedback(EmojIcon.DISLIKE, "RevertLegacyNav");
            TwsPersistentSettings.instance.setLegacyMenuFeedbackShown(true);
        }
        return true;
    }

    /**
     * Returns false, so the switch keeps its old state while the request runs, and selection is
     * blocked until onCompleted. For example, tapping on sends "b". When the request completes,
     * the switch is checked only if the stored setting reads true.
     */
    private boolean onPositionCurrencyChanged(final TwoStatePreference preference, Preference p, Object newValue) {
        final Boolean value = (Boolean) newValue;

        ClientFlags flags = new ClientFlags();
        flags.put("ipv", value ? "b" : "c"); // 'c'=local; 'b'=base

        preference.setSelectable(false);

        CapabilitiesRequest.send(flags, new CapabilityConfigRequest(flags, "setupShowPositionValuesInBaseCurrency") {

            @Override
            public Activity currentActivity() {
                return host.getActivity();
            }

            @Override
            public void onCompleted() {
                if (preference.isChecked() != TwsPersistentSettings.instance.isShowPositionValueInBaseCurrency()) {
                    preference.setChecked(TwsPersistentSettings.instance.isShowPositionValueInBaseCurrency());
                }
                preference.setSelectable(true);

                // The loaded flag is cleared before reloadData, so the data is rebuilt with the
                // currency choice now stored.
                control.Control.getInstance().setDataLoaded(false);
                Control.getInstance().reloadData();
            }
        }
        );
        return false;
    }

    /**
     * Shows dialog 70 on the live activity and then resets the switch to the stored value, so a
     * click here never changes the SSL setting. Returns true to consume the click.
     */
    private boolean onSslCertificateClicked(SwitchPreferenceCompat sslPreference, boolean defaultPrefValue, Preference p) {
        final Activity activity = host.getActivity();
        if (activity != null) {
            activity.showDialog(70);
        } else {
            CommonUtils2.logErrorMessage("Config Logic: can't show SSL_CERTIFICATE Dialog due no live Activity.");
        }
        sslPreference.setChecked(defaultPrefValue);
        return true;
    }

    /**
     * This settings object is the source of isPstAvailable, which refreshExpressLoginPref uses to
     * check the express-login switch.
     */
    public static ReadOnlyAccessController getUserSettings() {
        return AppPlatformHolder.getSessionController().getAppSettings();

    }

    /**
     * Night mode is compared as a string against lastThemeId. An unchanged value returns without a
     * request.
     */
    public static void applyThemePreference(final Activity activity) {

        String currentDarkTheme = Integer.toString(ThemeUtils.getNightModeSetting(activity));
        if (currentDarkTheme.equals(lastThemeId)) {
            return;
        }

        ClientFlags flags = new ClientFlags();
        flags.put("ct", currentDarkTheme);

        CapabilitiesRequest.send(flags,
                new CapabilityConfigRequest(flags, "setupThemePreference", false) {

                    @Override
                    public Activity currentActivity() {
                        return activity;
                    }

                    @Override
                    public void onCompleted() {
                    }
                });

        // Updated as soon as the request is sent, not on completion. The same mode is therefore
        // not sent again even if that request did not succeed.
        lastThemeId = currentDarkTheme;
    }

    /**
     * The Yes button and the skip action share one runnable, so either one disables express login.
     * No has no action. The host must have an activity when this is built.
     */
    public final MessageDialog createExpressLoginDisableDialog() {
        MessageDialog messageDialog = new MessageDialog(host.getActivity(), 43);
        final Runnable disableAction = AppSettingsLogic.this::onExpressLoginDisabled;
        messageDialog.setSkipAction(disableAction);
        messageDialog.setMessage(R.string.EXPRESS_LOGIN_DISABLE_CONFIRMATION);
        messageDialog.setPositiveButton(AndroidResources.getString(R.string.YES), disableAction);
        messageDialog.setNegativeButton(AndroidResources.getString(R.string.NO), null);
        return messageDialog;
    }

    /** The dialog that explains the authentication timeout. */
    public Dialog createDialog(Activity activity) {
        return AuthDialogManager.createDismissDialog(activity);
    }

    /**
     * Express login is set up before email. That order creates the dialogs and the listener for
     * the EXPRESS_LOGIN switch.
     */
    public void initPreferences() {
        setupExpressLoginPrefs();
        setupEmailPref();
    }

    public final Dialog createDialogForResource(int externalId, final Activity activity) {
        return BaseUIUtil.createSimpleDialog(activity, externalId, null);
    }

    @Override
    public Dialog createPrivacyModeTooltipDialog(final Activity activity) {
        return createDialogForResource(R.string.PRIVACY_MODE_SETTING_TOOLTIP_, activity);
    }

    public MessageDialog getDisableConfirmDialog() {
        return disableConfirmDialog;
    }

    public MessageDialog getSecondaryDialog() {
        return secondaryDialog;
    }

    public MessageDialog getPrimaryDialog() {
        return primaryDialog;
    }

    /**
     * The checked state mirrors PST availability. The switch is enabled only outside read-only
     * mode, and then when PST is available, or when no auth params exist, or when their token mask
     * is not maskTst. For example, with mode not read-only, PST off and mask maskTst, the switch
     * is unchecked and disabled. The preference, or null, is returned so the caller can attach a
     * listener.
     */
    @Override
    public TwoStatePreference refreshExpressLoginPref() {
        final TwoStatePreference pref = (TwoStatePreference) host.findPreference("EXPRESS_LOGIN");
        if (pref != null) {
            boolean pstEnabled = getUserSettings().isPstAvailable();
            pref.setChecked(pstEnabled);
            boolean enabled = false;
            if (!Control.getInstance().getAllowedFeatures().isReadOnly()) {
                if (pstEnabled) {
                    enabled = true;
                } else {
                    MobileAuthParams authParams = AlertController.getAuthParams();
                    enabled = authParams == null || authParams.getTokenMask() != TokenMask.maskTst;
                }
            }
            pref.setEnabled(enabled);
        }
        return pref;
    }

    @Override
    public void setupCustomizeNavBarPref() {
        Preference customizeNavbarPref = host.findPreference("CUSTOMIZE_NAVIGATION_BAR");
        if (customizeNavbarPref != null) {
            customizeNavbarPref.setOnPreferenceClickListener(tp -> onCustomizeNavBarClicked(tp));
        }
    }

    @Override
    public void setupEmailPref() {
        // The summary shows the stored email, or the placeholder when the email is empty. The
        // listener passes this same preference as p, so later edits update its summary.
        Preference email = host.findPreference("EMAIL");
        if (email != null) {
            String value = TwsPersistentSettings.instance.getEmail();
            if (CommonUtils2.isNotEmpty(value)) {
                email.setSummary(value);
            } else {
                email.setSummary("example@email.com");
            }
            email.setOnPreferenceChangeListener((p, newValue) -> onEmailChanged(email, p, newValue));
        }
    }

    @Override
    public void setupExpressLoginPrefs() {
        // The dialogs are created before the listener is attached, because onExpressLoginChanged
        // shows them. The logout dialog gets readOnlyKeyRunnable so that a key arriving later
        // refreshes the switch.
        primaryDialog = LoginDialogs.createLogoutDialog(host.getActivity(), readOnlyKeyRunnable);
        secondaryDialog = LoginDialogs.createConnectionDialog(host.getActivity());
        disableConfirmDialog = createExpressLoginDisableDialog();
        TwoStatePreference pref = refreshExpressLoginPref();
        if (pref != null) {
            pref.setOnPreferenceChangeListener((p, newValue) -> onExpressLoginChanged(p, newValue));
        }

    }

    @Override
    public void setupFxPreciseOrdersPref() {

        TwoStatePreference fxPrecisePref = (TwoStatePreference) host.findPreference("ALLOW_FX_PRECISE_ORDERS");
        if (fxPrecisePref == null) {
            return;
        }

        // The switch is checked from the stored value. When FX precision is off, it is also made
        // unusable, matching what FxPrecisionListener does when precision is switched off.
        fxPrecisePref.setChecked(TwsPersistentSettings.instance.isAllowFxPreciseOrders());
        if (!TwsPersistentSettings.instance.isShowFxPrecision()) {
            fxPrecisePref.setEnabled(false);
            fxPrecisePref.setSelectable(false);
        }
        fxPrecisePref.setOnPreferenceChangeListener(new FxPreciseOrdersListener(this, fxPrecisePref));
    }

    @Override
    public void setupFxPrecisionPref() {
        TwoStatePreference fxPrec = (TwoStatePreference) host.findPreference("SHOW_FX_PRECISION");
        if (fxPrec == null) {
            return;
        }

        // The listener looks up ALLOW_FX_PRECISE_ORDERS in its constructor, so it depends on that
        // preference already being in the host.
        fxPrec.setOnPreferenceChangeListener(new FxPrecisionListener(this, fxPrec));
        fxPrec.setChecked(TwsPersistentSettings.instance.isShowFxPrecision());
    }

    @Override
    public void setupNewsLanguagePref() {
        Preference newsRedirectPref = host.findPreference("NEWS_LANGUAGE_SETTINGS");
        if (newsRedirectPref != null) {
            newsRedirectPref.setOnPreferenceClickListener(tp -> onNewsLanguageClicked(tp));
        }
    }

    @Override
    public void setupComboPositionsPref() {
        TwoStatePreference comboPositionsEnable = (TwoStatePreference) host.findPreference("COMBO_POSITIONS_ENABLED");
        if (comboPositionsEnable == null) {
            return;
        }

        // Seeded from stored state. Its handler does not resync after the request.
        comboPositionsEnable.setChecked(TwsPersistentSettings.instance.isComboPositionsEnabled());
        comboPositionsEnable.setOnPreferenceChangeListener((p, newValue) -> onComboPositionsChanged(p, newValue));
    }

    @Override
    public void setupLegacyMenuPref(final FragmentActivity activity) {
        TwoStatePreference legacyMenu = (TwoStatePreference) host.findPreference("SHOW_LEGACY_MENU");
        if (legacyMenu == null) {
            return;
        }

        legacyMenu.setChecked(TwsPersistentSettings.instance.isShowLegacyMenu());
        legacyMenu.setOnPreferenceChangeListener((p, newValue) -> onLegacyMenuChanged(activity, p, newValue));
    }

    @Override
    public void setupPositionCurrencyPref() {
        final TwoStatePreference preference = (TwoStatePreference) host.findPreference("SHOW_POSITION_VALUE_IN_BASE_CURRENCY");
        if (preference == null) {
            return;
        }
        // The summary resource is rendered as HTML. The checked state is not seeded here.
        preference.setSummary(Html.fromHtml(AndroidResources.getString(R.string.SHOW_POSITION_VALUE_IN_BASE_CURRENCY_SUMMARY)));
        preference.setOnPreferenceChangeListener((p, newValue) -> onPositionCurrencyChanged(preference, p, newValue));
    }

    @Override
    public void setupSslPref() {
        // The stored SSL choice is keyed by the host of a production-edition connection.
        ConnectionParams connectionParams = AppPlatformHolder.getSessionController().createConnection(Edition.PRODUCTION);
        final boolean prefValue = TwsPersistentSettings.instance.shouldUseSsl(connectionParams.getHost());

        final SwitchPreferenceCompat sslPreference = (SwitchPreferenceCompat) host.findPreference("USE_SSL_STR");
        if (sslPreference != null) {
            final ConnectionWrapper conWrapper = (ConnectionWrapper) control.Control.getInstance().getConnection().getConnectionWrapper();
            final X509Certificate cert = conWrapper == null ? null : conWrapper.getPeerCertificate();
            // The switch is usable only when SSL is on and a peer certificate exists. For example,
            // SSL on with no connection wrapper gives cert null, so the switch shows checked but
            // is disabled.
            boolean futureEnabled = prefValue && cert != null;
            sslPreference.setChecked(prefValue);

            if (futureEnabled) {
                sslPreference
                        .setOnPreferenceClickListener(p -> onSslCertificateClicked(sslPreference, prefValue, p));
            }
            sslPreference.setEnabled(futureEnabled);
            sslPreference.setSelectable(futureEnabled);
        }
    }

    /**
     * Bound to this instance and handed to the logout dialog in setupExpressLoginPrefs.
     */
    public final Runnable readOnlyKeyRunnable = this::onReadOnlyKeyArrived;

    /**
     * LocalizationSettingFragment calls it first among the setups of its screen's preferences, by
     * this obfuscated name; no file says which setup it is, so it sets up nothing.
     */
    public void p() {
    }

    /**
     * LocalizationSettingFragment calls it last among the setups of its screen's preferences, by
     * this obfuscated name; no file says which setup it is, so it sets up nothing.
     */
    public void m0() {
    }

    /**
     * LocalizationSettingFragment calls it when it is destroyed, as the counterpart of its setups,
     * by this obfuscated name; as p() and m0() set up nothing, it has nothing to undo.
     */
    public void i() {
    }
}
