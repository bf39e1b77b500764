/*
 * Base controller for a fragment-driven flow inside a LorvaViaActivity. Subclasses supply the
 * model and the log tag, and the controller swaps alert, PIN and other fragments into one
 * container, shows progress and dialog windows, and turns errors into alerts or recovery screens.
 * A PIN request is tracked in m_pinRequest, m_pinBackstack and m_fingerprintAuth: requestPin
 * starts it, a biometric prompt or the PIN fragment collects the secret, and finishPinRequest
 * hands it to onPinResult and resets the state. The activity forwards its lifecycle calls
 * (onResume2, onPause2, saveState, onBackPressed2, onDestroyController). The constructor restores
 * the saved state and reattaches listeners to fragments the FragmentManager recreated.
 */
package atws.activity.lorvavia;

import AlvoVik.KeyCallbackError;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import atws.activity.lorvavia.debitcard.LorvaViaBasePinFragment;
import atws.activity.lorvavia.debitcard.LorvaViaSimplePinFragment;
import atws.activity.lorvavia.enableuser.LorvaViaRecoveryActivity;
import atws.activity.lorvavia.enableuser.LorvaViaUuidRecoveryActivity;
import atws.app.R;
import atws.shared.auth.biometric.IbBiometricManager;
import atws.shared.activity.base.ActivityStateMask;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.AlertDialogFragment;
import atws.shared.ui.ProgressDialogFragment;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;

import app.platform.AtwsPlatform;

import control.LoginTelemetryManager;

import app.branezo.LorvaViaPushManager;
import app.branezo.LorvaViaMessage;
import app.branezo.KeyStoreEncryptor;

import java.util.regex.Pattern;

import utils.StringUtils;

import lorvavia.model.LorvaViaModel;
import lorvavia.model.RecoveryStatus;

import utils.CommonUtils2;
import utils.Logger;

import functions.Mapper;

import fingerprint.AuthCallback;

import app.validation.ErrorDescriptor;
import app.validation.ErrorText;

import app.melneto.LorvaViaAppFactory;

/**
 * The type parameter ties getModel, createModel and replaceModelIfNeeded to one model subclass, so
 * subclasses use their own model without casts.
 */
public abstract class LorvaViaFragmentController<M extends LorvaViaModel> implements LorvaViaAlertFragment.AlertListener, AlertDialogFragment.Listener {
    public static final Pattern NUMERIC_PATTERN = Pattern.compile("\\d+"); // string that consist of digits only
    /**
     * This field initializer runs during superclass construction, before any subclass field is
     * set, so a subclass getLogTag must not depend on its own fields.
     */
    public final Logger logger = new Logger(getLogTag());
    public LorvaViaActivity m_activity;
    public M m_model;
    public LorvaViaAlertFragment m_alertFragment;
    public AlertDialogFragment m_alertDialog;
    public ProgressDialogFragment m_progressDialog;
    public int m_containerId;
    public Bundle m_extras;
    public String m_transactionId;
    /**
     * -1 means no PIN request is in progress; otherwise it holds the request code passed to
     * requestPin.
     */
    public int m_pinRequest;
    /**
     * Result of the commit that showed the PIN fragment: a back stack id when it was added to the
     * back stack, otherwise a negative value; -1 when no request is active.
     */
    public int m_pinBackstack;
    public LorvaViaBasePinFragment m_pinFragment;
    /**
     * Non-null while the biometric part of a PIN request is active; saveState writes its display
     * parameters so the request survives recreation.
     */
    public FingerprintAuthListener m_fingerprintAuth;

    /**
     * Same as the full constructor, with no extras.
     */
    public LorvaViaFragmentController(Bundle savedInstanceState, LorvaViaActivity activity, int containerId) {
        this(savedInstanceState, activity, containerId, null);
    }

    public LorvaViaFragmentController(Bundle savedInstanceState, LorvaViaActivity activity, int containerId, Bundle extras) {
        m_activity = activity;
        m_containerId = containerId;
        m_extras = extras;
        // A fresh start gets a new transaction id and no pending PIN request.
        if (savedInstanceState == null) {
            m_transactionId = generateTransactionId();
            m_pinRequest = -1;
            m_pinBackstack = -1;
        } else {
            // These keys match the ones written in saveState. A missing pin request key reads as
            // 0, while a missing backstack key falls back to -1.
            m_transactionId = savedInstanceState.getString("atws.lorvavia.transactionid");
            m_pinRequest = savedInstanceState.getInt("LorvaViaFragmentController.pinRequest");
            m_pinBackstack = savedInstanceState.getInt("LorvaViaFragmentController.pinBackstack", -1);
            // After recreation the FragmentManager returns the old fragments by tag, and each
            // found one is rewired so its callbacks reach this new controller instance.
            FragmentManager fm = getFragmentManager();
            m_alertFragment = (LorvaViaAlertFragment) fm.findFragmentByTag("alert");
            if (m_alertFragment != null) {
                m_alertFragment.setOnLorvaViaAlertFragmentListener(this);
            }
            m_alertDialog = (AlertDialogFragment) fm.findFragmentByTag("alertDialog");
            if (m_alertDialog != null) {
                m_alertDialog.setOnAlertDialogFragmentListener(this);
            }
            // A restored progress dialog is kept in the field so showProgress does not open a
            // second one and dismissProgress can still close it.
            m_progressDialog = (ProgressDialogFragment) fm.findFragmentByTag("progress");
            m_pinFragment = (LorvaViaBasePinFragment) fm.findFragmentByTag("LorvaViaFragmentController.pin");
            if (m_pinFragment != null) {
                m_pinFragment.setOnLorvaViaPinFragmentListener(new PinListener());
            }
            // Fingerprint state is stored as a nested bundle. The restoring constructor builds its
            // biometric manager at once but does not start authentication.
            Bundle pinFragment = savedInstanceState.getBundle("LorvaViaFragmentController.fingerprint");
            if (pinFragment != null) {
                m_fingerprintAuth = new FingerprintAuthListener(pinFragment);
            }
        }
        // createModel runs after the fields above are set, so an override can read m_extras and
        // m_activity.
        m_model = createModel();
        // Push registration runs only when the platform is initialized; otherwise the call is
        // skipped and logged.
        if (AtwsPlatform.isInitialized()) {
            LorvaViaPushManager.registerForPushIfNeeded();
        } else {
            CommonUtils2.logMessageWithFlag(
                "LorvaViaFragmentController: Platform is missing, skipped 'registerForPushIfNeeded'", true);
        }
    }

    /**
     * Offers at most one recovery screen and gives UUID-key recovery priority over pending
     * recovery; each one applies only if the user has not declined it. Starting either one clears
     * RecoveryStatus.checkEnabled, so later calls return false until that flag is set again.
     * Returns true only when an activity was started.
     */
    public static boolean startRecoveryIfNeeded(Context context) {
        if (RecoveryStatus.checkEnabled) {
            if (!TwsPersistentSettings.instance.isAuthKeyUuidRecoveryDeclined() && RecoveryStatus.isKeyReady()) {
                CommonUtils2.logMessageWithFlag("Starting LorvaViaUuidRecoveryActivity...", true);
                LorvaViaUuidRecoveryActivity.startLorvaViaUuidRecoveryActivity(context, false);
                RecoveryStatus.checkEnabled = false;
                return true;
            }
            if (!TwsPersistentSettings.instance.isAuthKeyRecoveryDialogDeclined() && RecoveryStatus.isRecoveryPendingNow()) {
                CommonUtils2.logMessageWithFlag("Starting LorvaViaRecoveryActivity...", true);
                LorvaViaRecoveryActivity.startLorvaViaRecoveryActivity(context, false);
                RecoveryStatus.checkEnabled = false;
                return true;
            }
        } else {
            CommonUtils2.logMessageWithFlag("startMigrationOrRecoveryIfNeeded canOfferRecovery=false", true);
        }
        return false;
    }

    /**
     * Checks whether the given string consists of digits only
     *
     * @param input string
     * @return true if the string consists of digits only
     */
    public static boolean isPinNumeric(String input) {
        boolean res;
        try {
            // Null becomes an empty string, which fails the one-or-more-digits pattern, so null
            // and "" both give false; for example "0123" gives true and "12a" gives false.
            res = NUMERIC_PATTERN.matcher(StringUtils.nullToEmpty(input)).matches();
        } catch (Exception e) {
            utils.CommonUtils2.logMessage("LorvaViaChallengeController.isPinNumeric");
            res = false;
        }
        return res;
    }

    /**
     * Hook called by finishPinRequest. On the biometric path, the pin argument is the decrypted
     * stored secret rather than typed input. The default does nothing.
     */
    public void onPinResult(int requestCode, int backstack, String pin) {
    }

    public abstract String getLogTag();

    public abstract M createModel();

    public int getContainerId() {
        return m_containerId;
    }

    public Bundle getArguments2() {
        return m_extras;
    }

    public LorvaViaActivity getActivity2() {
        return m_activity;
    }

    /**
     * Every fragment lookup and transaction in this class goes through the activity's support
     * FragmentManager.
     */
    public FragmentManager getFragmentManager() {
        return m_activity.getSupportFragmentManager();
    }

    public LorvaViaAppFactory getStyle() {
        return LorvaViaAppFactory.getInstance(m_activity.getResources());
    }

    public M getModel() {
        return m_model;
    }

    public void setModel(M model) {
        m_model = model;
    }

    public TwsToolbar getTwsToolbar() {
        return m_activity.getTwsToolbar();
    }

    /**
     * The separate-task variants override allowedToShow to always return true; they are chosen
     * when the activity runs in a separate task.
     */
    public final ProgressDialogFragment createProgressDialog() {
        return getActivity2().runInSeparateTask() ? new LorvaViaSeparateTaskProgressDialogFragment() : new ProgressDialogFragment();
    }

    public AlertDialogFragment createAlertDialog() {
        return getActivity2().runInSeparateTask() ? new LorvaViaSeparateTaskAlertDialogFragment() : new AlertDialogFragment();
    }

    public IbBiometricManager createBiometricManager(FragmentActivity activity, AuthCallback callback) {
        return new IbBiometricManager(activity, callback, IbBiometricManager.AUTHENITATORS_TO_USE.BIOMETRY_ONLY);
    }

    /**
     * Delegates with actionTintId 0.
     */
    public void requestPin(int requestCode, boolean useFingerprints, int windowTitleTextId, int titleTextId, int actionTextId, boolean toBack, String backstackStateName) {
        requestPin(requestCode, useFingerprints, windowTitleTextId, titleTextId, actionTextId, 0, toBack, backstackStateName);
    }

    /**
     * Delegates with windowTitleTextId 0.
     */
    public void requestPin(int requestCode, boolean useFingerprints, int titleTextId, int actionTextId, boolean toBack, String backstackStateName) {
        requestPin(requestCode, useFingerprints, 0, titleTextId, actionTextId, toBack, backstackStateName);
    }

    /**
     * Only one request runs at a time: a call while m_pinRequest is not -1 is logged and ignored.
     * With useFingerprints, available biometry and a stored secret that decrypts to a non-empty
     * value, biometric authentication starts instead of the PIN screen. If any of these checks
     * fails, the PIN fragment is shown with the same display arguments.
     */
    public void requestPin(int requestCode, boolean useFingerprints, int windowTitleTextId, int titleTextId, int actionTextId, int actionTintId, boolean toBack, String backstackStateName) {
        if (m_pinRequest == -1) {
            m_pinRequest = requestCode;
            if (useFingerprints && IbBiometricManager.isBiometryAvailable()) {
                // This decryption only checks that the stored secret is usable;
                // authSucceedWithFingerprint decrypts it again on success.
                String encrypted = getModel().getPlatform().hashValue("encryptedAccess");
                if (StringUtils.isNotEmpty(encrypted)) {
                    String password = KeyStoreEncryptor.decryptString(encrypted);
                    if (StringUtils.isNotEmpty(password)) {
                        // An existing listener, for example one restored from saved state, is
                        // reused with its own stored display arguments.
                        if (m_fingerprintAuth == null) {
                            m_fingerprintAuth = new FingerprintAuthListener(windowTitleTextId, titleTextId, actionTextId, actionTintId, toBack, backstackStateName);
                        }
                        BaseUIUtil.hideKeyboard(getActivity2());
                        m_fingerprintAuth.startAuthentication();
                        // Returning here leaves m_pinRequest set, so the request stays open until
                        // finishPinRequest or a back press clears it.
                        return;
                    } else {
                        logger.err("can not decrypt - remove key");
                        getModel().getPlatform().exists("encryptedAccess");
                    }
                } else {
                    logger.warning("no Encrypted");
                }
            }
            showPinFragment(windowTitleTextId, titleTextId, actionTextId, actionTintId, toBack, backstackStateName);
        } else {
            logger.err("requestPin(Id = " + requestCode + ") is called while it is already in progress " + "(Id = " + m_pinRequest + ")");
        }
    }

    /**
     * Does nothing while a PIN fragment is already visible, so repeated biometric fallbacks do not
     * stack screens. m_pinBackstack receives -1 when replaceFragment skips the change.
     */
    public final void showPinFragment(int windowTitleTextId, int titleTextId, int actionTextId, int actionTintId, boolean toBack, String backstackStateName) {
        if (m_pinFragment == null || !m_pinFragment.isVisible()) {
            m_pinFragment = createPinFragment(m_pinRequest, windowTitleTextId, titleTextId, actionTextId, actionTintId);
            m_pinFragment.setOnLorvaViaPinFragmentListener(new PinListener());
            m_pinBackstack = replaceFragment(m_pinFragment, "LorvaViaFragmentController.pin", toBack, backstackStateName);
        }
    }

    public int showAlertFragment(int alertId, boolean toBack, String title, String note, int positiveBtnId,
                                    int negativeBtnId, int contentTvId) {
        return showAlertFragment(alertId, toBack, 0, title, note, null, positiveBtnId, negativeBtnId, contentTvId);
    }

    public int showAlertFragment(int alertId, boolean toBack, int titleTvId, String title, String note, String positiveBtnTitle, int positiveBtnId, int negativeBtnId, int contentTvId) {
        return showAlertFragment(alertId, toBack, titleTvId, false, title, note, positiveBtnTitle, positiveBtnId, 0, negativeBtnId, contentTvId);
    }

    /**
     * Creates the alert, listens to it and places it under the "alert" tag, which the constructor
     * uses to find it again after recreation. Returns the replaceFragment result.
     */
    public int showAlertFragment(int alertId, boolean addToBackstack, int titleTvId, boolean isFinal, String title, String note, String positiveBtnTitle, int positiveBtnId, int negativeBtnId, int neutralBtnId, int contentTvId) {
        m_alertFragment = createSimpleAlertFragment(alertId, titleTvId, title, isFinal, note, positiveBtnTitle, positiveBtnId, negativeBtnId, neutralBtnId, contentTvId);
        m_alertFragment.setOnLorvaViaAlertFragmentListener(this);
        return replaceFragment(m_alertFragment, "alert", addToBackstack);
    }

    public int showAlertFragment(int alertId, String note, String content, int positiveBtnId, int negativeBtnId, int contentTvId) {
        return showAlertFragment(alertId, note, content, null, positiveBtnId, negativeBtnId, contentTvId);
    }

    public int showAlertFragment(int alertId, String title, String note, String positiveBtnTitle, int positiveBtnId, int negativeBtnId, int contentTvId) {
        return showAlertFragment(alertId, 0, false, title, note, positiveBtnTitle, positiveBtnId, negativeBtnId, contentTvId);
    }

    public int showAlertFragment(int alertId, int titleTvId, boolean isFinal, String title, String note, String positiveBtnTitle, int positiveBtnId, int negativeBtnId, int contentTvId) {
        return showAlertFragment(alertId, false, titleTvId, isFinal, title, note, positiveBtnTitle, positiveBtnId, 0, negativeBtnId, contentTvId);
    }

    /**
     * The activated-state alert is never added to the back stack.
     */
    public int showAlertFragment(int alertId, String content) {
        m_alertFragment = createActivatedFragment(alertId, content);
        m_alertFragment.setOnLorvaViaAlertFragmentListener(this);
        return replaceFragment(m_alertFragment, "alert", false);
    }

    /**
     * Any previous dialog is dismissed first so at most one alert dialog is tracked. The
     * "alertDialog" tag lets the constructor rewire it after recreation.
     */
    public void showAlertDialog(int id, String title, String message, String negativeButtonText, String positiveButtonText) {
        dismissAlertDialog();
        m_alertDialog = createAlertDialog();
        Bundle fragmentBundle = AlertDialogFragment.createFragmentBundle(id, title, message, negativeButtonText, positiveButtonText);
        m_alertDialog.setArguments(fragmentBundle);
        m_alertDialog.setOnAlertDialogFragmentListener(this);
        m_alertDialog.show(getFragmentManager(), "alertDialog");
    }

    public void showAlertMessage(String message) {
        showAlertMessage(null, message);
    }

    public void showAlertMessage(String title, String message) {
        showAlertMessage(title, message, null, null);
    }

    /**
     * Plain messages all use dialog id 0 in the onClick2, onDismiss2 and onCancel2 callbacks.
     */
    public void showAlertMessage(String title, String message, String negativeButtonText, String positiveButtonText) {
        showAlertDialog(0, title, message, negativeButtonText, positiveButtonText);
    }

    /**
     * The field is not cleared here, so isAlertDialogVisible relies on the fragment's own
     * visibility.
     */
    public void dismissAlertDialog() {
        if (m_alertDialog != null) {
            m_alertDialog.dismiss();
        }
    }

    /**
     * Empty default dialog callbacks; subclasses override the ones they need.
     */
    @Override
    public void onDismiss2(int id, DialogInterface dialog) {

    }

    @Override
    public void onClick2(int which, DialogInterface dialog, int id) {

    }

    @Override
    public void onCancel2(int id, DialogInterface dialog) {
    }

    /**
     * Returns true only when it opened a new dialog. A tracked dialog blocks another until
     * dismissProgress clears the field.
     */
    public final boolean showProgress() {
        if (m_progressDialog == null) {
            m_progressDialog = createProgressDialog();
            m_progressDialog.init(false, null);
            m_progressDialog.show(getFragmentManager(), "progress");
            return true;
        }
        return false;
    }

    public final void dismissProgress() {
        if (m_progressDialog != null) {
            m_progressDialog.dismiss();
            m_progressDialog = null;
        }
    }

    /**
     * The default ignores requestCode, so every request gets the same simple PIN fragment.
     */
    public LorvaViaBasePinFragment createPinFragment(int requestCode, int windowTitleTextId, int titleTextId, int actionTextId, int actionTintId) {
        return LorvaViaSimplePinFragment.createFragment(windowTitleTextId, titleTextId, actionTextId, actionTintId);
    }

    public LorvaViaAlertFragment createSimpleAlertFragment(int alertId, int titleTvId, String title, boolean isFinal, String text, String button, int iconId, int contentTvId, int listItemsTvId, int centerTextTvId) {
        return LorvaViaSimpleAlertFragment.createFragment(alertId, titleTvId, title, isFinal, text, button, iconId, contentTvId, listItemsTvId, centerTextTvId);
    }

    public LorvaViaActivatedFragment createActivatedFragment(int alertId, String content) {
        return LorvaViaActivatedFragment.createFragment(alertId, content);
    }

    /**
     * Returns -1 when no alert fragment exists or it is not visible.
     */
    public int getAlertId() {
        return m_alertFragment != null && m_alertFragment.isVisible() ? m_alertFragment.getAlertId() : -1;
    }

    public int replaceFragment(Fragment sourceFragment, String destinationFragmentName) {
        return replaceFragment(sourceFragment, destinationFragmentName, false);
    }

    public int replaceFragment(Fragment sourceFragment, String destinationFragmentName, boolean addToBackstack) {
        return replaceFragment(sourceFragment, destinationFragmentName, addToBackstack, null);
    }

    /**
     * Skips the change and returns -1 when the activity is finished, past onSaveInstanceState or
     * destroyed, because committing after the state is saved throws IllegalStateException.
     * Otherwise it replaces the container content with fade animations and returns the commit
     * result: a back stack id if addToBackstack is set, else a negative value. A failing commit is
     * logged with the activity states and rethrown.
     */
    public int replaceFragment(Fragment sourceFragment, String destinationFragmentName, boolean addToBackstack, String backstackStateName) {
        LorvaViaActivity activity = getActivity2();
        ActivityStateMask curActivityStates = activity.states();
        if (curActivityStates.isFinished()) {
            CommonUtils2.logErrorMessage("replaceFragment ignored: call on finished activity: " + activity);
            return -1;
        } else if (curActivityStates.isSaveInstanceState()) {
            CommonUtils2.logErrorMessage("replaceFragment ignored: call on activity with saved state: " + activity);
            return -1;
        } else if (activity.isDestroyed()) {
            CommonUtils2.logErrorMessage("replaceFragment ignored: call on destroyed activity: " + activity);
            return -1;
        } else {
            FragmentTransaction transaction = getFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).replace(getContainerId(), sourceFragment, destinationFragmentName);
            if (addToBackstack) {
                transaction.addToBackStack(backstackStateName);
            }
            try {
                return transaction.commit();
            } catch (RuntimeException re) {
                CommonUtils2.logErrorMessage("replaceFragment() FragmentTransaction.commit() fail: " + activity + "; states=" + curActivityStates);
                throw re;
            }
        }
    }

    /**
     * The subclass hook runs first, then onControllerPaused, then the base fields are written
     * under the keys the constructor reads.
     */
    public final void saveState(Bundle outState) {
        onSaveInstanceState(outState);
        onControllerPaused();
        outState.putString("atws.lorvavia.transactionid", m_transactionId);
        outState.putInt("LorvaViaFragmentController.pinRequest", m_pinRequest);
        outState.putInt("LorvaViaFragmentController.pinBackstack", m_pinBackstack);
        if (m_fingerprintAuth != null) {
            Bundle b = new Bundle();
            m_fingerprintAuth.writeToBundle(b);
            outState.putParcelable("LorvaViaFragmentController.fingerprint", b);
        }
    }

    /**
     * Hook for subclass state; the default only logs.
     */
    public void onSaveInstanceState(Bundle outState) {
        logger.debug(getClass().getSimpleName() + ".onSaveInstanceStateInt()");
    }

    public void onResume2() {
        logger.debug(getClass().getSimpleName() + ".onResume()");
        onResumeInternal();
    }

    public abstract void onResumeInternal();

    /**
     * onControllerPaused is also called from saveState, so it can run from both paths.
     */
    public void onPause2() {
        logger.debug(getClass().getSimpleName() + ".onPause()");
        onControllerPaused();
    }

    public abstract void onControllerPaused();

    void onStart2() {
        logger.debug(getClass().getSimpleName() + ".onStart()");
    }

    public void onStop2() {
        logger.debug(getClass().getSimpleName() + ".onStop()");
    }

    /**
     * Only a final destroy clears the model's pending work; a non-final destroy only logs.
     */
    public void onDestroyController(boolean isFinalDestroy) {
        logger.debug(getClass().getSimpleName() + ".onDestroy()");
        if (isFinalDestroy) {
            M model = getModel();
            if (model != null) {
                model.clearPending();
            }
            logger.log(getClass().getSimpleName() + ".onFinalDestroy() " + model);
        }
    }

    public void onActivityResult2(int requestCode, int resultCode, Intent data) {
        logger.debug(getClass().getSimpleName() + ".onActivityResult(requestCode = " + requestCode + ", resultCode = " + resultCode + ")");
    }

    /**
     * A back press over a visible PIN fragment cancels the request: the state resets without
     * calling onPinResult. shouldHandleBack then decides whether the activity stays
     * (HANDLED_AND_NOTBACK) or goes back (HANDLED_AND_BACK). Without a visible PIN fragment the
     * result is NOTHANDLED_AND_BACK.
     */
    public BackPressedResult onBackPressed2() {
        if (m_pinFragment != null && m_pinFragment.isVisible()) {
            boolean handled = shouldHandleBack(m_pinRequest);
            m_pinRequest = -1;
            m_pinBackstack = -1;
            m_fingerprintAuth = null;
            return handled ? BackPressedResult.HANDLED_AND_NOTBACK :
                    BackPressedResult.HANDLED_AND_BACK;
        }
        return BackPressedResult.NOTHANDLED_AND_BACK;
    }

    /**
     * The default false lets a cancelled PIN request continue with normal back navigation.
     */
    public boolean shouldHandleBack(int requestCode) {
        return false;
    }

    public final String refreshTransactionId() {
        m_transactionId = generateTransactionId();
        return m_transactionId;
    }

    public final String generateTransactionId() {
        // Example: tag "LorvaViaX" at 1700000000000 ms gives "LorvaViaX:1700000000000"; two calls in the
        // same millisecond give the same id.
        return getLogTag() + ":" + String.valueOf(System.currentTimeMillis());
    }

    public String getTransactionId() {
        return m_transactionId;
    }

    /**
     * When model.checkAndClear() returns true, a new transaction id and a new model are made, the
     * listener receives the new model, and it is returned. Otherwise the same model comes back.
     * The listener's Boolean result is not used.
     */
    public M replaceModelIfNeeded(M model, Mapper<M, Boolean> modelReplaceListener) {
        if (model.checkAndClear()) {
            refreshTransactionId();
            model = createModel();
            modelReplaceListener.map(model);
        }
        return model;
    }

    public int handleError(ErrorDescriptor error) {
        // Alert id 1 ties this path to onPositiveButtonClicked, where id 1 triggers back
        // navigation.
        return handleError(error, 1, false);
    }

    /**
     * Uses the error label as the title and DONE as the button text.
     */
    public int handleError(ErrorDescriptor error, int alertId, boolean addToBackstack) {
        logger.debug("handleError error=" + error.getError() + "; isFinal=" + !error.isRecoverable() + "; Description=" + error.getDescription());
        return processError(error, alertId, addToBackstack, 0, error.getLabel(), R.string.DONE, 0);
    }

    public int handleError(ErrorDescriptor error, int alertId, String title, int positiveBtnId, int contentTvId) {
        return processError(error, alertId, false, 0, title, positiveBtnId, contentTvId);
    }

    /**
     * A non-recoverable error clears the model's pending work. UUID_CHANGED then starts UUID
     * recovery, which finishes this activity; any other error is shown as an alert fragment and
     * its commit result is returned. A recoverable error appears only as an alert dialog. Returns
     * -1 whenever no alert fragment is shown.
     */
    public int processError(ErrorDescriptor error, int alertId, boolean addToBackstack, int titleTvId, String title, int positiveBtnId, int contentTvId) {
        if (!error.isRecoverable()) { // final
            M model = getModel();
            if (model != null) {
                model.clearPending();
            }
            if (KeyCallbackError.UUID_CHANGED != error.getError()) {
                return showAlertFragment(alertId, addToBackstack, titleTvId, title, error.getDescription(), null, LorvaViaAlertFragment.errorImage(), positiveBtnId, contentTvId);
            }
            startLorvaViaUuidRecovery();
        } else {
            showAlertMessage(error.getDescription());
        }
        return -1;
    }

    /**
     * Finishes this activity and sets the UUID-changed flag. It clears the declined flag so
     * startRecoveryIfNeeded can offer UUID recovery again, then starts the recovery activity, in a
     * new task when this activity runs separately.
     */
    public final void startLorvaViaUuidRecovery() {
        LorvaViaActivity activity = getActivity2();
        activity.finish();
        TwsPersistentSettings.instance.setUuidChanged(true);
        TwsPersistentSettings.instance.setAuthKeyUuidRecoveryDeclined(false);
        if (activity.runInSeparateTask()) {
            Intent intent = LorvaViaUuidRecoveryActivity.createStartIntent(activity, false);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } else {
            LorvaViaUuidRecoveryActivity.startLorvaViaUuidRecoveryActivity(activity, false);
        }
    }

    public boolean isAlertDialogVisible() {
        return m_alertDialog != null ? m_alertDialog.isVisible() : false;
    }

    /**
     * Any id other than 1 only reaches the error log here.
     */
    @Override
    public void onPositiveButtonClicked(int id) {
        if (id == 1) {
            getActivity2().onBackPressed();
        } else {
            utils.CommonUtils2.logErrorMessage(getClass().getSimpleName() + ".onPositiveButtonClicked(...) is called with unexpected id = " + id);
        }
    }

    @Override
    public void onNegativeButtonClicked(int id) {

    }

    /**
     * m_handled tells whether the controller consumed the back press; m_backNeeded tells whether
     * the activity should still navigate back.
     */
    public enum BackPressedResult {
        HANDLED_AND_BACK(true, true), HANDLED_AND_NOTBACK(true, false), NOTHANDLED_AND_BACK(false, true);

        public final boolean m_handled;
        public final boolean m_backNeeded;

        private BackPressedResult(boolean handled, boolean backNeeded) {
            m_handled = handled;
            m_backNeeded = backNeeded;
        }
    }

    /**
     * Each entry is first reported to telemetry, then checked by the model's policy, and the
     * result is passed to the fragment. Only the LorvaViaMessage.EMPTY instance, compared by
     * reference, counts as valid and finishes the request with the typed input.
     */
    public class PinListener implements LorvaViaBasePinFragment.OnLorvaViaPinFragmentListener {

        @Override
        public void onPinEntered(String input) {
            reportPinNumeric(input);
            ErrorText validity = getModel().getPolicy().validatePin(input);
            getPinFragment(LorvaViaFragmentController.this).setPinValidity(validity);
            if (validity == LorvaViaMessage.EMPTY) {
                finishPinOf(LorvaViaFragmentController.this, input);
            }
        }
    }

    /**
     * Records whether the entered PIN is digits only.
     */
    public static void reportPinNumeric(String input) {
        LoginTelemetryManager.getInstance().setNumericPin(LorvaViaFragmentController.isPinNumeric(input)); // report numeric PIN typed by user
    }

    /**
     * onPinResult runs before the reset, so a requestPin call made inside onPinResult is still
     * rejected as already in progress.
     */
    public final void finishPinRequest(String pin) {
        onPinResult(m_pinRequest, m_pinBackstack, pin);
        m_pinRequest = -1;
        m_pinBackstack = -1;
        m_fingerprintAuth = null;
    }

    /**
     * Delegates with no back stack entry.
     */
    public void requestPin(int requestCode, boolean useFingerprints, int windowTitleTextId, int titleTextId, int actionTextId) {
        requestPin(requestCode, useFingerprints, windowTitleTextId, titleTextId, actionTextId, false, null);
    }


    /**
     * Keeps the PIN screen's display arguments so every failure path can fall back to the same PIN
     * fragment. A successful biometric check decrypts the stored secret and finishes the request
     * with it.
     */
    public class FingerprintAuthListener implements AuthCallback {
        public final int m_windowTitleTextId;
        public final int m_titleTextId;
        public final int m_actionTextId;
        public final int m_actionTintId;
        public final boolean m_addToBackstack;
        public final String m_backstackStateName;
        /**
         * Returned by callUid as this attempt's identifier; a listener restored from a bundle gets
         * a new time.
         */
        public final long m_createdAt;
        public IbBiometricManager m_biometricManager;

        public FingerprintAuthListener(int windowTitleTextId, int titleTextId, int actionTextId, int actionTintId, boolean addToBackstack, String backstackStateName) {
            m_windowTitleTextId = windowTitleTextId;
            m_titleTextId = titleTextId;
            m_actionTextId = actionTextId;
            m_actionTintId = actionTintId;
            m_addToBackstack = addToBackstack;
            m_backstackStateName = backstackStateName;
            m_createdAt = System.currentTimeMillis();
        }

        /**
         * Unlike the other constructor, this one creates the biometric manager immediately.
         */
        public FingerprintAuthListener(Bundle b) {
            m_windowTitleTextId = b.getInt("windowTitleTextId");
            m_titleTextId = b.getInt("titleTextId");
            m_actionTextId = b.getInt("actionTextId");
            m_actionTintId = b.getInt("actionTintId");
            m_addToBackstack = b.getBoolean("addToBackstack");
            m_backstackStateName = b.getString("backstackStateName");
            m_createdAt = System.currentTimeMillis();

            m_biometricManager = createBiometricManager(getActivity2(), this);
        }

        @Override
        public void authFailed(String errorMsg, long uid, boolean tryAuthWithNoneFingerTokens) {
            logger.err("FingerprintAuthController.authFailed() errorMsg=" + errorMsg + "; uid=" + uid + "; tryAuthWithNoneFingerTokens=" + tryAuthWithNoneFingerTokens);
            showPinOf(LorvaViaFragmentController.this, m_windowTitleTextId, m_titleTextId, m_actionTextId, m_actionTintId, m_addToBackstack, m_backstackStateName);
        }

        @Override
        public void authSucceedWithPin(long uid) {
            // A PIN-based success still falls back to the in-app PIN screen, because only
            // biometric success is accepted here.
            logger.err("FingerprintAuthController.authSucceedWithPin() uid=" + uid + "; We did't want PIN auth, only fingerprint.");
            showPinOf(LorvaViaFragmentController.this, m_windowTitleTextId, m_titleTextId, m_actionTextId, m_actionTintId, m_addToBackstack, m_backstackStateName);
        }

        @Override
        public void authSucceedWithFingerprint(long uid) {
            logger.debug("FingerprintAuthController.authSucceedWithFingerprint() uid=" + uid);
            // The secret is decrypted again here; an empty or undecryptable value falls through to
            // the PIN screen.
            final String encrypted = getModel().getPlatform().hashValue("encryptedAccess");
            if (StringUtils.isNotEmpty(encrypted)) {
                String password = KeyStoreEncryptor.decryptString(encrypted);
                if (StringUtils.isNotEmpty(password)) {
                    logger.log("proceed with decrypted", true);
                    finishPinOf(LorvaViaFragmentController.this, password);
                    return;
                } else {
                    logger.err("unable to decrypt");
                    getModel().getPlatform().exists("encryptedAccess");
                }
            } else {
                logger.err("no encrypted");
            }
            showPinOf(LorvaViaFragmentController.this, m_windowTitleTextId, m_titleTextId, m_actionTextId, m_actionTintId, m_addToBackstack, m_backstackStateName);
        }

        @Override
        public long callUid() {
            return m_createdAt;
        }

        /**
         * The manager is created lazily on first use and reused on later calls.
         */
        public void startAuthentication() {
            if (m_biometricManager == null) {
                m_biometricManager = createBiometricManager(getActivity2(), this);
            }
            m_biometricManager.authenticate();
        }

        /**
         * These keys match the bundle constructor; the timestamp and biometric manager are not
         * saved.
         */
        public final void writeToBundle(Bundle bundle) {
            bundle.putInt("windowTitleTextId", m_windowTitleTextId);
            bundle.putInt("titleTextId", m_titleTextId);
            bundle.putInt("actionTextId", m_actionTextId);
            bundle.putInt("actionTintId", m_actionTintId);
            bundle.putBoolean("addToBackstack", m_addToBackstack);
            bundle.putString("backstackStateName", m_backstackStateName);
        }

    }

    /**
     * Static helpers let the inner listener classes call these members on a given controller
     * instance.
     */
    public static void finishPinOf(LorvaViaFragmentController lorvaViaChallengeController, String pin) {
        lorvaViaChallengeController.finishPinRequest(pin);
    }

    public static void showPinOf(LorvaViaFragmentController lorvaViaChallengeController, int windowTitleTextId, int titleTextId, int actionTextId, int actionTintId, boolean toBack, String backstackStateName) {
        lorvaViaChallengeController.showPinFragment(windowTitleTextId, titleTextId, actionTextId, actionTintId, toBack, backstackStateName);
    }

    public static LorvaViaBasePinFragment getPinFragment(LorvaViaFragmentController lorvaViaChallengeController) {
        return lorvaViaChallengeController.m_pinFragment;
    }

    /**
     * Chosen by createAlertDialog when the activity runs in a separate task.
     */
    public static class LorvaViaSeparateTaskAlertDialogFragment extends AlertDialogFragment {
        @Override
        public boolean allowedToShow() {
            return true;
        }
    }

    /**
     * Chosen by createProgressDialog when the activity runs in a separate task.
     */
    public static class LorvaViaSeparateTaskProgressDialogFragment extends ProgressDialogFragment {
        @Override
        public boolean allowedToShow() {
            return true;
        }
    }
}
