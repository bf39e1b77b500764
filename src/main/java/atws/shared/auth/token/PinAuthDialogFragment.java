/*
 * Authenticates with the device's screen lock by launching the system confirm-credential screen
 * and reporting the result to the controller's AuthCallback. onCreateViewGuarded starts it once,
 * onActivityResultGuarded reports success or failure, and the fragment dismisses itself in every
 * outcome.
 */
package atws.shared.auth.token;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ids.StringIds;
import app.resources.AndroidResources;

import atws.shared.util.RequestCodes;

import fingerprint.AuthCallback;

import utils.CommonUtils2;

/**
 * Dialog that authenticates the user with the device PIN, pattern or password.
 */
public class PinAuthDialogFragment extends TstBaseFragment {
    private void authSucceedWithPin(){
        // Reads the controller's callback directly, so an override of callback() is not consulted
        // here.
        AuthCallback callback = tstController().getAuthCallback();
        if (callback != null) {
            callback.authSucceedWithPin(callId());
        } else {
            CommonUtils2.logErrorMessage("PinAuthDialogFragment.authSucceedWithPin ignored since callback is missing");
        }
    }

    /**
     * @see atws.shared.activity.launcher.BaseDialogFragment#onCreateViewGuarded(LayoutInflater, ViewGroup, Bundle)
     */
    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Skipped on recreation from saved state, so the credential screen is not launched twice;
        // the dialog has no view of its own.
        if (savedInstanceState == null) {
            authenticate();
        }

        setCancelable(false);
        return null;
    }

    private void authenticate() {
        final Activity activity = getActivity();
        KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Service.KEYGUARD_SERVICE);
        // Without a secure lock screen there is nothing to confirm, so the attempt fails with
        // login allowed to continue, and the dialog closes.
        if (keyguardManager.isKeyguardSecure()) {
            Intent authIntent = keyguardManager.createConfirmDeviceCredentialIntent(AndroidResources.getString(StringIds.confirm_credentials_title),
                    AndroidResources.getJoinedString(StringIds.confirm_credentials_description, "${mobileTws}"));
            startActivityForResult(authIntent, RequestCodes.CONFIRM_DEVICE_CREDENTIAL);
            log("Started");
        } else {
            authFailed(AndroidResources.getString(StringIds.keyguard_not_secure));
            log("Failed: Keyguard is not secure");
            dismiss();
        }
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Any other request code or a result other than OK is a failure; dismiss follows in both
        // cases.
        if (requestCode == RequestCodes.CONFIRM_DEVICE_CREDENTIAL && resultCode == Activity.RESULT_OK) {
            log("Succeed");
            authSucceedWithPin();
       } else {
            log("Failed");
            authFailed(AndroidResources.getString(StringIds.authentication_failed));
       }
        dismiss();
    }

    @Override
    public String logPrefix() {
        return "Pin fragment";
    }
}
