/*
 * Debug screen for trying out authentication: two buttons open a fingerprint or a pin dialog
 * through an AuthDialogManager, and a third runs a BiometricPrompt. The prompt is built only when
 * the device reports it can authenticate with strong biometrics or the device credential. If
 * nothing is enrolled, the system enroll screen is opened instead. m_dialogOpened records which
 * dialog is showing; it is saved with the instance state so a recreated screen reopens the same
 * dialog. The AuthCallback results show a toast and reset it to 0.
 */
package atws.activity.debug;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.RequestCodes;

import java.util.concurrent.Executor;

import authtoken.AuthDialogManager;

import fingerprint.AuthCallback;

import utils.CommonUtils2;

/**
 * Test screen for the fingerprint/pin authentication dialogs and the biometric prompt.
 */
public class TestFragment extends BaseFragment implements AuthCallback {

    /**
     * Created in onCreateViewGuarded with this fragment as the callback, so dialog results arrive
     * in authFailed and the authSucceed methods.
     */
    private AuthDialogManager m_manager;
    // 0 - no dialog, 1 - fingerprint dialog, 2 - pin dialog
    private int m_dialogOpened;
    /**
     * Bundle key under which onSaveInstanceGuarded stores m_dialogOpened and onCreateViewGuarded
     * reads it back.
     */
    private static final String AUTH_TYPE = "auth_type";
    /**
     * Stays null unless the capability check returned BIOMETRIC_SUCCESS; the biometric button
     * tests for that.
     */
    private BiometricPrompt m_biometricPrompt;
    private BiometricPrompt.PromptInfo m_promptInfo;
    private Executor m_executor;

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.test, container, false);

        m_manager = new AuthDialogManager(getActivity().getSupportFragmentManager(), this);

        BiometricManager biometricManager = BiometricManager.from(v.getContext());
        // Checks the same authenticator combination that setupBiometry puts in the PromptInfo, so
        // a success here means the prompt can run as configured.
        int b = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        switch (b) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                setupBiometry();
                CommonUtils2.logWarning("App can authenticate using biometrics.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                CommonUtils2.logWarning("Biometric features are currently unavailable.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                // Prompts the user to create credentials that the app accepts.
                final Intent enrollIntent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
                enrollIntent.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
                // In this branch setupBiometry is not called, so the biometric button does nothing
                // until the view is created again after enrolling.
                startActivityForResult(enrollIntent, RequestCodes.BIOMETRIC_ENROLL_REQUEST);
                break;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                CommonUtils2.logWarning("No biometric features available on this device.");
                break;
        }

        v.findViewById(R.id.auth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_manager.showFingerprintAuth();
                // Set after the dialog is shown so that a state save made from now on records it
                // as open.
                m_dialogOpened = 1;
            }
        });
        v.findViewById(R.id.auth2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_manager.showPinAuth();
                m_dialogOpened = 2;
            }
        });
        v.findViewById(R.id.authBiometric).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null when biometrics were unavailable at view creation, and the tap is then
                // ignored.
                if (m_biometricPrompt != null) {
                    m_biometricPrompt.authenticate(m_promptInfo);
                }
            }
        });

        if (savedInstanceState != null) {
            // getInt gives 0 when the key is absent, which means no dialog is reopened.
            int authType = savedInstanceState.getInt(AUTH_TYPE);
            if (authType == 1) {
                m_manager.showFingerprintAuth();
            } else if (authType == 2) {
                m_manager.showPinAuth();
            }
            // Keeping the restored value means a later save, for example on a second rotation,
            // reopens the dialog again.
            m_dialogOpened = authType;
        }
        return v;
    }

    private void setupBiometry() {
        // Runs the prompt callbacks on the main thread, where the Toast calls below may be made.
        m_executor = ContextCompat.getMainExecutor(getContext());

        m_biometricPrompt = new BiometricPrompt(TestFragment.this,
                m_executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode,
                                              @NonNull CharSequence errString) {
                // Called for errors that end the prompt, including when the user cancels it.
                super.onAuthenticationError(errorCode, errString);
                Toast.makeText(getContext(), "Authentication error: " + errString, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAuthenticationSucceeded(
                    @NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                Toast.makeText(getContext(),
                        "Authentication succeeded!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAuthenticationFailed() {
                // Called when a biometric is read but not recognised; the prompt stays open for
                // another try.
                super.onAuthenticationFailed();
                Toast.makeText(getContext(), "Authentication failed",
                        Toast.LENGTH_SHORT).show();
            }
        });

        // No negative button text is set because the prompt builder rejects a PromptInfo with
        // one when device credential is allowed.
        m_promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Biometric login for my app").setSubtitle("Log in using your biometric credential")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL).build();

    }

    @Override
    public String toString() {
        return "Authentication";
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... data) {
        // This screen has no subscription data, so it returns the shared empty subscription.
        return BaseSubscription.NULL_SUBSCRIPTION;
    }

    @Override
    public long callUid() {
        return 0;
    }

    @Override
    public void onSaveInstanceGuarded(@NonNull Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // m_dialogOpened is 0, 1 or 2 here, and onCreateViewGuarded reads it back.
        outState.putInt(AUTH_TYPE, m_dialogOpened);
    }

    @Override
    public void authFailed(String s, long l, boolean b) {
        Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();
        // Reset so that a recreation after the dialog has finished does not reopen it.
        m_dialogOpened = 0;
    }

    @Override
    public void authSucceedWithFingerprint(long l) {
        Toast.makeText(getActivity(), "Fingerprint auth succeed", Toast.LENGTH_LONG).show();
        m_dialogOpened = 0;
    }

    @Override
    public void authSucceedWithPin(long l) {
        Toast.makeText(getActivity(), "Pin auth succeed", Toast.LENGTH_LONG).show();
        m_dialogOpened = 0;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {

    }
}
