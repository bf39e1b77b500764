/*
 * Production login options screen. onCreatePreferences stores the current third-party login flag,
 * inflates login_options_prod, and wires the FARM validator, the third-party login entry and the
 * partner environment summary. onViewCreated reuses a restart AlertDialogFragment found by tag in
 * the parent fragment manager, or builds a new one, and attaches a listener. Clicking the
 * third-party login entry shows that dialog. Confirming restarts through CrashHandler, while
 * cancelling or pressing the negative button flips the checkbox back. onDestroyView drops the
 * dialog reference.
 */
package atws.activity.config;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import atws.app.R;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.MiscUrlChecker;
import atws.shared.app.CrashHandler;
import atws.shared.persistent.PersistentSettings;
import atws.shared.ui.AlertDialogFragment;

import app.resources.AndroidResources;

import control.AllowedFeatures;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utils.CommonUtils2;

public class ProdLoginOptionsFragment extends BasePreferenceFragment {

    private static final Pattern farmPattern = Pattern.compile("^[a-zA-Z0-9-]+(@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-.]+)*(:[0-9]{1,5})?)?$");

    /**
     * Null before onViewCreated and after onDestroyView; the click handler checks for null before
     * showing it.
     */
    private AlertDialogFragment m_hsbcLoginRestartDialogFragment;
    /**
     * Lets onViewCreated find a dialog fragment that already exists in the parent fragment
     * manager.
     */
    private static final String RESTART_APP_FRAGMENT_TAG = "restartAppFragmentTag";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PersistentSettings.instance.set3rdPartyLogin(PersistentSettings.instance.is3rdPartyLogin());

        addPreferencesFromResource(R.xml.login_options_prod);

        preferenceTitle("BUILD_ID", AndroidResources.getJoinedString(R.string.IB_VERSION, "${companyName}"));

        Preference farm = findPreference("FARM");
        if (farm != null) {
            farm.setOnPreferenceChangeListener((farmPref, o) -> {
                String old = PersistentSettings.instance.getFarm();
                String newValue = (String) o;
                // A null or empty value is accepted without validation and without any URL check.
                if (!CommonUtils2.isNotEmpty(newValue)) {
                    return true;
                }

                Matcher matcher = farmPattern.matcher(newValue);
                if (matcher.matches()) {
                    // a short farm name gets the default host appended
                    if (completeFarmName(newValue)) {
                        String newText = newValue + "@qahost.example:4000";
                        ((EditTextPreference) farmPref).setText(newText);
                        requestMiscUrlsIfNeeded(old, newText);
                        return false;
                    } else {
                        requestMiscUrlsIfNeeded(old, newValue);
                        return true;
                    }
                } else {
                    // A non-matching string is rejected with a toast, and the stored farm is kept.
                    Toast.makeText(getContext(), "Wrong connection string", Toast.LENGTH_LONG).show();
                    return false;
                }
            });
        }

        boolean thirdPartyLoginMode = AllowedFeatures.isThirdPartyLoginMode();
        Preference thirdPartyLogin = findPreference("3RD_PARTY_LOGIN");
        if (thirdPartyLogin != null) {
            thirdPartyLogin.setVisible(thirdPartyLoginMode);
            if (thirdPartyLoginMode) {
                thirdPartyLogin.setOnPreferenceClickListener(preference -> {
                    // A click before the view exists, or after it is destroyed, shows nothing.
                    if (m_hsbcLoginRestartDialogFragment != null) {
                        m_hsbcLoginRestartDialogFragment.show(getParentFragmentManager(), RESTART_APP_FRAGMENT_TAG);
                    }
                    return true;
                });
            }
        }

        Preference environmentPref = findPreference("HSBC_ENVIRONMENT");
        if (environmentPref != null) {
            environmentPref.setVisible(thirdPartyLoginMode);
            // The summary is read from PersistentSettings each time it is displayed, so it
            // reflects the current environment.
            environmentPref.setSummaryProvider(preference -> PersistentSettings.instance.getPartnerEnvironment());
        }
    }


    @Override
    public void onDestroyView() {
        // Cleared before super, so later clicks find no dialog to show.
        m_hsbcLoginRestartDialogFragment = null;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager fragmentManager = getParentFragmentManager();
        // Reusing the dialog found by tag avoids a second dialog under the same tag. The listener
        // below is set in both branches, so the dialog reports to this fragment instance.
        Fragment foundFragment = fragmentManager.findFragmentByTag(RESTART_APP_FRAGMENT_TAG);
        if (foundFragment instanceof AlertDialogFragment) {
            m_hsbcLoginRestartDialogFragment = (AlertDialogFragment) foundFragment;
        } else {
            Bundle bundle = AlertDialogFragment.createFragmentBundle(0,
                    AndroidResources.getJoinedString(R.string.RESTART_APP_ALERT_TITLE, "${mobileTws}"),
                    AndroidResources.getJoinedString(R.string.RESTART_APP_ALERT_MESSAGE, "${mobileTws}"),
                    AndroidResources.getString(R.string.RESTART),
                    AndroidResources.getString(R.string.CANCEL));

            AlertDialogFragment fr = new AlertDialogFragment();
            fr.setArguments(bundle);
            m_hsbcLoginRestartDialogFragment = fr;
        }

        m_hsbcLoginRestartDialogFragment.setOnAlertDialogFragmentListener(new AlertDialogFragment.Listener() {
            // Flips the checked state back, undoing the toggle made by the click that opened the
            // dialog.
            private void toggleThirdPartyLogin() {
                Preference thirdPartyLogin = findPreference("3RD_PARTY_LOGIN");
                if (thirdPartyLogin instanceof TwoStatePreference) {
                    ((TwoStatePreference) thirdPartyLogin).setChecked(!((TwoStatePreference) thirdPartyLogin).isChecked());
                }
            }

            @Override
            public void onDismiss2(int tag, DialogInterface dialog) {
            }

            @Override
            public void onCancel2(int tag, DialogInterface dialog) {
                toggleThirdPartyLogin();
            }

            @Override
            public void onClick2(int tag, DialogInterface dialog, int btnId) {
                // Positive restarts or exits the app, negative reverts the checkbox, and any other
                // button id is only logged.
                switch (btnId) {
                    case DialogInterface.BUTTON_POSITIVE:
                        CrashHandler.restartOrExit(true);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        toggleThirdPartyLogin();
                        break;
                    default:
                        logger().err("non supported: " + btnId);
                        break;
                }
            }
        });
    }

    /**
     * True for a hyphenated name with no host part. Example: "abc-1" returns true, while "abc-1@h"
     * and "prod" return false.
     */
    private static boolean completeFarmName(String value) {
        return value.contains("-") && !value.contains("@");
    }

    @Override
    public String loggerName() {
        return "ProdLoginOptionsFragment";
    }

    /**
     * Only a changed farm triggers the check, which is posted with a 300 ms delay. An unchanged
     * value triggers nothing.
     */
    private void requestMiscUrlsIfNeeded(String old, String newFarm) {
        if (!CommonUtils2.equalStrings(old, newFarm)) {
            BaseTwsPlatform.postDelayed(() -> MiscUrlChecker.checkConmanSslWithHelper(null, true, null), 300);
        }
    }
}
