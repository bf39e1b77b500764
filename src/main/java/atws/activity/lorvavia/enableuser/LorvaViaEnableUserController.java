/*
 * Drives the shared login-then-activation part of user enablement. A login fragment collects a
 * username and password, checks them against the model's policy, and on success hands them to the
 * model. The model's answer comes back through onFactorSelected, which either shows an error or
 * calls the subclass hook onLoginSucceeded. The activation fragment then collects a code and PIN,
 * which go through the same validate-then-submit path. The controller registers itself with the
 * model while resumed, clears that on pause, and re-attaches itself as listener to fragments the
 * FragmentManager restores under the tags login and activation.
 */
package atws.activity.lorvavia.enableuser;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import app.resources.AndroidResources;
import app.validation.ErrorDescriptor;
import app.validation.ErrorText;

import app.branezo.LorvaViaMessage;

import atws.activity.lorvavia.LorvaViaActivity;
import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.app.R;
import atws.shared.util.BaseUIUtil;

import lorvavia.model.LorvaViaModel;
import lorvavia.model.TypedModel;

import secondfactor.SecondFactorCallback;

import functions.Mapper;

public abstract class LorvaViaEnableUserController<M extends TypedModel> extends LorvaViaFragmentController<M> implements LorvaViaEnableUserLoginFragment.LoginListener,
    LorvaViaEnableUserActivationFragment.ActivationListener, SecondFactorCallback {

    
    /**
     * Kept so that a reused or restored instance can be shown again and can receive validity
     * errors; set by showLoginFragment or restoreFragments.
     */
    public LorvaViaEnableUserLoginFragment loginFragment;
    public LorvaViaEnableUserActivationFragment activationFragment;

    /**
     * Results of the last validateLoginInput call, pushed to the login fragment when validation
     * fails.
     */
    public ErrorText usernameValidity;
    public ErrorText passwordValidity;

    public LorvaViaEnableUserController(Bundle savedState, LorvaViaActivity activity, int containerId) {
        this(savedState, activity, containerId, null);
    }

    public LorvaViaEnableUserController(Bundle savedState, LorvaViaActivity activity, int containerId, Bundle mandatoryArguments) {
        super(savedState, activity, containerId, mandatoryArguments);
        // Runs after the superclass constructor so that fragments recreated from saved state
        // report to this new controller instance.
        restoreFragments(savedState);
    }

    @Override
    public void onStop2() {
        // Autofill is cancelled only when the activity is going away; a plain stop leaves it
        // untouched.
        if (getActivity2().isFinishing()) {
            BaseUIUtil.cancelAutofill(getActivity2());
        }
        super.onStop2();
    }

    @Override
    public void onFactorSelected(LorvaViaModel.ActionResult result) {
        // A null result carries nothing to show, so it returns before dismissing progress.
        if (result == null) {
            return;
        }
        dismissProgress();
        if (result.hasError()) {
            showLoginError(result.getError());
        } else {
            logger.log("loginOK", true);
            // Credentials are committed to autofill only after the model reports a result without
            // an error.
            BaseUIUtil.commitAutofill(getActivity2());
            onLoginSucceeded();
        }
    }

    @Override
    public void onResumeInternal() {
        // Registers this controller with the model for results; onControllerPaused clears the
        // registration by passing null.
        getModel().onResult(this);
    }

    public abstract void onLoginSucceeded();

    @Override
    public void onControllerPaused() {
        getModel().onResult(null);
    }

    /**
     * Input is valid only when each result is the LorvaViaMessage.EMPTY instance itself, so any
     * other ErrorText the policy returns counts as a failure. Both fields are overwritten on every
     * call, even when the first check fails.
     */
    public final boolean validateLoginInput(final String username, final String password) {
        usernameValidity = getModel().getPolicy().validateUsername(username);
        passwordValidity = getModel().getPolicy().validatePassword(password);
        return usernameValidity == LorvaViaMessage.EMPTY && passwordValidity == LorvaViaMessage.EMPTY;
    }

    public LorvaViaEnableUserActivationFragment getActivationFragment() {
        return activationFragment;
    }

    public abstract int getTitleRes();

    public abstract String getLoginTitle();

    public abstract int getInitializeButtonRes();

    /**
     * Same EMPTY identity test as validateLoginInput, but applied to the given values without
     * storing them; used for the activation code and PIN.
     */
    public boolean bothValidityOk(ErrorText usernameValidity, ErrorText passwordValidity) {
        return usernameValidity == LorvaViaMessage.EMPTY && passwordValidity == LorvaViaMessage.EMPTY;
    }

    public final void showLoginError(ErrorDescriptor errorText) {
        logger.err("loginFailed msgCode - " + errorText);
        // Type 3 marks a login error; subclasses route positive-button clicks on this type in
        // onPositiveButtonClicked.
        handleError(errorText, 3, AndroidResources.getString(R.string.AUTH_ERROR), R.string.DONE, 0);
    }

    /**
     * Always builds a fresh fragment from the subclass factory, unlike showLoginFragment, which
     * reuses an existing instance.
     */
    public void showActivationFragment() {
        activationFragment = createActivationFragment();
        activationFragment.setOnLorvaViaEnableUserActivationFragmentListener(this);
        replaceFragment(activationFragment, "activation");
    }

    public abstract LorvaViaEnableUserActivationFragment createActivationFragment();

    public void showLoginFragment() {
        // Arguments and listener are set only when the fragment is first created; a fragment
        // restored by restoreFragments keeps the arguments it was saved with.
        if (loginFragment == null) {
            loginFragment = new LorvaViaEnableUserLoginFragment();
            Bundle args = LorvaViaEnableUserLoginFragment.createBundle(getTitleRes(), getLoginTitle(), getInitializeButtonRes());
            loginFragment.setArguments(args);
            loginFragment.setOnLorvaViaEnableUserLoginFragmentListener(this);
        }
        // The tag must match the one restoreFragments looks up.
        replaceFragment(loginFragment, "login");
    }

    public final void restoreFragments(Bundle savedInstanceState) {
        // With no saved state there is nothing to find again, and both fields stay null until the
        // show methods create the fragments.
        if (savedInstanceState != null) {
            FragmentManager fragmentManager = getFragmentManager();
            loginFragment = (LorvaViaEnableUserLoginFragment) fragmentManager.findFragmentByTag("login");
            if (loginFragment != null) {
                loginFragment.setOnLorvaViaEnableUserLoginFragmentListener(this);
            }
            activationFragment = (LorvaViaEnableUserActivationFragment) fragmentManager.findFragmentByTag("activation");
            if (activationFragment != null) {
                activationFragment.setOnLorvaViaEnableUserActivationFragmentListener(this);
            }
        }
    }

    @Override
    public void onReaderRequested() {
        logger.err("Code Reader is clicked at EnableUser/Activation screen, "
                   + "but (QR) core reader is not supported in common EnableUser workflow.");
    }

    @Override
    public void login(String username, String password) {
        // On invalid input the stored validity results go back to the login fragment, and the
        // model is not contacted.
        if (validateLoginInput(username, password)) {
            // When showProgress returns false, the attempt is dropped with a warning.
            if (showProgress()) {
                // The mapper registers this controller as result receiver on the model it is given
                // and returns true. The returned model is installed before the credentials are
                // passed to it.
                setModel(replaceModelIfNeeded(
                        getModel(), new Mapper<M, Boolean>() {
                            @Override
                            public Boolean map(M input) {
                                input.onResult(LorvaViaEnableUserController.this);
                                return true;
                            }
                        }));
                getModel().onFailed(username, password);
            } else {
                logger.warning("LorvaViaBaseEnableUserController.login() ignored - progressFragment exist. fast clicks?");
            }
        } else {
            loginFragment.usernameValidity(usernameValidity);
            loginFragment.passwordValidity(passwordValidity);
        }
    }

    @Override
    public void activate(String activationCode, String pin) {
        // Both values are validated up front so the activation fragment can show an error for each
        // at once.
        ErrorText activationCodeValidity = getModel().getPolicy().validateActivationCode(activationCode);
        ErrorText pinValidity = getModel().getPolicy().validatePin(pin);  
        if (bothValidityOk(activationCodeValidity, pinValidity)) {
            if (showProgress()) {
                // The PIN is reported through reportPinNumeric before the code and PIN are
                // submitted to the model.
                LorvaViaFragmentController.reportPinNumeric(pin);
                getModel().onSubmitted(activationCode, pin);
            } else {
                logger.warning("LorvaViaBaseEnableUserController.onActivateClicked() ignored - progressFragment exist. fast clicks?");
            }
        } else {
            activationFragment.setActivationCodeValidity(activationCodeValidity);
            activationFragment.setPinValidity(pinValidity);
        }
    }

}
