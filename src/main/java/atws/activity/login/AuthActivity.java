/*
 * Runs the screen where the user enters a second-factor code during login. It picks which
 * challenge views to hide or show from the authentication type in the intent extras, then passes
 * the view, that type and the chosen view sets to an AuthLogic instance that drives the challenge,
 * dialogs and saved state. Submitted codes and back actions go to the login subscription held by
 * the ClientController singleton. An intent carrying a data URI is handed to ADsaManager as an
 * sDSA response, and the activity finishes without building its UI. Creation and resume both stop
 * early once AuthLogic reports authentication already passed.
 */
package atws.activity.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.activity.lorvavia.enableuser.LorvaViaSecondAuthHelpActivity;
import atws.app.R;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.auth.ADsaManager;
import atws.shared.auth.AuthLogic;
import atws.shared.ui.TwsToolbar;

import app.platform.ClientController;
import app.platform.LoginSubscription;

import app.resources.AndroidResources;

import auth.AuthHost;

import com.connection.auth2.AuthProcessor;
import com.connection.auth2.PlatinumProcessor;

import control.Control;

import utils.CommonUtils2;
import utils.Logger;

/**
 * This activity does the temporary or bingo
 * authorizations. User input authorization code.
 */
public class AuthActivity extends BaseActivity<LoginSubscription> implements AuthLogic.AuthLogicHost, LoginAuthListener, AuthHost {
    // the views to hide in BINGO mode
    private static final int[] HIDE_IN_BINGO = new int[]{
            R.id.sdsa,
            R.id.text_temp_sec_code,
            R.id.text_challenge,
            R.id.edit_auth_code_2,
            R.id.button_req_new_security_code
    };
    // the views to hide in TEMPORARY mode
    private static final int[] HIDE_IN_TEMPORARY = new int[]{
            R.id.sdsa,
            R.id.text_bingo_message,
            R.id.text_index_numbers,
            R.id.text_challenge,
            R.id.image_challenge,
            R.id.edit_auth_code_2,
            R.id.button_req_new_security_code
    };
    // the views to hide in ALPINE mode
    private static final int[] HIDE_IN_ALPINE = new int[]{
            R.id.sdsa,
            R.id.text_bingo_message,
            R.id.text_index_numbers,
            R.id.text_temp_sec_code,
            R.id.text_challenge,
            R.id.image_challenge,
            R.id.edit_auth_code_2,
            R.id.button_req_new_security_code
    };
    // the views to hide in PLATINUM mode
    private static final int[] HIDE_IN_PLATINUM = new int[]{
            R.id.sdsa,
            R.id.text_bingo_message,
            R.id.text_index_numbers,
            R.id.text_temp_sec_code,
            R.id.image_challenge,
            R.id.edit_auth_code_2,
            R.id.button_req_new_security_code
    };
    // in DSA/SDSA mode hide some views
    private static final int[] HIDE_IN_SDSA = new int[]{
            R.id.edit_auth_code,
            R.id.text_challenge,
            R.id.text_bingo_message,
            R.id.text_index_numbers,
            R.id.text_temp_sec_code,
            R.id.image_challenge,
            R.id.edit_auth_code_2,
            R.id.button_submit,
            R.id.button_req_new_security_code
    };
    // views shown when SDSA is available
    private static final int[] SHOW_IN_SDSA = new int[]{
            R.id.button_cancel
    };
    // views shown when SDSA is not available
    private static final int[] SHOW_NO_SDSA = new int[]{
            R.id.no_dsa_message
    };
    /**
     * Used only for auth type 8, together with HIDE_IN_ALPINE, which also lists this button;
     * AuthLogic receives both arrays and settles the overlap.
     */
    private static final int[] SHOW_OTP_ALTERNATIVE_DELIVERY = new int[]{
            R.id.button_req_new_security_code
    };
    // reusable constant
    private static final int[] NONE = new int[0];
    // controller
    private AuthLogic m_logic;
    //login View
    private View m_contentView;
    // current state
    private boolean m_initialState = true;
    // cancel authentication on back press
    private boolean m_cancelAuthOnBack;
    private static final Logger LOG = new Logger("AuthActivity: ");

    /**
     * True when AuthLogic decides the current processor has already passed authentication; both
     * callers return at once in that case, so no further setup or one-pass step runs.
     */
    private boolean finishIfAlreadyAuthenticated() {
        return AuthLogic.abortIfAlreadyPassed(authProcessor(), this);
    }

    /**
     * @return authentications processor
     */
    @Override
    public AuthProcessor authProcessor() {
        // Looked up on every call rather than cached, so it always reflects the processor the
        // login subscription holds at that moment.
        return ClientController.getInstance().getLoginSubscription().getAuthProcessor();
    }

    /**
     * With finish false the error is ignored here and the screen stays open.
     */
    public void authenticationError(boolean finish) {
        if (finish) {
            finish();
        }
    }

    @Override
    public View contentView() {
        return m_contentView;
    }

    @Override
    public boolean fromLoginActivity() {
        // One-pass mode of the logic is reported as coming from the login activity; m_logic is
        // dereferenced unguarded, so this must not be called before onCreateGuarded has built it.
        return m_logic.isOnePassMode();
    }

    /**
     * Initializes the challenge
     */
    public void initChallenge() {
        // m_logic stays null when onCreateGuarded returned early, either because authentication
        // already passed or because the intent was an sDSA response.
        if (m_logic != null) {
            m_logic.initChallenge();
        }
    }

    @Override
    public void onAuthCodeSubmit(String code) {
        // The code is not checked here; the login subscription takes it as the authentication
        // response.
        ClientController.getInstance().getLoginSubscription().submitAuthResponse(code);
    }

    @Override
    public void onAuthenticationOk() {
        finish();
    }

    @Override
    public void onB2fRoClick() {
        ClientController.getInstance().getLoginSubscription().onB2fRoClick();
    }

    @Override
    public void onBackPressed() {
        // Toolbar, cancel button and hardware back key all route here, and onKeyDown also lets the
        // framework handle back; once a first call has finished the activity, later calls only log
        // a warning.
        if (!isFinishing()) {
            // The cancel flag defaults to true when the extra is missing.
            if (m_cancelAuthOnBack) {
                if (m_logic != null) {
                    // The stored login state is cleared before exiting authentication; a null
                    // state is logged and the exit still proceeds.
                    StateDialogSubscription.State currentState = ClientController.getInstance().getLoginSubscription().getCurrentState();
                    if (currentState != null) {
                        currentState.clearCurrentState();
                    } else {
                        CommonUtils2.logWarning("Current login state is null in AuthActivity/onBackPressed().");
                    }
                    // Passes true when the logic is not in one-pass mode.
                    AuthLogic.exitAuth(!fromLoginActivity());
                }
            }
            // Runs whether or not authentication was cancelled, so back always leaves the screen.
            super.onBackPressed();
        } else {
            CommonUtils2.logWarning("onBackPressed called when AuthActivity already finishing. Ignore it.");
        }
    }

    public void onCancelClick(View v) {
        CommonUtils2.logDebug("onCancelClick()");
        // Behaves exactly like the back key, including cancelling authentication.
        onBackPressed();
    }

    @Override
    public void onChangeDevice() {
        // The screen closes first, then Control performs the device change.
        finish();
        Control.getInstance().changeDevice();
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // AuthLogic gets the first chance to build a dialog, including id 85 shown by the help
        // action; the base class handles ids it returns null for, and all ids before m_logic
        // exists.
        if (m_logic != null) {
            Dialog d = m_logic.createDialog(id);
            if (d != null) {
                return d;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // check the condition if we are in the second instance of found that we already logged in the finish activity at this point.
        if (finishIfAlreadyAuthenticated()) {
            return;
        }
        Intent intent = getIntent();
        // The URI is checked before the extras are read, so an sDSA response needs no extras.
        Uri uri = intent.getData();
        if (uri != null) {
            LOG.log("AuthActivity invoked with URI - this is response from IB Key(sDSA)");
            // This instance exists only to deliver the response, so it finishes right after
            // processing.
            ADsaManager.processSdsaResponse(uri, this);
            finish();
            return;
        }
        Bundle extras = intent.getExtras();
        // Extras are read without a null check, so the launching intent must carry them.
        boolean fromLoginActivity = extras.getBoolean("atws.form.login.fromLogin");
        m_cancelAuthOnBack = extras.getBoolean("atws.form.login.cancelAuthOnBack", true);
        // Choose the right layout and set right flags depending of authType
        int authType = extras.getInt("atws.form.login.authenticationType");
        int[] toHide = NONE;
        int[] toShow = NONE;
        boolean isDsaSubType = false;
        switch (authType) {
            case 1: // bingo
                toHide = HIDE_IN_BINGO;
                break;
            case 2: // temporary
                toHide = HIDE_IN_TEMPORARY;
                break;
            case 3:
            case 7: {
                toHide = HIDE_IN_ALPINE;
                break;
            }
            case 8:
                toHide = HIDE_IN_ALPINE;
                toShow = SHOW_OTP_ALTERNATIVE_DELIVERY;
                break;
            case 4: // platinum
                // Casting assumes type 4 always comes with a PlatinumProcessor.
                isDsaSubType = ADsaManager.isDsaTokenSubType((PlatinumProcessor) authProcessor());
                // challengeVerified is queried only for the DSA subtype, thanks to short-circuit
                // evaluation.
                boolean sdsaAvailable = isDsaSubType && AuthLogic.getDsaProcessor(authProcessor()).challengeVerified();
                LOG.log("  isDsaSubType=" + isDsaSubType + "; sdsaAvailable=" + sdsaAvailable, true);
                toHide = isDsaSubType && sdsaAvailable ? HIDE_IN_SDSA : HIDE_IN_PLATINUM;
                if (isDsaSubType) {
                    toShow = sdsaAvailable ? SHOW_IN_SDSA : SHOW_NO_SDSA;
                }
                break;
        }
        // The view is stored for contentView(), through which AuthLogic reaches the inflated
        // layout.
        setContentView(m_contentView = inflate(isDsaSubType ? R.layout.auth_login_dsa : R.layout.auth_login));
        TwsToolbar toolbar = getTwsToolbar();
        toolbar.getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // A final copy lets the anonymous Runnable capture the subtype flag.
        final boolean openDsaHelp = isDsaSubType;
        // The Runnable is the help action: the DSA subtype opens the help activity, any other type
        // shows dialog 85, which onCreateDialog asks AuthLogic to build.
        m_logic = new AuthLogic(this, savedInstanceState, toHide, toShow, authType, isDsaSubType, fromLoginActivity, new Runnable() {
            @Override
            public void run() {
                if (openDsaHelp) {
                    Intent intent = new Intent(AuthActivity.this, LorvaViaSecondAuthHelpActivity.class);
                    startActivity(intent);
                } else {
                    showDialog(85);
                }
            }
        });
        if (extras.getBoolean("show.dsa.ads", false)) {
            m_logic.setupKeyAppAds(intent);
        }

        boolean reduceBingoDesc = extras.getBoolean("reduce.bingo.description", false);
        m_logic.updateChallengeViews(reduceBingoDesc, isDsaSubType);
        // A restored instance skips the one-pass step in onResumeGuarded, so it does not rerun
        // after a configuration change.
        if (savedInstanceState != null) {
            m_initialState = false;
        }
        m_logic.setChangeDeviceVisible(extras.getBoolean("atws.auth.second_factor.change_device", false));

        // set code hint
        final boolean enable = authType == 2
                || authType == 3
                || AuthLogic.needsSixDigits(authType)
                || authType == 4;
        // enable is true for types 2, 3 and 4 and for any type needsSixDigits accepts.
        m_logic.setCodeHint(enable, isDsaSubType);

        // Type 1 is not in enable, but still counts as a security code for the title.
        boolean isSecurityCode = enable || authType == 1;
        // Example: the DSA subtype takes the LorvaVia title; type 1 gives ENTER_SECURITY_CODE_v2;
        // a type outside both groups gives CARD_VALUES.
        int login_security_code_stringId = isDsaSubType ?
                R.string.LORVAVIA_LANDING_TWO_FACTOR_TITLE :
                (isSecurityCode ?
                        R.string.ENTER_SECURITY_CODE_v2 :
                R.string.CARD_VALUES);

        toolbar.setTitleText(AndroidResources.getString(login_security_code_stringId));
        if (!isDsaSubType) {
            // Looked up only for the non-DSA layout, and visible only for six-digit types.
            m_logic.findTextView(R.id.waiting_note).setVisibility(AuthLogic.needsSixDigits(authType) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // super.onKeyDown still runs afterwards; the isFinishing guard in onBackPressed
            // absorbs any second back call.
            onBackPressed(); // to convert hard back button in stylish back button
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntentGuarded(Intent intent) {
        Uri uri = intent.getData();
        LOG.log("AuthActivity.onNewIntent() intent=" + intent + "; data=" + uri);
        // An activity that is already running gets sDSA responses here and finishes as
        // onCreateGuarded does; an intent without a URI is ignored and the screen stays.
        if (uri != null) {
            ADsaManager.processSdsaResponse(uri, this);
            finish();
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // check the condition if we are in the second instance of found that we already logged in the finish activity at this point.
        if (finishIfAlreadyAuthenticated()) {
            return;
        }
        // Only the first resume of a fresh instance triggers the one-pass step; the flag then
        // prevents repeats.
        if (m_initialState && m_logic != null) {
            m_logic.doOnePass();
            m_initialState = false;
        }
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        if (m_logic != null) {
            // AuthLogic writes its own state; the same bundle comes back through the
            // savedInstanceState passed to its constructor.
            m_logic.saveState(outState);
        }
    }

    public void onSubmitClick(View v) {
        m_logic.submitCode();

    }

    @Override
    public Activity activity() {
        return this;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_auth;
    }

    @Override
    public int editAuthCode2ViewId() {
        // These ids tell AuthLogic which views in the inflated layout hold the code fields and
        // challenge.
        return R.id.edit_auth_code_2;
    }

    @Override
    public int editAuthCodeViewId() {
        return R.id.edit_auth_code;
    }

    @Override
    public int imageChallengeViewId() {
        return R.id.image_challenge;
    }

    @Override
    public int textChallengeViewId() {
        return R.id.text_challenge;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean allowShowNavMenu() {
        // The navigation menu and SMS ads are turned off on this screen.
        return false;
    }

    @Override
    public boolean allowSmsToLorvaViaAds() {
        return false;
    }
}
