/*
 * Runs the recovery workflow on top of the shared enable-user steps: a start screen, then an info
 * screen, then login, then SMS-code activation. On a fresh start the start fragment is added under
 * the tag start. On restore, the start and info fragments are found again by tag and get this
 * controller as listener, while the superclass constructor handles the login and activation
 * fragments. Dialog types 3, 4 and 5 mark login errors, activation success and activation errors,
 * and the button handlers finish the activity for them, launching a fallback first for type 5. A
 * boolean fallback flag in the controller arguments decides what launchFallback receives and
 * whether dismissal opens the enable-user activity.
 */
package atws.activity.lorvavia.enableuser;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import app.resources.AndroidResources;
import app.validation.ErrorDescriptor;

import atws.activity.lorvavia.LorvaViaActivity;
import atws.app.R;

import lorvavia.model.LorvaViaModel;
import lorvavia.model.TypedModel;

abstract public class LorvaViaRecoveryController extends LorvaViaEnableUserController<TypedModel> implements
    LorvaViaStartRecoveryFragment.StartRecoveryListener,
    LorvaViaEnableUserInfoFragment.InfoActionListener {

    /**
     * Bundle key written by createArguments and read in onPositiveButtonClicked and onDismiss2.
     */
    private static final String ARGUMENTS_FALLBACK = "fallback";

    public LorvaViaEnableUserInfoFragment infoFragment;
    public LorvaViaStartRecoveryFragment startFragment;

    public LorvaViaRecoveryController(Bundle savedState, LorvaViaActivity activity, int containerId, Bundle mandatoryArguments) {
        super(savedState, activity, containerId, mandatoryArguments);
        if (savedState == null) {
            startFragment = createStartFragment();
            // The start screen is added directly under the tag start, which the restore branch
            // looks up.
            getFragmentManager().beginTransaction().add(containerId, startFragment, "start").commit();
        } else {
            FragmentManager fragmentManager = getFragmentManager();
            startFragment = (LorvaViaStartRecoveryFragment) fragmentManager.findFragmentByTag("start");
            infoFragment = (LorvaViaEnableUserInfoFragment) fragmentManager.findFragmentByTag("info");
            if (infoFragment != null) {
                infoFragment.setOnLorvaViaEnableUserInfoFragmentListener(this);
            }
        }
        // On restore no start fragment may have been found, so the listener is attached only when
        // one exists.
        if (startFragment != null) {
            startFragment.setOnLorvaViaStartRecoveryFragmentListener(this);
        }
    }

    public abstract LorvaViaStartRecoveryFragment createStartFragment();

    @Override
    public int getTitleRes() {
        return R.string.LORVAVIA_RECOVERY_TITLE;
    }

    /**
     * Example: createArguments(true) yields a bundle with fallback set to true. A positive click
     * on an activation error then calls launchFallback(true), and dismissal starts
     * LorvaViaEnableUserActivity.
     */
    public static Bundle createArguments(boolean fallback) {
        Bundle extras = new Bundle();
        extras.putBoolean(ARGUMENTS_FALLBACK, fallback);
        return extras;
    }

    @Override
    public void onFactorCancelled(LorvaViaModel.ActionResult result) {
        // A null result is ignored without dismissing progress; otherwise progress is dismissed
        // before the error dialog or the success alert is shown.
        if (result == null) {
            return;
        }
        dismissProgress();
        if (result.hasError()) {
            showActivationError(result.getError());
        } else {
            onActivationSucceeded();
        }
    }

    @Override
    public void onRecover() {
        showInfoFragment();
    }

    @Override
    public void onSecondaryActionClicked() {
        logger.err("Secondary action button should not be clicked on info screen of Recovery workflow, because it doesn't have secondary action.");
    }

    @Override
    public void onPositiveButtonClicked(int type) {
        switch (type) {
            // Login errors (3) and the activation success alert (4) both end the activity.
            case 3:
            case 4:
                getActivity2().finish();
                break;
            // After an activation error (5), the positive button hands the fallback flag to the
            // subclass and then finishes.
            case 5:
                launchFallback(getArguments2().getBoolean(ARGUMENTS_FALLBACK));
                getActivity2().finish();
                break;
            default:
                super.onPositiveButtonClicked(type);
        }
    }

    public abstract void launchFallback(boolean fallback);

    @Override public LorvaViaEnableUserActivationFragment createActivationFragment() {
        LorvaViaEnableUserActivationFragment enableUserActivationFragment = new LorvaViaEnableUserActivationFragment();
       
        // The activation screen runs in SMS code mode with the recovery title, a submit button and
        // the first-user note.
        Bundle args = 
        LorvaViaEnableUserActivationFragment.
          createBundle( 
                        R.string.LORVAVIA_RECOVERY_TITLE,
                        LorvaViaEnableUserActivationFragment.ActivationMode.SMS_CODE,
                        R.string.SUBMIT,
                        R.string.LORVAVIA_ENABLE_USER_NOTE_FIRSTUSER
                      );
        
        enableUserActivationFragment.setArguments(args);
        return enableUserActivationFragment;
    }

    @Override
    public String getLoginTitle() {
        return AndroidResources.getJoinedString(R.string.LORVAVIA_RECOVERY_LOGIN_TITLE, "${companyName}");

    }

    @Override
    public int getInitializeButtonRes() {
        return R.string.LORVAVIA_RECOVERY_INITIALIZE;
    }

    @Override
    public void onLoginSucceeded() {
        showActivationFragment();
    }

    public final void showActivationError(ErrorDescriptor errorText) {
        logger.err("activationFailed - " + errorText);
        // Type 5 ties this dialog to the fallback branch of onPositiveButtonClicked and to the
        // finish branch of onNegativeButtonClicked.
        handleError(errorText, 5, AndroidResources.getString(R.string.LORVAVIA_RECOVERY_FAILED), R.string.TRY_AGAIN,
                R.string.LORVAVIA_RECOVERY_CANCEL);
    }

    public final void showInfoFragment() {
        // Created once and then reused; the tag info matches the constructor's restore lookup.
        if (infoFragment == null) {
            infoFragment = new LorvaViaEnableUserInfoFragment();
            Bundle arg = LorvaViaEnableUserInfoFragment.createBundle(R.string.LORVAVIA_RECOVERY_TITLE,
                    R.string.LORVAVIA_RECOVERY_INSTRUCTIONS_SIMPLIFIED, R.string.CONTINUE);
            infoFragment.setArguments(arg);
            infoFragment.setOnLorvaViaEnableUserInfoFragmentListener(this);
        }
        replaceFragment(infoFragment, "info");
    }

    @Override
    public void onPrimaryActionClicked() {
        showLoginFragment();
    }

    @Override
    public void onDismiss2() {
        // When the fallback flag is set, the enable-user activity is started before this one
        // finishes; either way the activity ends.
        if (getArguments2().getBoolean(ARGUMENTS_FALLBACK)) {
            // start enable user activity
            Intent intent = new Intent(getActivity2(), LorvaViaEnableUserActivity.class);
            getActivity2().startActivity(intent);
        }
        getActivity2().finish();
    }

    public final void onActivationSucceeded() {
        // Type 4 matches the finishing branch of onPositiveButtonClicked.
        showAlertFragment(4, AndroidResources.getJoinedString(R.string.LORVAVIA_RECOVERY_ACTIVATED, "${companyNameShort}", "${keyApp}"));
        onRecoveryActivated();
    }
    

    /**
     * Empty hook called after the success alert is shown; subclasses may override it.
     */
    public void onRecoveryActivated() {}

    @Override
    public void onNegativeButtonClicked(int type) {
        switch (type) {
            // Cancelling an activation error finishes the activity without launching the fallback.
            case 5:
                getActivity2().finish();
                break;
            default:
                super.onNegativeButtonClicked(type);
                break;
        }
    }
}
