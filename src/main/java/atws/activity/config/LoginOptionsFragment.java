/*
 * Extended login options screen built on top of the production options. It first lets the parent
 * add its entries. It then writes each PersistentSettings value back through its own setter and
 * fills an empty OS API version with the AppConfig default, all before adding login_options.
 * Sections are then shown, hidden or wired according to runtime capabilities: push entries follow
 * PushRegistrationManager.isPushAllowed, server entries follow the BaseClient seamless flags, the
 * telemetry checkbox is tied to the telemetry manager, and the key-app entries stay only on
 * simulator-flagged devices. On stop it reinitializes the platform and releases TextTranslations.
 */
package atws.activity.config;

import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import atws.activity.base.PrivateHotKeyManager;
import atws.activity.lorvavia.enableuser.LorvaViaRecoveryActivity;
import atws.app.R;
import atws.push.PushRegistrationManager;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.DeviceInfo;
import atws.shared.persistent.PersistentSettings;
import atws.shared.util.BaseUIUtil;

import control.Control;

import utils.CommonUtils2;

import utils.TextTranslations;
import utils.AppConfig;

public class LoginOptionsFragment extends ProdLoginOptionsFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);

        // Each getter's value is stored back through its setter before addPreferencesFromResource
        // runs below, so the entries built from login_options find a stored value.
        PersistentSettings.instance.setUseSsl(PersistentSettings.instance.isUseSsl());
        PersistentSettings.instance.setResetQuotes(PersistentSettings.instance.isResetQuotes());
        PersistentSettings.instance.setPublicNetwork(PersistentSettings.instance.isPublicNetwork());
        PersistentSettings.instance.setAqaMode(PersistentSettings.instance.isAqaMode());
        PersistentSettings.instance.setAuthKeyQaMode(PersistentSettings.instance.isAuthKeyQaMode());
        PersistentSettings.instance.setUseNSSecureConnect(PersistentSettings.instance.isUseNSSecureConnect());
        PersistentSettings.instance.setPushDebugInNotificationBar(PersistentSettings.instance.isPushDebugInNotificationBar());
        PersistentSettings.instance.setPushExtendedLog(PersistentSettings.instance.isPushExtendedLog());

        PersistentSettings.instance.setPartnerEnvironment(PersistentSettings.instance.getPartnerEnvironment()); // to force default

        String apiVer = PersistentSettings.instance.getOsApiVersion();
        // A null or empty stored version is replaced by the AppConfig default, and any other value
        // is stored back unchanged. Example: "" becomes getDefaultOsApiVersion().
        PersistentSettings.instance.setOsApiVersion(!CommonUtils2.isNotEmpty(apiVer) ? AppConfig.getInstance().getDefaultOsApiVersion() : apiVer);

        addPreferencesFromResource(R.xml.login_options);

        // After one failure the shared hotKeyManagerUnavailable flag stays true, so later
        // instances skip the attempt; the error is logged rather than rethrown.
        if (!BaseUIUtil.hotKeyManagerUnavailable) {
            try {
                PrivateHotKeyManager.attachToPreference(findPreference("INVOKE_DEBUG_KEY"), getActivity());
            } catch (Exception e) {
                BaseUIUtil.hotKeyManagerUnavailable = true;
                CommonUtils2.logErrorWithCause("PrivateHotKeyManager access error: " + e, e);
            }
        }

        boolean pushAllowed = PushRegistrationManager.isPushAllowed();
        setPreferenceVisible("IB_PUSH_SECTION", pushAllowed);
        // The cast requires IB_PUSH_SERVICE_FARM to be an EditTextPreference. The summary starts
        // from the stored farm, and the listener mirrors each non-null new value into it while
        // always accepting the change.
        EditTextPreference pushServiceFarm = (EditTextPreference) findPreference("IB_PUSH_SERVICE_FARM");
        pushServiceFarm.setVisible(pushAllowed);
        pushServiceFarm.setSummary(PersistentSettings.instance.getPushServiceFarm());
        pushServiceFarm.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                if (o != null) {
                    preference.setSummary(o.toString());
                }
                return true;
            }
        });
        setPreferenceVisible("IB_PUSH_TEST_CIPHER", pushAllowed);
        setPreferenceVisible("IB_PUSH_DEBUG_IN_NOTIFICATION_BAR", pushAllowed);
        setPreferenceVisible("IB_PUSH_EXTENDED_LOG", pushAllowed);

        // USE_NEAREST_SERVER follows seamless support, while USE_NS_SECURE_CONNECT follows the
        // separate seamless-allowed flag.
        setPreferenceVisible("USE_NEAREST_SERVER", BaseClient.isSeamlessSupported());
        setPreferenceVisible("USE_NS_SECURE_CONNECT", BaseClient.isSeamlessAllowed());

        Preference telemetry = findPreference("ENABLE_TELEMETRY");
        // The instanceof test also skips a missing preference. The checkbox is initialized from
        // the telemetry manager's live state, and only Boolean values are forwarded to it,
        // although every change is accepted.
        if (telemetry instanceof CheckBoxPreference) {
            ((CheckBoxPreference) telemetry).setChecked(Control.getInstance().getTelemetryManager().isEnabled());
            telemetry.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue instanceof Boolean) {
                        Control.getInstance().getTelemetryManager().setEnabled((Boolean) newValue);
                    }
                    return true;
                }
            });
        }

        // On simulator-flagged devices the ${keyApp} placeholders in both titles are substituted,
        // and a tap on recovery finishes this activity before starting LorvaViaRecoveryActivity.
        // On other devices the section and both of its entries are removed.
        if (DeviceInfo.isSimulatorFlagged()) {
            applyWhiteLabeledPreference("IB_KEY_QA_MODE", "${keyApp}");
            Preference restore = findPreference("IB_KEY_RECOVERY");
            applyWhiteLabeledPreference(restore, "${keyApp}");
            restore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    getActivity().finish();
                    LorvaViaRecoveryActivity.startLorvaViaRecoveryActivity(preference.getContext(), false);
                    return true;
                }
            });
        } else {
            removePreference("IB_KEY_SECTION");
            removePreference("IB_KEY_QA_MODE");
            removePreference("IB_KEY_RECOVERY");
        }

        Preference devBuildPref = findPreference("DEV_BUILD");
        if (devBuildPref != null) {
            // Returning false rejects every change made on this screen, so the stored DEV_BUILD
            // value stays as it is; the toast tells the user why nothing happened.
            devBuildPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Toast.makeText(getActivity(), "This option changed by the secret key", Toast.LENGTH_LONG).show();
                    return false;
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs on every stop, after super.onStop.
        BaseTwsPlatform.initialize();
        TextTranslations.release();
    }

}
