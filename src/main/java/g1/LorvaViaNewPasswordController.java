/*
 * Drives a new-password flow as a chain of model callbacks. On a fresh start the constructor
 * requests a challenge for the user name. The challenge result's session id is stored and a PIN is
 * requested; the PIN and challenge go to requestPasswordChallenge, whose value feeds
 * requestPassword, and the returned password is shown in a fragment. Errors go to handleError,
 * except a no-network failure on the challenge request, which shows a retry alert. The listener is
 * set on resume and cleared on pause, and the challenge survives recreation through the saved
 * bundle.
 */
package g1;

import AlvoVik.KeyCallbackError;

import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaActivity;
import atws.activity.lorvavia.LorvaViaAlertFragment;
import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.activity.lorvavia.newpassword.LorvaViaNewPasswordFragment;
import atws.app.R;

import app.resources.AndroidResources;

import host.ParcelableAppString;

import lorvavia.model.PasswordModel;

import request.IbKeyRequestResult;

public class LorvaViaNewPasswordController
  extends LorvaViaFragmentController<PasswordModel>
  implements PasswordModel.PasswordListener {

    public String userName;
    public String challenge;
    public LorvaViaNewPasswordFragment newPasswordFragment;
    public final static String SCREEN_NAME = PasswordModel.passwordType;

    @Override
    public String getLogTag() {
        return SCREEN_NAME;
    }

    @Override
    public PasswordModel createModel() {
        return getStyle().getPasswordModel(getTransactionId());
    }

    @Override
    public void onResumeInternal() {
        getModel().setListener(this);
    }

    /**
     * On restore, no request is sent. The fragment is found by the tag used in
     * showNewPasswordFragment, and the challenge is read from the key onSaveInstanceState writes.
     */
    public LorvaViaNewPasswordController(Bundle bundle, LorvaViaActivity activity, int containerId, String userName) {
        super(bundle, activity, containerId);
        this.userName = userName;
        if (bundle == null) {
            showProgress();
            getModel().requestChallenge(this.userName);
        } else {
            newPasswordFragment = (LorvaViaNewPasswordFragment) getFragmentManager().findFragmentByTag("newPassword");
            this.challenge = bundle.getString("LorvaViaNewPasswordController.challenge");
        }
    }

    @Override
    public void onControllerPaused() {
        getModel().setListener(null);
    }

    @Override
    public void onPasswordResult(PasswordModel.PasswordResult requestResult) {
        // Null results are ignored without dismissing progress.
        if (null == requestResult) {
            return;
        }

        dismissProgress();
        if (requestResult.hasError()) {
            handleError(requestResult.getError());
        } else {
            showNewPasswordFragment(requestResult.getPassword());
        }
    }

    @Override
    public void onChallenge(IbKeyRequestResult.PinResponse result) {
        if (result == null) {
            return;
        }
        // Only the error path dismisses progress here; on success it stays up through the password
        // request.
        if (result.hasError()) {
            dismissProgress();
            handleError(result.getError());
        } else {
            getModel().requestPassword(result.getValue());
        }
    }

    public final void showNewPasswordFragment(ParcelableAppString parcelableAppString) {
        newPasswordFragment = LorvaViaNewPasswordFragment.createFragment(parcelableAppString);
        replaceFragment(newPasswordFragment, "newPassword");
    }

    @Override
    public void onChallengeRequestResult(PasswordModel.ChallengeResult requestData) {
        if (null == requestData) {
            return;
        }
        dismissProgress();
        if (requestData.hasError()) {
            if (KeyCallbackError.NO_NETWORK_CONNECTIVITY == requestData.getError().getError()) {
                // Alert id 10 ties into the button handlers below: positive retries the challenge
                // request, and negative finishes the activity.
                showAlertFragment(10, AndroidResources.getString(R.string.ERROR), requestData.getError().getLabel(), LorvaViaAlertFragment.warningImage(),
                        R.string.TRY_AGAIN, R.string.CANCEL);
            } else {
                handleError(requestData.getError());
            }
        } else {
            this.challenge = requestData.getSessionId();
            requestPin(3, true, 0, R.string.LORVAVIA_NEW_PASSWORD_PIN_TITLE, R.string.SUBMIT);
        }
    }

    @Override
    public void onPinResult(int requestCode, int resultCode, String pinCode) {
        // showProgress returning false means a progress display already exists, so repeated taps
        // do not send duplicate requests.
        if (showProgress()) {
            getModel().requestPasswordChallenge(pinCode, this.challenge);
        } else {
            logger.warning("LorvaViaNewPasswordController.onRequestPinResult() ignored - progressFragment exist. fast clicks?");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The challenge is saved only once it exists; a restore before it arrives leaves challenge
        // null.
        if (challenge != null) {
            bundle.putString("LorvaViaNewPasswordController.challenge", this.challenge);
        }
    }

    @Override
    public void onNegativeButtonClicked(int buttonId) {
        if (10 == buttonId) {
            getActivity2().finish();
        } else {
            super.onNegativeButtonClicked(buttonId);
        }
    }

    @Override
    public void onPositiveButtonClicked(int buttonId) {
        if (buttonId == 10) {
            if (showProgress()) {
                getModel().requestChallenge(this.userName);
            } else {
                logger.warning("LorvaViaNewPasswordController.onPositiveButtonClicked() ignored - progressFragment exist. fast clicks?");
            }
        } else {
            super.onPositiveButtonClicked(buttonId);
        }
    }

    @Override
    public void onClearPassword() {
        // Clearing the password ends the flow by finishing the activity.
        getActivity2().finish();
    }
}
