/*
 * Runs a PIN-based customer verification screen. A fresh controller asks for a PIN. The PIN result
 * is combined with parameters from the launching intent and sent to the model. The model's result
 * then shows either an error or a success alert. The controller is the model's listener only
 * between resume and pause. The success alert uses button id 7, and a positive click on it closes
 * the activity and removes it from recents.
 */
package lorvavia.verification;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaActivity;
import atws.activity.lorvavia.LorvaViaAlertFragment;
import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.app.R;

import app.resources.AndroidResources;

import lorvavia.model.CustomerVerificationModel;
import lorvavia.model.LorvaViaModel;

public class CustomerVerificationController extends LorvaViaFragmentController<CustomerVerificationModel> implements CustomerVerificationModel.CustomerVerificationListener {

    public CustomerVerificationController(Bundle savedIstanceState, LorvaViaActivity activity, int containerId) {
        super(savedIstanceState, activity, containerId);
        // Only a fresh start requests the PIN, so a screen rebuilt from saved state does not ask a
        // second time.
        if (savedIstanceState == null) {
            requestPin(4, true, 0, R.string.LORVAVIA_CUSTVER_PIN_TITLE, R.string.LORVAVIA_CUSTVER_VERIFY);
        }
    }

    @Override
    public void onPinResult(int requestPinId, int resultCode, String pin) {
        // showProgress() returning false means a progress fragment already exists, so a repeated
        // PIN result cannot start a second verification.
        if (showProgress()) {
            // All three values come from this extra bundle on the intent that started the
            // activity.
            Bundle bundle = getActivity2().getIntent().getBundleExtra("atws.customer_verification.params");
            logger.debug("onRequestPinResult() bundle=" + bundle);
            String custVerifyCode = bundle.getString("custVerifyCode");
            String timestampForHash = bundle.getString("timestampForHash");
            String userId = bundle.getString("userId");
            // the verification code itself is not written to the log
            StringBuilder stringbuilder = new StringBuilder(" custVerifyCode=");
            stringbuilder.append("***").append("; timestampForHash=").append(timestampForHash).append("; userId=").append(userId);
            logger.debug(stringbuilder.toString());
            // The outcome arrives later through onResult, which dismisses the progress started
            // above.
            getModel().startCustomerVerification(pin, custVerifyCode, timestampForHash, userId);
            return;
        } else {
            logger.warning("LorvaViaCustomerVerificationController.onRequestPinResult() ignored - progressFragment exist. fast clicks?");
            return;
        }
    }

    @Override
    public void onResumeInternal() {
        getModel().setListener(this);
    }

    @Override
    public String getLogTag() {
        return CustomerVerificationModel.TYPE_NAME;
    }

    @Override
    public void onControllerPaused() {
        getModel().setListener(null);
    }

    @Override
    public void onPositiveButtonClicked(int buttonId) {
        switch (buttonId) {
            // Id 7 is the button id given to the alert in showVerifiedMessage, so only the success
            // alert's button finishes the activity.
            case 7:
                getActivity2().finishAndRemoveFromRecentsList();
                return;

            default: {
                super.onPositiveButtonClicked(buttonId);
                return;
            }
        }

    }

    @Override
    public CustomerVerificationModel createModel() {
        // The model is looked up by the current transaction id through the style object.
        return getStyle().getChallengeModel(getTransactionId());
    }

    public final void showVerifiedMessage() {
        String message = AndroidResources.getString(R.string.YOUR_IDENTITY_HAS_BEEN_VERIFIED);
        String subtitle = AndroidResources.getString(R.string.CUSTOMER_VERIFIED_DETAILS);
        int drawable = LorvaViaAlertFragment.successImage(getActivity2());
        showAlertFragment(7, message, subtitle, drawable, R.string.DONE, 0);
    }

    @Override
    public void onResult(LorvaViaModel.ActionResult result) {
        // A null result returns before dismissProgress, so the progress indicator stays up.
        if (result == null) {
            return;
        }
        dismissProgress();
        if (result.hasError()) {
            handleError(result.getError());
        } else {
            showVerifiedMessage();
        }
    }

}
