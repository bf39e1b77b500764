/*
 * Builds the shared login screen for subclasses, which supply the layout, the typed logic object,
 * the version display and the paid-login action. onCreateGuarded sets the window background,
 * fullscreen mode and status bar, inflates the layout, creates m_logic and then wires the username
 * and password fields. m_logic must exist before initUsername runs, because initUsername asks it
 * to check the stored name. On later lifecycle events the class shows any pending login error,
 * resets the fields after a completed login and forwards resume and pause to m_logic. Dialog
 * creation is offered to m_logic before the base class.
 */
package atws.activity.login;

import android.app.Dialog;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.platform.ClientController;
import app.platform.LoginSubscription;
import app.ui.AppUiUtil;
import atws.activity.base.BaseActivity;
import atws.activity.config.LoginOptionsActivity;
import atws.app.R;
import atws.shared.activity.login.BaseLoginActLogic;
import atws.shared.activity.login.LoginActivityHost;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.util.AccessibilityUtils;
import atws.shared.util.BaseUIUtil;

import authtoken.PaidLoginCallback;

import com.connection.auth2.LoadedTokenDataList;

import control.AllowedFeatures;
import control.Control;
import control.LoginTelemetryManager;

import auth.AuthHost;

import utils.CommonUtils2;

/**
 * T lets each subclass get its own logic type back from m_logic without casting.
 */
public abstract class LoginAbstractActivity<T extends BaseLoginActLogic> extends BaseActivity implements AuthHost, LoginActivityHost {

    private EditText m_editUsername;
    private EditText m_editPassword;
    /**
     * Null until onCreateGuarded calls provideLoginLogic; onCreateDialog, onResumeGuarded and
     * onStop check for null, but initUsername, startLogin and validatePaidUserCredentials do not,
     * so they need onCreateGuarded to have run.
     */
    public T m_logic;

    /**
     * Latch so the autofill cancel runs once, even though both onStop and onDestroy try it.
     */
    private boolean m_isAutofillContextCancelled;
    /**
     * Built lazily by applyBackgroundColorFilter and reused; cleared in onDestroy along with the
     * drawable.
     */
    private ColorFilter m_backgroundFilter;
    private Drawable m_backgroundDrawable;

    @Override
    public abstract boolean isFullAccessLogin();

    public abstract T provideLoginLogic();

    @Override
    public abstract void onPaidLoginClick(final LoadedTokenDataList tokenData);

    public abstract int contentLayoutId();

    /**
     * Empty hook for subclasses; LoginActivity overrides it and calls it again after a LOGIN_INIT
     * result.
     */
    public void onCreateGuardedInt(Bundle savedInstanceState) {
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public int getThemeId() {
        return R.style.Theme_IBKR_Login;
    }

    @Override
    public void setTheme(int resId) {
        super.setTheme(resId);
    }

    @Override
    public boolean supportsAutofill() {
        return true;
    }

    public void initStatusBar() {
        tintStatusBar(BaseUIUtil.getThemeColor(this, R.attr.colorPrimaryDark), false);
    }

    public int windowBackground() {
        return R.drawable.login_welcome_screen;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {

        int windowBackgroundId = windowBackground();
        // A zero id skips the background, which leaves m_backgroundDrawable null, so
        // applyBackgroundColorFilter will only log an error.
        if (windowBackgroundId != 0) {
            m_backgroundDrawable = setWindowBackground(windowBackgroundId);
        }

        setFullscreen();
        initStatusBar();
        // The layout must be inflated before provideLoginLogic and the findViewById calls below
        // can reach its views.
        setContentView(contentLayoutId());
        m_logic = provideLoginLogic();

        m_editUsername = findViewById(R.id.edit_username);
        // Filters run in array order: UsernameCharFilter first, then LowerCaseInputFilter on what
        // remains.
        m_editUsername.setFilters(new InputFilter[]{new BaseLoginActLogic.UsernameCharFilter(), new BaseLoginActLogic.LowerCaseInputFilter()});

        m_editPassword = findViewById(R.id.edit_password);
        // The keyboard Enter key on the password field starts the same login as the button.
        BaseUIUtil.setupEnterKeySubmit(this, m_editPassword,
                () -> startLogin());

        initUsername();

        // show the company name or logo; the shown view gets the backdoor click listener
        View backdoor;
        // Chooses the view that gets the LoginOptionsActivity click listener: the existing login
        // label in one feature mode, otherwise the company name text view in the inflated logo, or
        // the large logo when that layout has no name view.
        if (AllowedFeatures.isImpact() && !AllowedFeatures.isHsbcPersistent()) {
            backdoor = contentView().findViewById(R.id.login_label);
        } else {
            ViewStub companyLogoStub = (ViewStub) contentView().findViewById(R.id.companyLogoStub);
            View logoLayout = AppUiUtil.inflateLogo(companyLogoStub);
            TextView companyName = (TextView) logoLayout.findViewById(R.id.companyName);
            if (companyName != null) {
                // Falls back to a fixed display name when Control has no company name.
                companyName.setText(Control.hasCoName() ? Control.getInstance().getCoName(): "Acme Trader");
                backdoor = companyName;
            } else {
                backdoor = logoLayout.findViewById(R.id.largeLogo);
            }
        }
        LoginOptionsActivity.addBackdoorClickListener(backdoor);

        String version = "8.4.772" + BaseUIUtil.getEmptyString();
        setVersion(version);

        LoginTelemetryManager ltm = LoginTelemetryManager.getInstance();
        // Records the screen-reader state once, at creation, for login telemetry.
        ltm.setScreenReaderOn(AccessibilityUtils.isScreenReaderActive(this));
    }

    public abstract void setVersion(CharSequence version);

    public void initUsername() {
        TwsPersistentSettings tps = TwsPersistentSettings.instance;
        String username = tps.getUname();
        // The field is left empty unless saving is on, the stored name is non-empty and
        // m_logic.isNotEmailAddress accepts it; for example, with saving off, any stored name
        // shows as "".
        if (!tps.isSaveUsername() || !CommonUtils2.isNotEmpty(username) || !m_logic.isNotEmailAddress(username)) username = "";
        m_editUsername.setText(username);
    }

    @Override
    public Dialog onCreateDialog(int dlgId, Bundle params) {
        Dialog dialog = null;
        // m_logic gets the first chance; the base dialog is used when there is no logic or it
        // returns null for this id.
        if (m_logic != null) {
            dialog = m_logic.createDialog(dlgId, params);
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(dlgId, params);
        }
        return dialog;
    }

    public void validatePaidUserCredentials(PaidLoginCallback cb) {
        m_logic.validateCredentials(cb);
    }

    private void cancelAutofillContextIfNeeded() {
        // Only a finishing activity cancels autofill, so a screen that is merely stopped keeps its
        // autofill context.
        if (!m_isAutofillContextCancelled && isFinishing()) {
            m_isAutofillContextCancelled = true;
            BaseUIUtil.cancelAutofill(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        // Once these are null, a later applyBackgroundColorFilter call only logs an error.
        m_backgroundDrawable = null;
        m_backgroundFilter = null;
        cancelAutofillContextIfNeeded();
        super.onDestroy();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();

        LoginSubscription loginSubscription = ClientController.getInstance().getLoginSubscription();
        loginSubscription.showPendingError();

        // After a finished login, returning here clears the password and reloads the username;
        // resetting the flag makes this happen once per login.
        if (loginSubscription.isLoginCompleted()) {
            m_editPassword.setText("");
            initUsername();
            loginSubscription.setLoginCompleted(false);
        }

        if (m_logic != null) {
            m_logic.onResume();
        }
    }

    @Override
    public void onStop() {
        // Autofill is cancelled before super.onStop, and the logic is paused after it.
        cancelAutofillContextIfNeeded();
        super.onStop();

        if (m_logic != null) {
            m_logic.onPause();
        }
    }

    @Override
    public void applyBackgroundColorFilter(boolean apply) {
        if (m_backgroundDrawable == null) {
            CommonUtils2.logErrorMessage("applyBackgroundColorFilter(...) is called on Login screen, but Activity has been already stopped. It is strange.");
        } else if (apply) {
            // Already tinted means nothing to do; the semi-transparent red filter draws over the
            // background with SRC_OVER.
            if (m_backgroundDrawable.getColorFilter() != null) return;
            if (m_backgroundFilter == null)
                m_backgroundFilter = new PorterDuffColorFilter(getResources().getColor(R.color.rta_login_screen_red_semi_transparent), PorterDuff.Mode.SRC_OVER);
            m_backgroundDrawable.setColorFilter(m_backgroundFilter);
        } else if (m_backgroundDrawable.getColorFilter() != null) {
            m_backgroundDrawable.clearColorFilter();
        }
    }

    public EditText editPassword() {
        return m_editPassword;
    }

    public EditText editUsername() {
        return m_editUsername;
    }

    @Override
    public boolean canShowNavigationCes() {
        return false;
    }

    @Override
    public void showToast(int resId, int length) {
        Toast.makeText(this, resId, length).show();
    }

    @Override
    public void startLogin() {
        CommonUtils2.logMessageWithFlag("Login clicked.", true);
        LoginTelemetryManager ltm = LoginTelemetryManager.getInstance();
        ltm.markPreLoginTime();
        // When the logic supports auto-login, this method only logs and marks the pre-login time.
        if (!m_logic.supportsAutoLogin()) {
            CommonUtils2.logMessageWithFlag("Paid login started", true);
            LoadedTokenDataList tokenData = null;
            // Starts the paid login with no loaded token data.
            onPaidLoginClick(tokenData);

            // Moves focus to the username field unless one of the two fields already has it.
            if (!m_editUsername.hasFocus() && !m_editPassword.hasFocus()) m_editUsername.requestFocus();
        }
    }

    @Override
    public FragmentActivity getFragmentActivity() {
        return this;
    }

    @Override
    public boolean allowSmsToLorvaViaAds() {
        return false;
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }
}
