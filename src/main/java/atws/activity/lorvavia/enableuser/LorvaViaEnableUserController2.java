/*
 * Runs the enable-user flow as one controller for several fragments. It opens on a streamline or
 * info screen, and the primary action leads to login. A successful login goes to a phone list or
 * an add-phone screen, and a sent phone opens the activation screen. The controller also picks the
 * second factor and shows its challenge, then ends in an alert that reports success or failure.
 * Each fragment is kept in a field, created once by an ensure method and found again by tag after
 * recreation. The factor list is saved in the instance state, and the SMS code stored in the model
 * decides the activation mode.
 */
package atws.activity.lorvavia.enableuser;

import AlvoVik.SecondFactorType;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import atws.activity.base.CollapseManager;
import atws.activity.lorvavia.LorvaViaActivity;
import atws.activity.lorvavia.LorvaViaAlertFragment;
import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.activity.lorvavia.enableuser.sessionid.LorvaViaSIdEnableUserActivity;
import atws.app.R;
import atws.shared.activity.login.SelectAuthFragment;
import atws.shared.auth.AuthLogic;
import atws.shared.persistent.TwsPersistentSettings;

import com.google.android.material.snackbar.Snackbar;
import com.ib.lorvavia.model.enableuser.PhoneNumber;

import control.Control;

import app.navigation.AppPlatformHolder;
import app.branezo.LorvaViaMessage;
import app.validation.ErrorDescriptor;
import app.validation.ErrorText;
import app.resources.AndroidResources;
import app.platform.ClientController;
import auth.AuthToken;
import lorvavia.model.EnableUserModel;
import lorvavia.model.LorvaViaModel;
import secondfactor.SecondFactorView;

import java.util.ArrayList;
import java.util.List;

import utils.CommonUtils2;

/**
 * Implements the callback interface of every screen it shows, so each fragment reports back to
 * this single controller, which decides the next screen.
 */
public class LorvaViaEnableUserController2 extends LorvaViaEnableUserController<EnableUserModel> implements LorvaViaEnableUserInfoFragment.InfoActionListener,
        SelectAuthFragment.SelectAuthListener, SecondFactorFragment.SecondFactorListener, LorvaViaEnableUserPhoneFragment.PhoneListener, LorvaViaAddPhoneFragment.AddPhoneListener,
        SecondFactorView, LorvaViaEnableUserStreamlineFragment.StreamlineListener {

    /**
     * Restoring here means a fresh start adds the first screen, while a recreated activity finds
     * its kept fragments and hooks their listeners back to this instance.
     */
    public LorvaViaEnableUserController2(Bundle savedInstanceState, LorvaViaActivity lorvaViaActivity, int layoutId) {
        super(savedInstanceState, lorvaViaActivity, layoutId);
        CommonUtils2.logDebug("LorvaViaEnableUserController<>");
        // restore state
        restoreFragments(savedInstanceState, layoutId);
    }

    // info fragment
    public LorvaViaEnableUserInfoFragment infoFragment;
    // streamline enable user fragment
    public LorvaViaEnableUserStreamlineFragment streamlineFragment;
    // auth selector
    public SelectAuthFragment selectAuthFragment;
    // phone selection screen
    public LorvaViaEnableUserPhoneFragment phoneFragment;
    // fragment for add phone
    public LorvaViaAddPhoneFragment addPhoneFragment;
    // second factor fragment
    public SecondFactorFragment secondFactorFragment;
    // available second factors
    public ArrayList<AuthToken> secondFactorList;

    // InfoActionListener
    @Override
    public void onContinue() {
        // The info fragment is created lazily and kept in its field, so repeated calls reuse one
        // instance under the "info" tag.
        ensureInfoFragment();
        replaceFragment(infoFragment, "info");
    }

    @Override
    public void onSecondaryActionClicked() {
        // The session-id flow is started only when that feature is allowed, and this screen is
        // then left by back navigation.
        if (isSecondaryActionVisible()) {
            LorvaViaSIdEnableUserActivity.startSIdEnableUseActivity(getActivity2(), null);
            getActivity2().onBackPressed();
        } else {
            logger.err("Secondary action of Info screen is clicked while is should be hidden, because \"EnableUser via SessionID\" is disabled.");
        }
    }

    @Override
    public void onPrimaryActionClicked() {
        // In streamline mode the current auth is exited and the login handler reset before the
        // login screen appears.
        if (isStreamlineMode()) {
            AuthLogic.exitAuth(false);
            ClientController.getInstance().getProcessor().getLoginHandler().reset();
        }
        showLoginFragment();
    }

    // end info screen impl


    // SecondFactorListener start
    @Override
    public void onResponseSubmitted(SecondFactorType type, String response) {
        // The validity is handed to the fragment first so it can show the message, and only an
        // EMPTY result counts as a valid response.
        ErrorText responseValidity = getModel().getPolicy().validateResponse(response);
        secondFactorFragment.setResponseValidity(responseValidity);
        if (responseValidity == LorvaViaMessage.EMPTY) {
            // An SMS response is only stored and does not go to the server here; the activation
            // screen then reads the stored code to pick its mode.
            if (type == SecondFactorType.SMS) {
                getModel().setSmsActivationCode(response);
                showActivationFragment();
            } else {
                // showProgress returns false while a progress fragment is already shown, so a
                // second fast tap does not start a second request.
                if (showProgress()) {
                    getModel().startSendSecondFactor(type, response);
                } else {
                    logger.warning("LorvaViaEnableUserController.onSubmitClicked() ignored - progressFragment exist. fast clicks?");
                }
            }
        }
    }

    @Override
    public void onFactorCancelled(LorvaViaModel.ActionResult actionResult) {
        // A null result is ignored and leaves any progress on screen; otherwise the progress is
        // dismissed before the outcome alert.
        if (actionResult == null) return;

        dismissProgress();

        if (actionResult.hasError()) {
            showActivationFailed(actionResult.getError());
        } else {
            showActivationSucceeded();
        }
    }
    // SecondFactorListener end

    // SelectAuthListener start
    @Override
    public void onAuthSelected(SelectAuthFragment dialog, AuthToken authToken) {
        CommonUtils2.logDebug("onAuthTokenSelected() authToken=" + authToken);
        // The selector dialog is closed before progress starts, so the two are never shown
        // together.
        dialog.dismiss();
        if (showProgress()) {
            // reset second factor fragment, it will be created again for the selected auth token
            secondFactorFragment = null;
            getModel().startSecondFactorChosen(authToken);
        } else {
            logger.warning("LorvaViaEnableUserController.onAuthTokenSelected() ignored - progressFragment exist. fast clicks?");
        }
    }

    @Override
    public void onSelectAuthDismissed() {
        // nothing to do
    }

    @Override
    public void showFactors(ArrayList<AuthToken> availableAuthenticationTokens) {
        dismissProgress();
        // The new list replaces the old one, and dropping the old selector makes showSelectAuth
        // build one from this list.
        secondFactorList = availableAuthenticationTokens;
        // a new list of factors needs a new selector
        selectAuthFragment = null;
        showSelectAuth();
    }

    @Override
    public void onPositiveButtonClicked(int positiveButtonResId) {
        // Ids 4, 5 and 6 are the ones this class gives its success, activation-failure and
        // send-phone-failure dialogs; their button leaves the screen by back navigation, and other
        // ids go to the superclass.
        switch (positiveButtonResId) {
            case 3:
            case 4:
            case 5:
            case 6:
                getActivity2().onBackPressed();
                break;
            default:
                super.onPositiveButtonClicked(positiveButtonResId);
        }
    }

    // AddPhone start
    @Override
    public void onSendSms(PhoneNumber phoneNumber) {
        // A null number counts as empty, so both cases show the prompt on the add-phone screen
        // instead of sending.
        if (CommonUtils2.nullToEmpty(phoneNumber.getNumber()).length() > 0) {
            if (showProgress()) {
                getModel().startSendSms(phoneNumber);
            } else {
                logger.warning("LorvaViaEnableUserController.onActivationClicked() ignored - progressFragment exist. fast clicks?");
            }
        } else {
            addPhoneFragment.phoneNumberValidity(AndroidResources.getString(R.string.LORVAVIA_ADD_PHONE_NUMBER));
        }
    }
    // AddPhone end

    @Override
    public void onAddPhoneNumber() {
        ensureAddPhoneFragment();
        replaceFragment(addPhoneFragment, "addPhone");
    }

    @Override
    public void onChangeDeviceRequested() {
        // Reuses the existing selector and its factor list when there is one, so no new request is
        // made.
        showSelectAuth();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that restoreFragments reads back.
        outState.putSerializable("atws.auth.second_factor.list", secondFactorList);
    }

    @Override
    public int getTitleRes() {
        return LorvaViaEnableUserActivity.isStreamlineMode(getActivity2()) ? R.string.LOGIN : LorvaViaEnableUserActivity.getDefTitle();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getInitializeButtonRes() {
        return isStreamlineMode() ? R.string.LOG_IN : R.string.CONTINUE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLoginTitle() {
        // One pass of replace turns each pair of spaces left around the inserted placeholder into
        // one space.
        return AndroidResources.
                getJoinedString(R.string.LORVAVIA_ENABLE_USER_LOGIN_LONG_TITLE_2, "${companyNameLocal}").
                replace("  ", " ");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean bothValidityOk(ErrorText usernameValidity, ErrorText passwordValidity) {
        // The password must always be valid, but a stored SMS code lets an invalid username pass:
        // for example, a valid password, a bad username and the code "1234" give true, while the
        // same input with no code gives false.
        return passwordValidity == LorvaViaMessage.EMPTY && ((usernameValidity == LorvaViaMessage.EMPTY) || (createModel().getSmsActivationCode() != null));
    }

    @Override
    public void onLoginSucceeded() {
        List<PhoneNumber> phones = getModel().getPhoneNumbers();
        // A null or empty phone list sends the user straight to adding a phone, since there is
        // nothing to pick from.
        if (phones == null || phones.isEmpty()) {
            onAddPhoneNumber();
        } else {
            showPhone();
        }
    }

    @Override
    public String getLogTag() {
        return EnableUserModel.TYPE_NAME;
    }

    @Override
    public void showChallenge(SecondFactorType type, String text, Bitmap qrCode, String note) {
        CommonUtils2.logDebug("LorvaViaEnableUserController.loginSecondFactor() secondFactorType=" + type);
        // The progress from the earlier request is dismissed before the challenge screen replaces
        // the current one.
        dismissProgress();
        showSecondFactor(type, text, qrCode);
    }

    public final void ensureAddPhoneFragment() {
        if (addPhoneFragment == null) {
            addPhoneFragment = new LorvaViaAddPhoneFragment();
        }
        // The listener is set on every call, so a reused or restored instance also reports to this
        // controller.
        addPhoneFragment.setOnLorvaViaAddPhoneFragmentListener(this);
    }

    public final void ensurePhoneFragment() {
        if (phoneFragment == null) {
            phoneFragment = new LorvaViaEnableUserPhoneFragment();
        }
        // The current phone numbers are passed in on every call, so a reused fragment also shows
        // the model's latest list.
        phoneFragment.init(getModel().getPhoneNumbers());
        phoneFragment.setOnLorvaViaEnableUserPhoneFragmentListener(this);
    }

    /**
     * Open enable user with phones list
     */
    public final void showPhone() {
        ensurePhoneFragment();
        replaceFragment(phoneFragment, "phone");
    }

    @Override
    public void showResult(EnableUserModel.SendPhoneResult sendPhoneResult) {
        // A null result is ignored; otherwise the progress is dismissed before the outcome is
        // routed.
        if (sendPhoneResult == null) return;

        dismissProgress();

        if (sendPhoneResult.hasError()) {
            onSendPhoneFailed(sendPhoneResult.getError());
        } else {
            onSendPhoneOk(sendPhoneResult.isSmsActivation(), sendPhoneResult.getFormattedNumber());
        }
    }

    public final void onSendPhoneFailed(ErrorDescriptor errorDescriptor) {
        logger.err("sendPhoneFailed - " + errorDescriptor);
        // Dialog id 6 makes its positive button leave the screen through onPositiveButtonClicked.
        handleError(errorDescriptor, 6, AndroidResources.getString(R.string.LORVAVIA_ENABLE_USER_SELECT_PHONE_FAILED), R.string.DONE, 0);
    }

    /**
     * The stored SMS code is cleared before showActivationFragment(). createActivationFragment reads it to
     * pick the SMS_CODE mode.
     */
    public final void onSendPhoneOk(boolean isSmsActivation, String targetPhone) {
        logger.log("sendPhoneOK", true);

        // remove code from model
        createModel().setSmsActivationCode(null);

        showActivationFragment();

        // The snackbar is anchored to the fragment container view of the activity.
        Snackbar result = Snackbar.make(getActivity2().findViewById(getContainerId()), AndroidResources.getFormattedString(R.string.LORVAVIA_ENABLE_USER_TARGET_PHONE, targetPhone), Snackbar.LENGTH_LONG);
        // Only a non-SMS activation gets an Edit action, which goes back to the phone list and
        // drops the add-phone fragment so a later add starts fresh.
        if (!isSmsActivation) {
            result.setAction(R.string.EDIT, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPhone();

                    // remove addPhone fragment
                    addPhoneFragment = null;
                }
            });
        }
        result.show();
    }

    @Override
    public LorvaViaEnableUserActivationFragment createActivationFragment() {
        LorvaViaEnableUserActivationFragment frag = new LorvaViaEnableUserActivationFragment();

        // With no stored code, as right after onSendPhoneOk, the mode is SMS_CODE and the
        // first-user note is shown; with a code from an SMS second factor, the mode is NONE and no
        // note is shown.
        boolean isSmsActivation = createModel().getSmsActivationCode() == null;
        LorvaViaEnableUserActivationFragment.ActivationMode activationMode = isSmsActivation ?
                LorvaViaEnableUserActivationFragment.ActivationMode.SMS_CODE :
                LorvaViaEnableUserActivationFragment.ActivationMode.NONE;
        // isFirstUser is taken from isApiBlocked; it is passed to the fragment and adds the PIN
        // guidelines text.
        boolean isFirstUser = getModel().isApiBlocked();

        Bundle args = LorvaViaEnableUserActivationFragment.createBundle(
                LorvaViaEnableUserActivity.isStreamlineMode(getActivity2()) ? R.string.LORVAVIA_PIN : LorvaViaEnableUserActivity.getDefTitle(),
                activationMode,
                isFirstUser,
                R.string.ACTIVATE,
                isFirstUser ? R.string.LORVAVIA_PIN_GUIDELINES_CONTENT_ : 0,
                isSmsActivation ? R.string.LORVAVIA_ENABLE_USER_NOTE_FIRSTUSER : 0
        );

        frag.setArguments(args);

        return frag;
    }

    public final void addInitialFragment(int containerLayoutId) {
        // The two modes open on different first screens; the tags used here match those
        // restoreFragments looks up later.
        if (isStreamlineMode()) {
            addStreamlineFragment(containerLayoutId);
        } else {
            addInfoFragment(containerLayoutId);
        }
    }

    public final void addStreamlineFragment(int containerLayoutId) {
        ensureStreamlineFragment();
        FragmentManager fragmentManager = getFragmentManager();
        // add rather than replace is used because this only runs on a fresh start, when the
        // container holds no fragment yet.
        fragmentManager.beginTransaction()
                .add(containerLayoutId, streamlineFragment, "streamline").commit();
    }

    public final void addInfoFragment(int containerLayoutId) {
        ensureInfoFragment();
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction()
                .add(containerLayoutId, infoFragment, "info").commit();
    }

    /**
     * need create streamline fragment just in single place
     */
    public final void ensureStreamlineFragment() {
        if (streamlineFragment == null) {
            streamlineFragment = new LorvaViaEnableUserStreamlineFragment();
        }
        streamlineFragment.setFragmentListener(this);
    }

    /**
     * need create info fragment just in single place
     */
    public final void ensureInfoFragment() {
        if (infoFragment == null) {
            // The arguments are built only when the fragment is created, so a reused or restored
            // instance keeps its first bundle. Streamline mode uses the first-user or
            // additional-user text; otherwise the session-id variant adds a second button label,
            // and the plain variant again picks first-user or additional-user text.
            infoFragment = new LorvaViaEnableUserInfoFragment();
            boolean isFirstUser = getModel().isApiBlocked();
            Bundle args;
            if (isStreamlineMode()) {
                args = LorvaViaEnableUserInfoFragment.createBundle(R.string.INSTRUCTIONS,
                        isFirstUser ? R.string.LORVAVIA_ENABLE_USER_INSTRUCTIONS_FIRSTUSER_EARL : R.string.LORVAVIA_ENABLE_USER_INSTRUCTIONS_ADDITIONALUSER_EARL,
                        R.string.CONTINUE);
            } else {
                if (isSecondaryActionVisible()) {
                    args = LorvaViaEnableUserInfoFragment.createBundle(LorvaViaEnableUserActivity.getDefTitle(), R.string.LORVAVIA_ENABLE_USER_INSTRUCTIONS_COMMON, R.string.LORVAVIA_ENABLE_USER_INFO_CREDENTIALS, R.string.LORVAVIA_ENABLE_USER_INFO_SESSIONID);
                } else {
                    args = LorvaViaEnableUserInfoFragment.createBundle(LorvaViaEnableUserActivity.getDefTitle(),
                            isFirstUser ? R.string.LORVAVIA_ENABLE_USER_INSTRUCTIONS_FIRSTUSER_SIMPLIFIED : R.string.LORVAVIA_ENABLE_USER_INSTRUCTIONS_ADDITIONALUSER_SIMPLIFIED,
                            R.string.CONTINUE);
                }
            }
            infoFragment.setArguments(args);
        }
        infoFragment.setOnLorvaViaEnableUserInfoFragmentListener(this);
    }

    public final void showActivationFailed(ErrorDescriptor errorDescriptor) {
        logger.err("activationFailed - " + errorDescriptor);

        // Show Activation failed message
        String title = AndroidResources.getString(R.string.LORVAVIA_ENABLE_USER_ACTIVATION_FAILED_TITLE);

        // Without a stored SMS code the error goes through handleError; with one, an alert shows
        // the error's hint. Both use dialog id 5, whose button then leaves the screen.
        boolean isSmsActivation = createModel().getSmsActivationCode() == null;

        if (isSmsActivation) {
            handleError(errorDescriptor, 5, title, R.string.DONE, 0);
        } else {
            showAlertFragment(5,
                    title,
                    errorDescriptor.getHint(),
                    LorvaViaAlertFragment.errorImage(),
                    R.string.DONE, 0
            );
        }
    }

    public final void showActivationSucceeded() {
        logger.log("activationOK", true);

        TwsPersistentSettings.instance.setUuidChanged(false);

        // Streamline mode fills the app and company placeholders into its success text, while the
        // other mode uses a fixed title; both use alert id 4.
        String text = isStreamlineMode() ?
                AndroidResources.getJoinedString(R.string.LORVAVIA_ACTIVATED, "${companyNameShort}", "${keyApp}") :
                AndroidResources.getString(R.string.LORVAVIA_ENABLE_USER_ACTIVATION_SUCCEEDED_TITLE);

        showAlertFragment(4, text);
    }

    @Override
    public LorvaViaFragmentController.BackPressedResult onBackPressed2() {
        // handle back pressed for primary view.
        LorvaViaFragmentController.BackPressedResult backPressedResult = super.onBackPressed2();
        // The superclass gets the first chance, and this controller acts only when it left the
        // event unhandled.
        if (!backPressedResult.m_handled) {
            // check, if add phone fragment is visible
            if ((addPhoneFragment != null && addPhoneFragment.isAdded()) ||
                    (getActivationFragment() != null && getActivationFragment().isAdded()) &&
                            getModel().getSmsActivationCode() == null) {
                showPhone();
                // The add-phone fragment is dropped so a later add creates it anew.
                addPhoneFragment = null;
                return LorvaViaFragmentController.BackPressedResult.HANDLED_AND_NOTBACK;
            } else if (isStreamlineMode()) {
                // in streamline mode, back button shows streamline screen once again.
                if (infoFragment != null && infoFragment.isVisible()) {
                    // From the info screen in streamline mode, back shows the streamline screen
                    // again instead of leaving.
                    ensureStreamlineFragment();
                    replaceFragment(streamlineFragment, "streamline");
                    return LorvaViaFragmentController.BackPressedResult.HANDLED_AND_NOTBACK;
                } else if (streamlineFragment == null || !streamlineFragment.isVisible()) {
                    // if we are not in Info fragment or not in Streamline fragment (eg. activation), just collapse.
                    CollapseManager.getInstance().collapseToActivity(getActivity2(), AppPlatformHolder.getActivityRouter().getHomeActivity());
                    backPressedResult = LorvaViaFragmentController.BackPressedResult.HANDLED_AND_NOTBACK;
                }
            }
        }
        return backPressedResult;
    }

    public final void showSecondFactor(SecondFactorType secondFactorType, String challenge, Bitmap bitmapChallenge) {
        CommonUtils2.logDebug("initSecondFactorFragment() secondFactorType=" + secondFactorType + "; secondFactorFragment=" + secondFactorFragment);
        // A new fragment is built when none exists or a factor type is given; a null type with an
        // existing fragment reuses it with its old challenge. For example, showChallenge with SMS
        // always builds one, while a call with a null type only reshows the old one.
        if (secondFactorFragment == null || secondFactorType != null) {
            secondFactorFragment = new SecondFactorFragment();
            Bundle args = SecondFactorFragment.createBundle(secondFactorType, challenge, bitmapChallenge, secondFactorList != null && secondFactorList.size() > 1);
            secondFactorFragment.setArguments(args);
        }

        secondFactorFragment.setOnSecondFactorFragmentListener(this);
        replaceFragment(secondFactorFragment, "secondFactor");

    }

    @Override
    public EnableUserModel createModel() {
        // The model is looked up from the style by transaction id on each call, so this class
        // keeps no model field of its own.
        return getStyle().getUnlockModel(getTransactionId());
    }

    public final void showSelectAuth() {
        // The selector is built once per list of factors, so later calls reuse that list, and it
        // is shown again under the "selectAuth" tag.
        if (selectAuthFragment == null) {
            // The listener is set only at creation here; a restored selector gets its listener in
            // restoreFragments.
            selectAuthFragment = new SelectAuthFragment();
            selectAuthFragment.setArguments(SelectAuthFragment.createBundle(secondFactorList));
            selectAuthFragment.setOnLorvaViaSelectAuthFragmentListener(this);
        }
        selectAuthFragment.show(getFragmentManager(), "selectAuth");
    }

    public final void restoreFragments(Bundle savedInstanceState, int containerId) {
        // Each lookup uses the tag the fragment was added under, and a missing tag leaves its
        // field null so the ensure methods create it later. Info and phone fragments go through
        // their ensure methods, so the phone list is refreshed from the model.
        if (savedInstanceState == null) {
            addInitialFragment(containerId);
        } else {
            FragmentManager fragmentManager = getFragmentManager();
            streamlineFragment = (LorvaViaEnableUserStreamlineFragment) fragmentManager.findFragmentByTag("streamline");
            if (streamlineFragment != null) {
                streamlineFragment.setFragmentListener(this);
            }

            infoFragment = (LorvaViaEnableUserInfoFragment) fragmentManager.findFragmentByTag("info");
            if (infoFragment != null) {
                ensureInfoFragment();
            }

            selectAuthFragment = (SelectAuthFragment) fragmentManager.findFragmentByTag("selectAuth");
            if (selectAuthFragment != null) {
                selectAuthFragment.setOnLorvaViaSelectAuthFragmentListener(this);
            }

            secondFactorFragment = (SecondFactorFragment) fragmentManager.findFragmentByTag("secondFactor");
            if (secondFactorFragment != null) {
                secondFactorFragment.setOnSecondFactorFragmentListener(this);
            }

            phoneFragment = (LorvaViaEnableUserPhoneFragment) fragmentManager.findFragmentByTag("phone");
            if (phoneFragment != null) {
                ensurePhoneFragment();
            }

            addPhoneFragment = (LorvaViaAddPhoneFragment) fragmentManager.findFragmentByTag("addPhone");
            if (addPhoneFragment != null) {
                ensureAddPhoneFragment();
            }

            @SuppressWarnings("unchecked")
            ArrayList<AuthToken> restoredList = (ArrayList<AuthToken>) savedInstanceState.getSerializable("atws.auth.second_factor.list");
            secondFactorList = restoredList;
        }
    }

    public final boolean isSecondaryActionVisible() {
        // Read from the global Control feature set on each call, so the answer can change while
        // the screen is open.
        return Control.getInstance().getAllowedFeatures().isSessionIdEnableUserAllowed();
    }

    public final boolean isStreamlineMode() {
        return LorvaViaEnableUserActivity.isStreamlineMode(getActivity2());
    }
}
