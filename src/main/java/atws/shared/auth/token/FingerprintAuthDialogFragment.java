/*
 * Shows a dialog that cannot be canceled and that listens for a fingerprint, then reports the
 * outcome to an AuthCallback: either one set with setFingerprintAuthCallback or the controller's.
 * onCreateGuarded builds the handler, the fingerprint manager and an internal callback. onResume
 * starts authenticate after a short delay, and onPause cancels it through the shared
 * CancellationSignal. The internal callback turns each error, failure, help or success event into
 * status text, a toast, a call to authFailed or authSucceedWithFingerprint, and usually a dismiss.
 * When the permission is missing, authenticate requests it, and onRequestPermissionsResult either
 * restarts authenticate or fails.
 */
package atws.shared.auth.token;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.os.CancellationSignal;

import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.resources.AndroidResources;

import atws.shared.util.PermissionsManager;

import control.LoginTelemetryManager;

import javax.crypto.Cipher;

import fingerprint.AuthCallback;
import fingerprint.BiometricFallback;
import fingerprint.FingerprintManager;

import utils.CommonUtils2;

/**
 * Dialog that authenticates the user with the device fingerprint hardware.
 */
public class FingerprintAuthDialogFragment extends TstBaseFragment {
    /**
     * Requested when hasFingerprintPermission reports it missing; the rationale check uses the
     * same string.
     */
    private static final String FINGERPRINT_PERMISSION = "android.permission.USE_FINGERPRINT";

    /**
     * When we trying to authenticate on system dialog open - it can throw FINGERPRINT_ERROR_CANCELED error code,
     * but it could not always be fatal - if it happened only once we can retry again after some short delay.
     */
    public static final int FINGERPRINT_BUSY_RETRY_TIMEOUT = 500;
    /**
     * Milliseconds onResume waits before calling authenticate; if the fragment pauses within this
     * window, the start is skipped because isResumed is checked when it fires.
     */
    public static final int USE_FINGERPRINT_DELAY = 200;


    /**
     * Created in onCreateGuarded; while it is null, authenticate falls through to requesting the
     * permission.
     */
    private FingerprintManager m_fingerPrintManager;
    /**
     * A fresh signal is made on each successful start in authenticate, so cancel always targets
     * the latest listening session; it stays null until the first start.
     */
    private CancellationSignal m_cancellationSignal;
    /**
     * Status line from the inflated layout, set in onCreateDialog; showHelpMsg skips updates while
     * it is null.
     */
    private TextView m_text;

    /**
     * Set through setFingerprintAuthCallback; when it is null, callback() uses the controller's
     * callback instead.
     */
    private AuthCallback m_callback;
    /**
     * Receives every event from m_fingerPrintManager; it is created once in onCreateGuarded and
     * reused by every start and retry, so its counters live as long as the fragment.
     */
    private FingerprintManager.FingerprintAuthCallback m_intCallback;
    /**
     * Posts the delayed start from onResume and the one-time retry after a cancel error.
     */
    private Handler m_handler;

    /**
     * When we cancel authentication by clicking on "Cancel" button we will get "onError" callback with FINGERPRINT_ERROR_CANCELED error.
     * Such errors is common to indicate fatal crypto errors so we should be able to handle real fatal errors case and distinguish
     * them from our own cancellation case.
     */
    private boolean m_canceledByUser = false;

    /**
     * @see DialogFragment#onCreateDialog(Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(LayoutIds2.fingerprint_dialog, null);
        m_text = view.findViewById(ViewIds.fingerprint_status_text);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(StringIds.fingerprint_dialog_title)
                .setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int value) {
                        // The flag is set before cancel() so that the error the cancellation
                        // triggers is handled as the user's own and not retried.
                        m_canceledByUser = true;
                        cancel();
                    }
                }
                )
                .setView(view)
                .create();
        // Back presses and outside touches cannot close the dialog; only the Cancel button or an
        // authentication outcome ends it.
        setCancelable(false);

        return dialog;
    }

    /**
     * @see BaseDialogFragment#onCreateGuarded(Bundle)
     */
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        CommonUtils2.logMessage("FingerprintAuthDialogFragment.onCreateGuarded()");

        m_handler = new Handler();

        m_fingerPrintManager = FingerprintManager.from(getContext());
        m_intCallback = new FingerprintManager.FingerprintAuthCallback() {
            /**
             * When we trying to authenticate on system dialog open - it can throw FINGERPRINT_ERROR_CANCELED error code,
             * but it could not always be fatal - if it happened only once we can retry again after some short delay.
             */
            public int cancelRetries;

            /**
             * Counter for unrecognized fingerprints: a lockout error without any of them stops the login.
             */
            public int failedAttempts;

            /**
             * @see FingerprintManager.FingerprintAuthCallback#onAuthenticationError(int, CharSequence)
             */
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                // Read once so the log and both UI branches agree; when the fragment is not
                // resumed, the failure is still reported but nothing is shown or dismissed.
                boolean isResumed = isResumed();

                CommonUtils2.logWarning(String.format("FingerprintAuthDialogFragment.intCallback.onAuthenticationError: " +
                        "canceledByUser=%s; cancelSignalCanceled=%s; errMsgId=%s; errString=%s; resumed=%s",
                        m_canceledByUser, m_cancellationSignal.isCanceled(), errMsgId, errString, isResumed));

                if (isResumed) {
                    showHelpMsg(AndroidResources.getString(StringIds.fingerprint_error));
                }

                // Any code other than 5 ends the attempt, and so does 5 when the user pressed
                // Cancel; a 5 not caused by the user is left to the retry branch below.
                if (5 != errMsgId || m_canceledByUser) {
                    // Reset so a later error is judged on its own; after a user cancel the retry
                    // branch still stays off because cancel() has already canceled the signal.
                    m_canceledByUser = false;

                    // Login may continue unless the code is 7 and no unrecognized finger was seen:
                    // code 7 after two failed touches (failedAttempts=2) continues, while code 7
                    // with failedAttempts=0 stops it.
                    boolean canContinueLogin = !(7 == errMsgId && failedAttempts <= 0);
                    // Falls back to the not-recognized text when the system sends no error string.
                    String errMsg = errString != null ? errString.toString() : AndroidResources.getString(StringIds.fingerprint_not_recognized);
                    authFailed(errMsgId, errMsg, canContinueLogin);

                    if (isResumed) {
                        // Show the error only when the login stops.
                        if (!canContinueLogin)
                            Toast.makeText(getContext(), errMsg, Toast.LENGTH_SHORT).show();

                        dismiss();
                    }

                    log(String.format("onAuthenticationError msgId=%s , msg=%s, %s", errMsgId, errMsg,
                            canContinueLogin ? "Continue login(e.g. with PST)." : "Stop login."), true);
                }

                // Worked case: a first 5 while the signal is live posts retryAuthenticate after
                // FINGERPRINT_BUSY_RETRY_TIMEOUT (500 ms); cancelRetries is never reset, so a
                // second 5 is only logged and leaves the error text on screen.
                if (5 == errMsgId
                        && !m_canceledByUser && m_cancellationSignal != null && !m_cancellationSignal.isCanceled()) {
                    // a cancel error not caused by the user is retried once after a short delay
                    if (0 == cancelRetries) {
                        cancelRetries++;
                        log("FINGERPRINT_ERROR_CANCELED, wait a bit and retry...");
                        m_handler.postDelayed(this::retryAuthenticate, FINGERPRINT_BUSY_RETRY_TIMEOUT);
                    }
                }
            }

            // Runs on the handler after the delay; the dialog may have paused meanwhile, so the
            // restart is guarded by isResumed.
            private void retryAuthenticate() {
                log("start authenticate() again after delay");
                // but do it only if the dialog is still resumed
                if (isResumed()) {
                    authenticate();
                }
            }

            /**
             * @see FingerprintManager.FingerprintAuthCallback#onAuthenticationFailed()
             */
            @Override
            public void onAuthenticationFailed() {
                log("FingerprintAuthDialogFragment.intCallback.onAuthenticationFailed()");
                // Counted only while resumed; this count decides in onAuthenticationError whether
                // a code 7 stops the login. The dialog stays open for the next touch.
                if (isResumed()) {
                    failedAttempts++;
                    Toast.makeText(getContext(), AndroidResources.getString(StringIds.fingerprint_not_recognized), Toast.LENGTH_SHORT).show();
                    log("onAuthenticationFailed", true);
                }
            }

            /**
             * @see FingerprintManager.FingerprintAuthCallback#onAuthenticationHelp(int, CharSequence)
             */
            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                log("FingerprintAuthDialogFragment.intCallback.onAuthenticationHelp() helpString=" + helpString);

                if (isResumed()) {
                    // A null help string clears the status text instead of showing the word null.
                    String msg = helpString != null ? helpString.toString() : "";
                    showHelpMsg(msg);
                    log("Help: " + helpString, true);
                }
            }

            /**
             * @see FingerprintManager.FingerprintAuthCallback#onAuthenticationSucceeded(FingerprintManager.FingerprintAuthResult)
             */
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.FingerprintAuthResult result) {
                log("FingerprintAuthDialogFragment.intCallback.onAuthenticationSucceeded()");

                if (isResumed()) {
                    // Uses the overridable callback(), so a callback set with
                    // setFingerprintAuthCallback wins over the controller's.
                    AuthCallback callback = callback();
                    if (callback != null) {
                        // Biometric use is recorded only when a callback actually receives the
                        // success.
                        LoginTelemetryManager.getInstance().setBiometry(true);
                        callback.authSucceedWithFingerprint(callId());
                    } else {
                        CommonUtils2.logErrorMessage("FingerprintAuthDialogFragment.onAuthenticationSucceeded ignored since callback is missing");
                    }

                    log("Succeed", true);
                    // The dialog closes after a match even when no callback was found.
                    dismiss();
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // m_handler is created in onCreateGuarded; if it is null, no listening is started.
        if (m_handler != null) {
            // start listening for fingerprints after a short delay
            m_handler.postDelayed(() -> {
                if (isResumed()) {
                    authenticate();
                }
            }, USE_FINGERPRINT_DELAY);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Stops the running session while paused; if nothing was started yet, cancel() reports
            // a failure that stops the login.
            cancel();
        } catch (Exception e) {
            // cancel may fail because of hardware issues
            CommonUtils2.logErrorMessage("FingerPrintAuthDialog hardware issue in cancel");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestPermissionForFingerprint uses this shared request code, so the fingerprint
        // permission result arrives here.
        if (requestCode == PermissionsManager.NOTIFICATION_DIALOG_REQUEST_CODE) {
            // if no permission given, the authentication fails
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                authenticate();
            } else {
                // An empty result array counts as a denial; the one-argument authFailed lets the
                // login continue by other means.
                authFailed(AndroidResources.getString(StringIds.permission_denied));
                dismiss();
            }
        } else {
            // any other request code is not handled here
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Starts listening for a fingerprint, or requests the fingerprint permission when it is missing.
     */
    private void authenticate() {
        log("FingerprintAuthDialogFragment.authenticate()");

        Context context = getContext();
        // Listening needs both the permission and a manager; if either is missing, control reaches
        // the permission request at the end.
        if (BiometricFallback.hasFingerprintPermission(context)) {
            if (m_fingerPrintManager != null) {
                boolean nativeHardwareDetected = BiometricFallback.isHardwareDetected(context, m_fingerPrintManager);
                boolean nativeEnrolledFingerprint = BiometricFallback.hasEnrolledFingerprints(context, m_fingerPrintManager);
                if (nativeHardwareDetected && nativeEnrolledFingerprint) {
                    try {
                        // The crypto object wraps a null cipher, so no key operation is tied to
                        // this match.
                        FingerprintManager.FingerprintCryptoObject cryptoWrapper = new FingerprintManager.FingerprintCryptoObject((Cipher) null);
                        m_cancellationSignal = new CancellationSignal();
                        m_fingerPrintManager.authenticate(
                                cryptoWrapper,
                                0,
                                m_cancellationSignal,
                                m_intCallback, null);
                        log("Started", true);
                    } catch (Exception e) {
                        // After a failure to start, the login may continue, but the dialog is not
                        // dismissed here.
                        log().err("Failed!", e);
                        authFailed(AndroidResources.getString(StringIds.authentication_failed));
                    }
                } else {
                    CommonUtils2.logErrorMessage("unable to start authenticate() nativeHardwareDetected=" + nativeHardwareDetected +
                            "; hasNativeEnrolledFingerprint=" + nativeEnrolledFingerprint);
                    // With no hardware or no enrolled finger, the attempt fails with login allowed
                    // to continue, and the dialog closes.
                    authFailed("unable to start authenticate");
                    dismiss();
                }
                // The return leaves the permission request below to the no-permission and
                // null-manager cases.
                return;
            }
        }

        requestPermissionForFingerprint();
    }

    /**
     * With a live signal, the manager answers the cancel with an error callback that
     * onAuthenticationError handles; with none, authentication never started, so the login is
     * stopped right here with canContinueLogin false.
     */
    private void cancel() {
        if (m_cancellationSignal != null) {
            m_cancellationSignal.cancel();
        } else {
            CommonUtils2.logErrorMessage("FingerprintAuthDialogFragment.cancel() is called, but m_cancellationSignal is null. " +
                    "Authentication was not started. Logging out.");
            authFailed(AndroidResources.getString(StringIds.fingerprint_auth_canceled), false);
        }
    }

    /**
     * Requests the fingerprint permission.
     */
    private void requestPermissionForFingerprint() {
        // A long explanation toast comes first when the system asks for a rationale; the request
        // itself always follows.
        if (shouldShowRequestPermissionRationale(FINGERPRINT_PERMISSION)) {
            Toast.makeText(getContext(),
                    AndroidResources.getString(StringIds.fingerprint_permission_rationale),
                    Toast.LENGTH_LONG).show();
        }
        String [] permissions = new String[] { FINGERPRINT_PERMISSION };
        requestPermissions(permissions, PermissionsManager.NOTIFICATION_DIALOG_REQUEST_CODE);
    }

    @Override
    public String logPrefix() {
        return "Fingerprint fragment";
    }

    public void setFingerprintAuthCallback(AuthCallback callback) {
        m_callback = callback;
    }

    @Override
    public AuthCallback callback() {
        // A callback set on this dialog takes precedence over the controller's; authFailed in the
        // base class also goes through this method.
        return m_callback == null ? super.callback() : m_callback;
    }

    private void showHelpMsg(String msg) {
        // m_text exists only after onCreateDialog, so earlier events skip the update.
        if (m_text != null) {
            m_text.setText(msg);
        }
    }
}
