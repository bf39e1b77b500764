/*
 * Runs a check deposit inside a LorvaVia activity: a disclaimer or the deposit form, photos of the
 * check through an external RenbeDex activity, PIN entry, upload, polling for a scan result, then
 * an accepted or failed screen. A retained, headless ImageFragment tagged "image" holds the front
 * and back image bytes, while amount, account and checkDetails go through the saved Bundle. The
 * controller is the listener of its fragments and of LorvaViaCheckModel; the model listener is set
 * on resume and cleared on pause. onSubmit must run before onPinResult(11) starts depositCheck,
 * onDepositCheckResult then starts polling, and onScanFinished picks the final screen.
 */
package atws.activity.lorvavia.depositcheck;

import AlvoVik.KeyCallbackError;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import atws.activity.lorvavia.LorvaViaActivity;
import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.app.R;
import atws.shared.persistent.PersistentSettings;

import app.branezo.LorvaViaErrorInfo;
import app.branezo.LorvaViaMessage;

import app.validation.ErrorText;

import lorvavia.check.LorvaViaCheckModel;
import lorvavia.check.LorvaViaCheckResult;
import lorvavia.check.LorvaViaCheckResultAction;

import directdebit.DirectDebitAccount;

import host.EncryptedString;

import lorvavia.model.LorvaViaModel.ActionResult;

import functions.Mapper;

public class LorvaViaCheckController extends LorvaViaFragmentController<LorvaViaCheckModel> implements LorvaViaCheckDisclaimerFragment.DisclaimerListener, LorvaViaCheckDepositFragment.DepositListener, LorvaViaCheckModel.Listener {

    /**
     * Account and amount are stored by onSubmit and read by onPinResult; amount NaN means no
     * deposit is pending, and NaN is never written to the Bundle.
     */
    public DirectDebitAccount account;
    public double amount;
    public LorvaViaCheckDepositFragment depositFragment;
    public LorvaViaCheckLimitFragment limitFragment;
    public LorvaViaCheckProcessingFragment processingFragment;
    /**
     * Scan result of the last deposit; its owner is set to account both when it arrives and after
     * a restore.
     */
    public LorvaViaCheckResult checkDetails;
    public LorvaViaCheckAcceptedFragment acceptedFragment;
    public LorvaViaCheckFailedFragment failedFragment;
    /**
     * Owns the captured front and back images in compressed, half-screen and full-screen forms for
     * every other screen of the flow.
     */
    public ImageFragment imageFragment;

    public LorvaViaCheckController(Bundle bundle, LorvaViaActivity parent, int containerId) {
        super(bundle, parent, containerId);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft;

        // The image fragment is looked up by tag first, so a retained instance keeps its images
        // when the activity is recreated.
        imageFragment = (ImageFragment)fm.findFragmentByTag("image");
        if (null == imageFragment) {
            imageFragment = new ImageFragment();
            imageFragment.setRetainInstance(true);
            ft = fm.beginTransaction();
            ft.add(imageFragment, "image");
            ft.commit();
        } else { // persistent fragment exists, restore images, this is fragment that holds image data
            // Found again: onSaveInstanceState parked the front bytes in the model's signature
            // slot and the back bytes in its publicKey slot, so they are copied in only where the
            // fragment has none, and the slots are cleared afterwards.
            if (imageFragment.getFrontCompressed() == null && getModel().getSignature() != null) {
                imageFragment.setCheckFront(getModel().getSignature());
            }
            getModel().setSignature(null);
            if (imageFragment.getBackCompressed() == null && getModel().getPublicKey() != null) {
                imageFragment.setCheckBack(getModel().getPublicKey());
            }
            getModel().setPublicKey(null);
        }

        // First creation: go straight to the deposit form when isAllEnabled, else show the
        // disclaimer, whose review button leads on through onReviewClicked.
        if (bundle == null) {
            if (getModel().isAllEnabled()) {
                showDepositFragment(true);
            } else {
                LorvaViaCheckDisclaimerFragment disclaimerFragment = LorvaViaCheckDisclaimerFragment.createFragment(getModel().getErrorText());
                disclaimerFragment.setOnLorvaViaCheckDisclaimerFragmentListener(this);
                ft = fm.beginTransaction();
                ft.add(containerId, disclaimerFragment, "disclaimerCheck");
                ft.commit();
            }
        } else { // find out previous ui elements
            // The NaN default matches onSaveInstanceState, which skips the key while no amount is
            // pending.
            amount = bundle.getDouble("LorvaViaCheckController.amount", Double.NaN);

            account = bundle.getParcelable("LorvaViaCheckController.account");

            checkDetails = bundle.getParcelable("LorvaViaCheckController.checkDetails");
            if (checkDetails != null) {
                checkDetails.setOwner(account);
            }

            // Fragments restored by the FragmentManager are found by the tags used when adding
            // them, and this controller is set again as their listener.
            LorvaViaCheckDisclaimerFragment disclaimerFragment = (LorvaViaCheckDisclaimerFragment)fm.findFragmentByTag("disclaimerCheck");
            if (disclaimerFragment != null) {
                disclaimerFragment.setOnLorvaViaCheckDisclaimerFragmentListener(this);
            }

            depositFragment = (LorvaViaCheckDepositFragment)fm.findFragmentByTag("depositCheck");
            if (depositFragment != null) {
                depositFragment.setOnLorvaViaCheckDepositFragmentListener(this);
                // The deposit form gets its check previews back from the retained image fragment.
                applyHalfScreenImages();
            }

            limitFragment = (LorvaViaCheckLimitFragment)fm.findFragmentByTag("limitCheck");

            processingFragment = (LorvaViaCheckProcessingFragment)fm.findFragmentByTag("processingCheck");

            acceptedFragment = (LorvaViaCheckAcceptedFragment)fm.findFragmentByTag("acceptedCheck");
            if (acceptedFragment != null) {
                // Accepted and failed screens get the full-screen front image again, and the
                // accepted screen also gets the restored check details.
                acceptedFragment.setCheck(checkDetails, imageFragment.getFrontFullScreen());
            }

            failedFragment = (LorvaViaCheckFailedFragment)fm.findFragmentByTag("failedCheck");
            if (failedFragment != null) {
                failedFragment.setCheckImage(imageFragment.getFrontFullScreen());
            }
        }
    }

    @Override
    public LorvaViaCheckModel createModel() {
        return getStyle().getCheckModel(getTransactionId());
    }

    @Override
    public void onPinResult(int tag, int resultCode, String res) {
        // Tag 11 is the PIN request issued by onSubmit; other tags go to the base controller.
        if (tag == 11) {
                // replaceModelIfNeeded may swap the model; the mapper sets this controller as
                // listener on the model it is given, and the result is stored before depositCheck
                // runs.
                setModel(replaceModelIfNeeded(getModel(), new Mapper<LorvaViaCheckModel, Boolean>() {
                    @Override
                    public Boolean map(LorvaViaCheckModel from) {
                        from.setListener(LorvaViaCheckController.this);
                        return true;
                    }
                }));
                // The PIN is wrapped in an EncryptedString and sent with the account id, amount
                // and both compressed images; on true the processing screen shows upload in
                // progress, and amount is reset to NaN so it is no longer saved.
                if (getModel().depositCheck(new EncryptedString(res), account.getAccountId(), amount, imageFragment.getFrontCompressed(), imageFragment.getBackCompressed())) {
                    showProcessingFragment();
                    processingFragment.setUploadingCheckState(LorvaViaCheckProcessingFragment.StepState.IN_PROGRESS);
                    amount = Double.NaN;
                } else {
                    // A false return only logs, so the deposit form stays on screen.
                    logger.err("LorvaViaCheckModel.depositCheck(...) is not stared, so another Action is running in the Model, but Model is brand new.  Something is not ok.");
                }
        } else {
            super.onPinResult(tag, resultCode, res);
        }
    }

    @Override
    public void onDepositCheckResult(ActionResult result) {
        if (result == null) {
            return;
        }

        // The upload step is marked completed even when the result carries an error.
        processingFragment.setUploadingCheckState(LorvaViaCheckProcessingFragment.StepState.COMPLETED);

        if (result.hasError()) {
            handleError(result.getError());
        } else {
            // Only a successful upload moves on to scanning; the polled result comes back through
            // onScanFinished.
            processingFragment.setScanningCheckState(LorvaViaCheckProcessingFragment.StepState.IN_PROGRESS);
            getModel().startPolling();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only values that are set are saved, so a restore falls back to NaN or null for the rest.
        if (!Double.isNaN(amount)) {
            outState.putDouble("LorvaViaCheckController.amount", amount);
        }

        if (account != null) {
            outState.putParcelable("LorvaViaCheckController.account", account);
        }

        if (checkDetails != null) {
            outState.putParcelable("LorvaViaCheckController.checkDetails", checkDetails);
        }

        // Images are parked in the model for the constructor to pick up when the retained image
        // fragment is found again.
        getModel().setSignature(imageFragment.getFrontCompressed());
        getModel().setPublicKey(imageFragment.getBackCompressed());
    }

    /**
     * Returns -1 after reporting an error when the model has no accounts; otherwise returns what
     * the transaction commit or replaceFragment returns. addDirectly is true on first creation,
     * when the container is empty, and false when replacing the disclaimer.
     */
    public final int showDepositFragment(boolean addDirectly) {
        final DirectDebitAccount[] accounts = getModel().getAccounts();
        if (accounts == null || accounts.length <= 0) {
            logger.err("LorvaViaCheckController is created while accounts returned by IB Key lib is " + accounts);
            handleError(new LorvaViaErrorInfo(KeyCallbackError.ERROR));
            return -1;
        }

        // The default account preselected here is the name that onSubmit saved last time.
        depositFragment = LorvaViaCheckDepositFragment.createFragment(accounts, PersistentSettings.instance.getAuthKeyCheckDefaultAccount());
        depositFragment.setOnLorvaViaCheckDepositFragmentListener(this);

        if (addDirectly) {
            return getFragmentManager().beginTransaction().add(getContainerId(), depositFragment, "depositCheck").commit();
        } else {
            return replaceFragment(depositFragment, "depositCheck");
        }
    }

    @Override
    public void onReviewClicked() {
        if (getModel().isSupported()) {
            showDepositFragment(false);
        } else {
            logger.err("LorvaViaCheckController review of disclaimer didn't succeeded.");
            handleError(new LorvaViaErrorInfo(KeyCallbackError.ERROR));
        }
    }

    public final int showProcessingFragment() {
        processingFragment = new LorvaViaCheckProcessingFragment();
        return replaceFragment(processingFragment, "processingCheck", false);
    }

    @Override
    public void onScanFinished(LorvaViaCheckResultAction.ResultData result) {
        // A null result is ignored and leaves the scanning step as it is.
        if (result == null) {
            return;
        }

        processingFragment.setScanningCheckState(LorvaViaCheckProcessingFragment.StepState.COMPLETED);

        if (result.hasError()) {
            handleError(result.getError());
        } else {
            showScanResult(result);
        }
    }

    public final int showScanResult(LorvaViaCheckResultAction.ResultData result) {
        checkDetails = result.getResult();
        // A null check result means the scan failed: the failed screen lists the item names from
        // the result; otherwise the accepted screen shows the details with owner set to the chosen
        // account.
        if (checkDetails == null) {
            failedFragment = LorvaViaCheckFailedFragment.createFragment(result.getItemNames());
            failedFragment.setCheckImage(imageFragment.getFrontFullScreen());
            return replaceFragment(failedFragment, "failedCheck");
        } else {
            checkDetails.setOwner(account);
            acceptedFragment = LorvaViaCheckAcceptedFragment.createFragment();
            acceptedFragment.setCheck(checkDetails, imageFragment.getFrontFullScreen());
            return replaceFragment(acceptedFragment, "acceptedCheck");
        }
    }

    @Override
    public void onCheckFrontClicked() {
        startRenbeDexCapture(0, "CheckFront");
    }

    @Override
    public void onCheckBackClicked() {
        startRenbeDexCapture(1, "CheckBack");
    }

    @Override
    public void onActivityResult2(int requestCode, int resultCode, Intent data) {
        super.onActivityResult2(requestCode, resultCode, data);

        switch (requestCode) {
            // The request codes 0 and 1 match those passed by onCheckFrontClicked and
            // onCheckBackClicked.
            case 0: { // front of the check
                // A null image, from a cancel or an unrecognised result code, leaves the previous
                // image and its validity mark unchanged. The full bytes go to the image fragment
                // and the form shows its half-screen version.
                byte[] img = extractRenbeDexImage(resultCode, data);
                if (img != null) {
                    imageFragment.setCheckFront(img);
                    depositFragment.setCheckFront(imageFragment.getFrontHalfScreen());
                    depositFragment.isCheckFrontValid(true);
                }
                break;
            }
            case 1: { // back of the check
                byte[] img = extractRenbeDexImage(resultCode, data);
                if (img != null) {
                    imageFragment.setCheckBack(img);
                    depositFragment.setCheckBack(imageFragment.getBackHalfScreen());
                    depositFragment.isCheckBackValid(true);
                }
                break;
            }
        }
    }

    /**
     * Returns bytes only for RESULT_OK with data whose result code is "SuccessVideo" or
     * "SuccessStillCamera", e.g. RESULT_OK with "SuccessStillCamera" returns the PICTURE extra.
     * RESULT_OK with any other code or no data, RESULT_CANCELED and any other resultCode return
     * null.
     */
    public final byte[] extractRenbeDexImage(int resultCode, Intent data) {
        byte[] renbedexImage = null;

        if (resultCode == Activity.RESULT_OK) {
            if (null != data) {
                String renbeDexResultCode = data.getStringExtra("com.lanlazo.renbedex.ResultCode");

                if ("SuccessVideo".equals(renbeDexResultCode) || "SuccessStillCamera".equals(renbeDexResultCode)) {
                    logger.log("onRenbeDexResult - RESULT_OK - " + renbeDexResultCode, true);
                    renbedexImage = data.getByteArrayExtra("com.lanlazo.renbedex.PICTURE");
                } else {
                    logger.err("onRenbeDexResult() with invalid renbeDexResultCode = " + renbeDexResultCode);
                }
            } else {
                logger.err("onRenbeDexResult() with RESULT_OK but data is null.");
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            String renbeDexResultCode = null;
            if (null != data) {
                renbeDexResultCode = data.getStringExtra("com.lanlazo.renbedex.ResultCode");
            }
            logger.log("onRenbeDexResult() with RESULT_CANCELED - renbeDexResultCode = " + renbeDexResultCode, true);
        }

        return renbedexImage;
    }

    @Override
    public BackPressedResult onBackPressed2() {
        final BackPressedResult res = super.onBackPressed2();
        // Back on the processing, accepted or failed screen, or while getAlertId() is 1, closes
        // the whole activity unless the base controller already handled it; on the form or
        // disclaimer the base result is returned as is.
        if (!res.m_handled && (processingFragment != null && processingFragment.isVisible() || acceptedFragment != null && acceptedFragment.isVisible() || failedFragment != null && failedFragment.isVisible() || getAlertId() == 1)) {
            getActivity2().finish();
            return BackPressedResult.HANDLED_AND_NOTBACK;
        }
        return res;
    }

    @Override
    public void onResumeInternal() {
        getModel().setListener(this);
    }

    @Override
    public void onControllerPaused() {
        getModel().setListener(null);
    }

    public final void applyHalfScreenImages() {
        depositFragment.setCheckFront(imageFragment.getFrontHalfScreen());
        depositFragment.setCheckBack(imageFragment.getBackHalfScreen());
    }

    /** Start a RenbeDex activity (user interface to get document photo).
     * @param requestCode - tag to identify Activity result in {@link LorvaViaFragmentController#onActivityResult2(int, int, Intent)}.
     * @param renbedexDocumentType - RenbeDexDocumentType.
     */
    public final void startRenbeDexCapture(int requestCode, String renbedexDocumentType) {
        //invoke RenbeDex capture
        Intent renbeDexIntent = new Intent().setClassName(getActivity2(), "com.ib.TwsRenbeDexActivity")
                .putExtra("RenbeDexDocumentType", renbedexDocumentType);
        // The request code comes back as requestCode in onActivityResult2: 0 for the front, 1 for
        // the back.
        getActivity2().startActivityForResult(renbeDexIntent, requestCode);
    }

    @Override
    public void onLimitClicked(DirectDebitAccount account) {
        showLimitFragment(account.getAccountName());
    }

    @Override
    public void onSubmit(DirectDebitAccount account, double amount, String accountName) {
        // All three checks run and are shown before deciding, so every invalid field is marked at
        // once.
        ErrorText error = getModel().getPolicy().validateAmount(amount);
        depositFragment.isAmountValid(error);
        boolean frontOk = imageFragment.getFrontCompressed() != null;
        depositFragment.isCheckFrontValid(frontOk);
        boolean backOk =  imageFragment.getBackCompressed() != null;
        depositFragment.isCheckBackValid(backOk);
        // Identity comparison with LorvaViaMessage.EMPTY is how a passing validation is recognised.
        if (error == LorvaViaMessage.EMPTY && frontOk && backOk) {
            // The account name becomes the default preselected next time; the PIN request uses tag
            // 11, which onPinResult picks out.
            PersistentSettings.instance.setAuthKeyCheckDefaultAccount(accountName);
            this.account = account;
            this.amount = amount;
            requestPin(11, true, R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_PIN_TITLE, R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_TITLE, true, null);
        }
    }

    public final void showLimitFragment(String account) {
        // The limit dialog instance is kept and reused, with its content refreshed for the given
        // account each time.
        if (limitFragment == null) {
            limitFragment = new LorvaViaCheckLimitFragment();
        }
        limitFragment.setContent(account);
        limitFragment.show(getFragmentManager(), "limitCheck");
    }

    @Override
    public String getLogTag() {
        return LorvaViaCheckModel.LOG_TAG;
    }
}
