package atws.shared.auth.biometric;

import android.content.Context;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import atws.app.R;
import atws.shared.app.BaseClient;
import fingerprint.AuthCallback;

/**
 * Asks the user to authenticate with the device's biometry and tells the callback how it ended;
 * each call is told apart by the uid passed to the callback.
 */
public class IbBiometricManager {

    /** Which authenticators the prompt accepts. */
    public enum AUTHENITATORS_TO_USE {
        BIOMETRY_ONLY(BiometricManager.Authenticators.BIOMETRIC_STRONG);

        public final int m_authenticators;

        AUTHENITATORS_TO_USE(int authenticators) {
            m_authenticators = authenticators;
        }
    }

    private final FragmentActivity m_activity;
    private final AuthCallback m_callback;
    private final AUTHENITATORS_TO_USE m_authenticators;

    public IbBiometricManager(FragmentActivity activity, AuthCallback callback, AUTHENITATORS_TO_USE authenticators) {
        m_activity = activity;
        m_callback = callback;
        m_authenticators = authenticators;
    }

    /** The device has strong biometry enrolled. */
    public static boolean isBiometryAvailable() {
        BaseClient client = BaseClient.getInstance();
        Context context = client != null ? client.getAppContext() : null;
        return context != null
                && BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    public void authenticate() {
        final long uid = System.currentTimeMillis();
        BiometricPrompt prompt = new BiometricPrompt(m_activity, ContextCompat.getMainExecutor(m_activity), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                if (result.getAuthenticationType() == BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL) {
                    m_callback.authSucceedWithPin(uid);
                } else {
                    m_callback.authSucceedWithFingerprint(uid);
                }
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // The user chose the other way in (the negative button): login may continue
                // without the biometry.
                boolean canContinue = errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON;
                m_callback.authFailed(String.valueOf(errString), uid, canContinue);
            }
        });
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(m_activity.getString(R.string.BIOMETRIC_PROMPT_TITLE))
                .setNegativeButtonText(m_activity.getString(R.string.CANCEL))
                .setAllowedAuthenticators(m_authenticators.m_authenticators)
                .build();
        prompt.authenticate(info);
    }
}
