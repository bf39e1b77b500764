/*
 * Runs the enable-user activation screen: it builds an activation fragment, listens to it, and
 * hands validated input to a SessionIdActivator model created from the style and transaction id.
 * The activation code comes either from a session id supplied in the launch arguments or from what
 * the user types or scans; a QR scan goes through BarcodeScanningActivity and returns through
 * onActivityResult2. The model reports back through onResult only while the screen is resumed,
 * since the callback is set on resume and cleared on pause. Success clears the pending flag and
 * shows alert 4, whose confirmation leaves the screen.
 */
package lorvavia;

import lorvavia.model.LorvaViaModel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.lorvavia.LorvaViaFragmentHost;
import app.resources.AndroidResources;
import app.session.auth.SessionIdActivator;
import app.validation.ErrorText;

import atws.activity.barcodedetection.BarcodeScanningActivity;
import atws.activity.lorvavia.LorvaViaActivity;
import atws.activity.lorvavia.enableuser.LorvaViaEnableUserActivationFragment;
import atws.app.R;
import atws.shared.persistent.TwsPersistentSettings;

import host.EncryptedString;

import utils.CommonUtils2;

import app.branezo.LorvaViaMessage;

public class LorvaViaEnableUserController
        extends LorvaViaFragmentHost<SessionIdActivator, LorvaViaEnableUserActivationFragment>
        implements SessionIdActivator.ActivationCallback,
        LorvaViaEnableUserActivationFragment.ActivationListener {

    /**
     * Cleared right after its alert is shown, so a later resume does not show it again.
     */
    public boolean qrScanFailed;

    public LorvaViaEnableUserController(Bundle savedInstanceState, LorvaViaActivity activity, int titleId, Bundle args) {
        super(savedInstanceState, activity, titleId, args);
    }

    @Override
    public String getLogTag() {
        return SessionIdActivator.sessionKeyName;
    }

    @Override
    public void onResume2() {
        super.onResume2();
        if (qrScanFailed) {
            showAlertMessage(AndroidResources.getString(R.string.LORVAVIA_ENABLEUSER_SESSIONID_CAMERAFAILURE));
            qrScanFailed = false;
        }
    }

    @Override
    public void onResult(LorvaViaModel.ActionResult result) {
        // A null result is ignored; otherwise progress is dismissed before the error or success
        // path runs.
        if (result != null) {
            dismissProgress();
            if (result.hasError()) {
                handleError(result.getError());
            } else {
                onActivationComplete();
            }
        }
    }

    @Override
    public void onResumeInternal() {
        getModel().setCallback(this);
    }

    @Override
    public void onControllerPaused() {
        getModel().setCallback(null);
    }

    @Override
    public void onPositiveButtonClicked(int tag) {
        // Confirming the activation alert leaves the screen
        if (tag == 4) {
            getActivity2().onBackPressed();
        } else {
            super.onPositiveButtonClicked(tag);
        }
    }

    public final void onActivationComplete() {
        // Clears the pending enable-user flag before showing the alert; tag 4 ties this alert to
        // the branch in onPositiveButtonClicked.
        TwsPersistentSettings.instance.setEnableUserPending(false);
        showAlertFragment(
                4,
                AndroidResources.getJoinedString(R.string.LORVAVIA_ACTIVATED, "${companyNameShort}", "${keyApp}"));
    }

    @Override
    public LorvaViaEnableUserActivationFragment createFragment2() {
        // A session id in the arguments selects mode NONE; without one the mode is SESSION_ID.
        LorvaViaEnableUserActivationFragment.ActivationMode mode = getArguments2().containsKey("atws.activity.lorvavia.enableuser.sessionid.SESSION_ID") ?
                LorvaViaEnableUserActivationFragment.ActivationMode.NONE :
                LorvaViaEnableUserActivationFragment.ActivationMode.SESSION_ID;

        boolean pinRequired = getModel().isPinRequired();

        LorvaViaEnableUserActivationFragment fragment = new LorvaViaEnableUserActivationFragment();
        // The PIN guidelines resource is passed only when the model requires a PIN; otherwise 0 is
        // passed in its place.
        fragment.setArguments(LorvaViaEnableUserActivationFragment.createBundle(ACTIVATOR_FRAGMENT, mode, pinRequired,
                R.string.ACTIVATE, (pinRequired ? R.string.LORVAVIA_PIN_GUIDELINES_CONTENT_ : 0), 0));
        return fragment;
    }

    @Override
    public SessionIdActivator createModel() {
        return getStyle().getSessionIdActivator(getTransactionId());
    }

    @Override
    public void onFragmentReady(LorvaViaEnableUserActivationFragment fragment1, Bundle args) {
        // Registers this controller so the fragment's reader requests and activate calls arrive
        // here.
        fragment1.setOnLorvaViaEnableUserActivationFragmentListener(this);
    }

    @Override
    public void onReaderRequested() {
        // The scan result comes back in onActivityResult2 under REQUEST_QR_SCANNING.
        BarcodeScanningActivity.startActivityForResult(getActivity2(), REQUEST_QR_SCANNING);
    }

    @Override
    public void activate(String activationCode, String pin) {
        ErrorText sidValidity;
        // With a session id in the arguments, the typed activation code is not validated and the
        // argument id is used; otherwise the typed code is validated and used as the session id.
        String sessionId = getArguments2().getString("atws.activity.lorvavia.enableuser.sessionid.SESSION_ID");
        if (sessionId != null) {
            sidValidity = LorvaViaMessage.EMPTY;
        } else {
            sidValidity = getModel().getPolicy().validateActivationCode(activationCode);
            sessionId = activationCode;
        }

        ErrorText pinValidity = getModel().getPolicy().validatePin(pin);

        // Both results are compared by reference to LorvaViaMessage.EMPTY, which marks a passing
        // check; only then is the PIN wrapped and activation started.
        if (sidValidity == LorvaViaMessage.EMPTY && pinValidity == LorvaViaMessage.EMPTY) {
            EncryptedString encryptedPin = new EncryptedString(pin);
            // startActivation returning false means no activation began, so no progress is shown
            // and only an error is logged.
            if (getModel().startActivation(encryptedPin, sessionId)) {
                showProgress();
            } else {
                logger.err("LorvaViaSIdEnableUserModel.activate(...) is not stared, so another Action is running in the Model," +
                        " but Model is brand new. Something is not ok.");
            }
        } else {
            // Both validities are pushed so each field shows its own result, including the one
            // that passed.
            getFragment().setActivationCodeValidity(sidValidity);
            getFragment().setPinValidity(pinValidity);
        }
    }

    @Override
    public void onActivityResult2(int requestCode, int resultCode, Intent data) {
        super.onActivityResult2(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_QR_SCANNING: {
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        String result = BarcodeScanningActivity.getResult(data);
                        Uri resultUri = result != null ? Uri.parse(result) : null;

                        String str = resultUri != null && resultUri.isHierarchical() ? resultUri.getQueryParameter("QR_CODE_SID") : null;
                        getFragment().setActivationCode(str);
                        break;
                    }
                    case Activity.RESULT_CANCELED: {
                        logger.log("startActivityForResult REQUEST_QR_SCANNING returned with RESULT_CANCELED", true);
                        break;
                    }
                    case 1: {
                        // Scanning failed; the alert is shown once the screen resumes
                        qrScanFailed = true;
                        break;
                    }
                    default: {
                        logger.err("Unknown ResultCode = " + resultCode + " arrived for RequestCode = REQUEST_QR_SCANNING(" + REQUEST_QR_SCANNING + ").");
                        break;
                    }
                }
                break;
            }
        }
    }

    private static final int ACTIVATOR_FRAGMENT = 0;

    private static final int REQUEST_QR_SCANNING = 0;

    /**
     * A null session id yields an empty Bundle, so createFragment2 picks SESSION_ID mode and
     * activate validates the typed code.
     */
    public static Bundle bundleFromSessionId(String sessionId) {
        Bundle bundle = new Bundle();
        if (sessionId != null) {
            bundle.putString("atws.activity.lorvavia.enableuser.sessionid.SESSION_ID", sessionId);
        } else {
            CommonUtils2.logMessage("LorvaViaSIdEnableUserController - creating starter arg Bundle without Session ID.");
        }
        return bundle;
    }

    /**
     * Returns null, not an empty Bundle, when the URI is null or has no QR_CODE_SID parameter;
     * otherwise delegates to bundleFromSessionId.
     */
    public static Bundle bundleFromUri(Uri uri) {
        Bundle bundle = null;
        if (uri != null) {
            String sid = uri.getQueryParameter("QR_CODE_SID");
            if (sid != null) {
                bundle = bundleFromSessionId(sid);
            } else {
                CommonUtils2.logWarning("LorvaViaSIdEnableUserController - creating starter arg Bundle from URI, but Session ID is missing. uri = " + uri);
            }
        } else {
            CommonUtils2.logWarning("LorvaViaSIdEnableUserController - creating starter arg Bundle from URI, but URI is null.");
        }
        return bundle;
    }
}
