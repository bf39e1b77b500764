/*
 * Runs a login screen panel that adds demo login by email on top of the base login logic. The
 * constructor finds its views through the host and shows the demo-login button only for logins
 * that are not full access and when demo login is allowed. It then refreshes the remember-me row,
 * builds the layout and attaches a watcher, so every edit of the user-name field runs
 * onEmailChanged. onEmailChanged and updateRememberMeState together decide whether a password is
 * needed, whether remember-me stores the demo password or turns on read-only login, and whether
 * the email hint shows. Persistent settings hold these choices. Dialogs come from DemoLoginLogic
 * first and fall back to the base class.
 */
package atws.shared.activity.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.ViewCompat;

import atws.shared.activity.base.ConfigMigrationState;
import atws.shared.app.UserDemoMailConfirmation;
import atws.shared.auth.ADsaManager;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.MiscUrlStorage;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.ui.component.SoftmenuAwareEditText;
import atws.shared.util.BaseUIUtil;

import com.connection.connect.Edition;

import branding.WbTypeHolder;

import control.AllowedFeatures;
import control.Control;
import control.LoginTelemetryManager;
import control.ModeChecks;

import login.UserCredentialsForDemoEmail;

import app.navigation.AppPlatformHolder;

import app.ids.AttrIds;
import app.ids.ColorIds;
import app.ids.DrawableIds;
import app.ids.StringIds;
import app.ids.ViewIds;

import app.resources.AndroidResources;

import utils.StringUtils;

import utils.CommonUtils2;

public class DemoEmailLoginPanel extends BaseLoginActLogic {

    public final LoginActivityHost host;
    public final Button loginButton;
    public final View loginInputContainer;
    public final TextView emailHint;
    public final View dsaAdsContainer;
    public final TextView dsaAdsText;
    public final View dsaAdsCloseButton;
    public final CheckBox rememberMeCheckBox;
    public final View rememberMeContainer;
    public final ImageView liteProLogo;
    public final View remmeberMeEmailEliterContainer;
    /**
     * Set once the remember-me checkbox has been shown. After that, updateRememberMeState hides
     * the container as INVISIBLE instead of GONE, so its space stays reserved.
     */
    public boolean checkboxShown;
    public ScrollView scrollView;
    /**
     * Set when the user lifts a finger on the email or password field. The next delayed layout
     * check scrolls the email field into view and clears it.
     */
    public boolean pendingScroll;

    /**
     * Sends every text change of the user-name field to onEmailChanged.
     */
    public final TextWatcher emailWatcher = new SimpleTextWatcher() {
        @Override public void afterTextChanged(Editable s) {
            onEmailChanged(s);
        }
    };

    public DemoEmailLoginPanel(LoginActivityHost parent, int loginButton, int loginInputContainer) {
        // In a demo session the colour argument is 0 instead of the login panel colour.
        super(parent, StringIds.login_title, utils.AppSession.isDemo() ? 0 : ColorIds.login_panel_color);
        this.host = parent;
        dsaAdsText = (TextView) host.findViewById(ViewIds.dsa_ads_text);
        dsaAdsContainer = host.findViewById(ViewIds.dsa_ads_container);
        // The DSA ad box starts hidden. Only setupDsaAds can make it visible.
        dsaAdsContainer.setVisibility(View.GONE);
        dsaAdsCloseButton = host.findViewById(ViewIds.dsa_ads_close);

        emailHint = (TextView) host.findViewById(ViewIds.email_hint);
        rememberMeCheckBox = (CheckBox) host.findViewById(ViewIds.remember_me_checkbox);
        rememberMeContainer = host.findViewById(ViewIds.remember_me_container);
        liteProLogo = (ImageView) host.findViewById(ViewIds.lite_pro_logo);
        remmeberMeEmailEliterContainer = host.findViewById(ViewIds.remember_me_email_container);

        this.loginButton = (Button) host.findViewById(loginButton);
        this.loginInputContainer = host.findViewById(loginInputContainer);

        View demoLoginContainer = host.findViewById(ViewIds.demo_login_container);
        // Demo login is offered only outside full-access login and when isDemoLoginAvailable
        // holds. That means not already in a demo session, and in a CN build only while not logged
        // in.
        if (!host.isFullAccessLogin() && isDemoLoginAvailable()) {
            demoLoginContainer.setVisibility(View.VISIBLE);
            demoLoginContainer.findViewById(ViewIds.demo_login_button).setOnClickListener(this::onDemoLoginClick);
        } else {
            demoLoginContainer.setVisibility(View.GONE);
        }

        refreshRememberMe();

        initLayout(host);

        userNameField.addTextChangedListener(emailWatcher);
        // Runs the watcher once by hand, so the password field, remember-me row and hint match any
        // text already in the field before the first edit.
        emailWatcher.afterTextChanged(userNameField.getEditableText());

        boolean isLiteProAllowed = TwsPersistentSettings.instance.isLiteProIconAllowed() && !utils.AppSession.isDemo();
        BaseUIUtil.setInvisible(liteProLogo, isLiteProAllowed);
        int iconResId = BaseUIUtil.getIconRes(host.getActivity());
        liteProLogo.setImageResource(iconResId);
    }

    /**
     * A loose check: more than one character and an '@' anywhere. For example, "a@" passes and "@"
     * alone fails.
     */
    public static boolean looksLikeEmail(String text) {
        return text != null && text.length() > 1 && text.contains("@");
    }

    /**
     * Does nothing unless demo-with-email mode is on. The typed text is trimmed first, so
     * surrounding spaces do not affect the checks.
     */
    public final void onEmailChanged(Editable editable) {
        String email;
        if (MiscUrlStorage.isDemoWithEmail()) {
            email = StringUtils.nullToEmpty(editable.toString()).trim();
            boolean emailLooksLike = looksLikeEmail(email);
            // Worked example for "a@b": with password mode off, disable is true, so the hint reads
            // "not required" and the field is disabled and emptied. With password mode on, the
            // field stays enabled and can be filled from storage.
            boolean emailPasswordLooksLike = emailLooksLike && MiscUrlStorage.isDemoWithPwd();
            // Email-only demo login needs no password
            boolean disable = !emailPasswordLooksLike && emailLooksLike;
            String emailPasswordStored = null;
            // The stored secret for this email is looked up only in password mode, and only when
            // the user chose to store demo passwords.
            if (emailPasswordLooksLike && TwsPersistentSettings.instance.isStoreDemoPwd()) {
                emailPasswordStored = SharedPersistentStorage.getInstance().demo.findDemoSecret(email);
            }
            String prompt = disable ? AndroidResources.getString(StringIds.password_not_required) : AndroidResources.getString(StringIds.password_hint);
            passwordField.setHint(prompt);
            passwordField.setEnabled(!disable);
            // Only a non-empty stored secret overwrites the field. Otherwise the user's own text
            // stays.
            if (StringUtils.isNotEmpty(emailPasswordStored)) {
                passwordField.setText(emailPasswordStored);
            }
            // When the field is disabled it is emptied, so it never keeps old text.
            if (disable) {
                passwordField.setText("");
            }
            boolean showRememberMeEmail = looksLikeEmail(email) && MiscUrlStorage.isDemoWithPwd();
            boolean rememberMeShown = rememberMeCheckBox.getVisibility() == View.VISIBLE && rememberMeContainer.getVisibility() == View.VISIBLE;
            // The remember-me state is rebuilt only when the wanted and actual visibility differ.
            // This avoids installing a new checkbox listener on every keystroke.
            if (showRememberMeEmail != rememberMeShown) {
                updateRememberMeState(email);
            }
            // The hint is refreshed on every change while an email is typed in password mode, and
            // also once whenever remember-me visibility flips.
            if (showRememberMeEmail || showRememberMeEmail != rememberMeShown) {
                updateEmailHint(email);
            }
        }

    }

    /**
     * Allowed outside a demo session. In a CN build it is also allowed only while not logged in.
     * For example, a CN build that is logged in gives false.
     */
    public static boolean isDemoLoginAllowed(boolean isCnBuild, boolean isDemo) {
        return !isDemo && (!isCnBuild || !Control.getInstance().isLoggedIn());
    }

    /**
     * Never allowed in a CN build. Inside a demo session it is allowed only when
     * WbTypeHolder.DEFAULT is non-empty.
     */
    public static boolean isEmailOnlyLoginAllowed(boolean isCnBuild, boolean isDemo) {
        return !isCnBuild && (!isDemo || StringUtils.isNotEmpty(WbTypeHolder.DEFAULT));
    }

    public static boolean isDemoLoginAvailable() {
        boolean isCnBuild = AllowedFeatures.isCnBuild();
        boolean isDemo = utils.AppSession.isDemo();
        return isDemoLoginAllowed(isCnBuild, isDemo);
    }

    public static boolean canUseEmailOnlyLogin() {
        boolean usIsCnBuild = AllowedFeatures.isCnBuild();
        boolean isDemo = utils.AppSession.isDemo();
        return isEmailOnlyLoginAllowed(usIsCnBuild, isDemo);
    }

    private void onDemoLoginClick(View v) {
        Context context = v.getContext();
        showDemoLogin(context);
    }


    /**
     * After the base update, a demo session recolours the bottom panel: its text takes the theme's
     * inverse primary colour and its background takes the demo button tint. The login button
     * always gets its icon and a handler that starts the demo-email flow instead of
     * host.startLogin.
     */
    @Override public void updateRememberUser() {
        super.updateRememberUser();
        if (utils.AppSession.isDemo()) {
            ColorStateList colorStateList = BaseUIUtil.getColorStateListFromTheme(bottomPanel.getContext(), android.R.attr.textColorPrimaryInverse);
            ((TextView) bottomPanel).setTextColor(colorStateList);
            ColorStateList bgColor = BaseUIUtil.getColorStateListFromTheme(bottomPanel.getContext(), AttrIds.demo_button_tint);
            ViewCompat.setBackgroundTintList(bottomPanel, bgColor);
        }
        LorvaViaEntryPointFragment.setupCompoundDrawable(loginButton, DrawableIds.login_button_icon);
        loginButton.setOnClickListener(this::onLoginButtonClick2);
    }

    /**
     * Tries an email login with the current fields as a side effect. On success it hides the
     * keyboard tied to the password field, and it returns whether the login went ahead.
     */
    @Override public boolean supportsAutoLogin() {
        UserCredentialsForDemoEmail credentials = buildCredentials();
        boolean login = DemoLoginLogic.tryLoginWithEmail(credentials, host);

        if (login) {
            BaseUIUtil.hideKeyboardFromBinder(host.getActivity(), passwordField.getWindowToken());
        }

        return login;
    }

    /**
     * Outside a demo session, the button text uses the theme's primary colour when enabled and the
     * inverse colour when disabled.
     */
    @Override public void updateLoginButton(Button btn, boolean enable) {
        super.updateLoginButton(btn, enable);
        if (!utils.AppSession.isDemo()) {
            int color = enable ? BaseUIUtil.getThemeColor(btn.getContext(), android.R.attr.textColorPrimary) : BaseUIUtil.getThemeColor(btn.getContext(), android.R.attr.textColorPrimaryInverse);
            btn.setTextColor(ColorStateList.valueOf(color));
        }
    }

    private void onLoginButtonClick2(View v) {
        showDialogs();
    }

    /**
     * Opens the demo login popup over the screen of the context.
     */
    public void showDemoLogin(Context context) {
        // When DemoLoginLogic returns no dialog, nothing is shown.
        Dialog dialog = DemoLoginLogic.createDialog(context, 104, null);
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Starts the demo login with the typed email: it logs in at once, or first asks for the email
     * when none usable was typed.
     */
    private void showDialogs() {
        DemoLoginLogic.startDemoLogin(buildCredentials(), host);
    }

    @Override public void onLoginButtonClick(View v) {
        // The pre-login time is marked before the host starts the login.
        LoginTelemetryManager.getInstance().markPreLoginTime();
        host.startLogin();
    }

    /**
     * The user name is trimmed. The password is trimmed and included only in password mode,
     * otherwise null. The hint text is included only while the hint is visible.
     */
    public UserCredentialsForDemoEmail buildCredentials() {
        String emailHint = isEmailHintVisible() ? getEmailHintText() : null;
        return new UserCredentialsForDemoEmail(userNameField.getText().toString().trim(), MiscUrlStorage.isDemoWithPwd() ? passwordField.getText().toString().trim() : null, emailHint, null);
    }


    public boolean isEmailHintVisible() {
        return emailHint.getVisibility() == View.VISIBLE;
    }

    public String getEmailHintText() {
        return emailHint.getText().toString().trim();
    }

    /**
     * Unlike looksLikeEmail, this trims before the length check. For example, " @" passes
     * looksLikeEmail (length 2) but fails here, because the trimmed "@" has length 1.
     */
    @Deprecated
    public static boolean isValidEmail(String str) {
        return StringUtils.isNotEmpty(str) && str.contains("@") && str.trim().length() > 1;
    }

    /**
     * In full-access login, the remember-me container is hidden and the SSL switch is set up
     * before the remember-user update. Touch-up on either field sets pendingScroll, but the layout
     * listener only ever scrolls the email field.
     */
    public final void initLayout(LoginActivityHost host) {
        if (host.isFullAccessLogin()) {
            host.findViewById(ViewIds.remember_me_container).setVisibility(View.GONE);
            setupSslSwitch();
        }
        updateRememberUser();

        scrollView = (ScrollView) this.host.findViewById(ViewIds.scroll_view);
        SoftmenuAwareEditText email = (SoftmenuAwareEditText) host.findViewById(ViewIds.email_field);
        SoftmenuAwareEditText password = (SoftmenuAwareEditText) host.findViewById(ViewIds.password_field);

        email.softmenuListener(new SoftmenuAwareEditText.EmptySoftmenuListener() {
            @Override public void onTouchUp() {
                pendingScroll = true;
            }
        });

        password.softmenuListener(new SoftmenuAwareEditText.EmptySoftmenuListener() {
            @Override public void onTouchUp() {
                pendingScroll = true;
            }
        });

        // Every layout pass of the scroll view posts a delayed check of pendingScroll.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ScrollLayoutListener(this, email));

        updateLoginUi();
    }

    /**
     * First resets the scroll to the top, so getLocationInWindow reports the field without the old
     * offset. It then scrolls to that y, minus the field height, minus 20 px. For example, a field
     * at window y 600 with height 80 gives a scroll of 500.
     */
    public final void scrollFieldIntoView(SoftmenuAwareEditText etxt) {
        scrollView.scrollTo(0, 0);

        int[] views = new int[2];
        etxt.getLocationInWindow(views);
        int val = views[1];

        int yDelta = (val - etxt.getHeight()) - 20;
        scrollView.scrollTo(0, yDelta);
    }

    /**
     * The base update runs first, then the background filter, the remember-me row and the button
     * visibility are brought in line with it.
     */
    @Override public void updateLoginUi() {
        super.updateLoginUi();
        updateBackgroundFilter();
        refreshRememberMe();
        updateButtonsVisibility();
    }

    public final void updateBackgroundFilter() {
        boolean needed = isDemoBackgroundNeeded();
        host.applyBackgroundColorFilter(needed);
    }

    /**
     * The login button and input container are shown only while remember-user is active and
     * visible. Otherwise both are GONE.
     */
    public final void updateButtonsVisibility() {
        int visibility = isRememberUserActiveAndVisible() ? View.VISIBLE : View.GONE;
        loginButton.setVisibility(visibility);
        loginInputContainer.setVisibility(visibility);
    }

    /**
     * Decides whether the DSA box shows, and records the decision in the intent. It never shows in
     * RTS or for a login that is not read-only. A true "show.dsa.ads" extra shows it. On a fresh
     * start with no saved state, ADsaManager decides and the answer is saved in the intent for
     * later recreations. A restore without the extra keeps it hidden.
     */
    public void setupDsaAds(boolean inRts, Bundle state, final Intent intent) {
        // Returns at once when the layout has no DSA text view.
        if (dsaAdsText == null) {
            return;
        }

        boolean shouldShowDsaMessage;
        boolean isReadonlyLogin = intent.getBooleanExtra("atws.form.login.ro", false);

        if (inRts || !isReadonlyLogin) {
            shouldShowDsaMessage = false;
        } else if (intent.getBooleanExtra("show.dsa.ads", false)) {
            shouldShowDsaMessage = true;
        } else {
            if (state == null) {
                shouldShowDsaMessage = ADsaManager.canShowDsaAdsOnLogin();
                intent.putExtra("show.dsa.ads", shouldShowDsaMessage);
            } else {
                shouldShowDsaMessage = false;
            }
        }

        if (!shouldShowDsaMessage) {
            dsaAdsContainer.setVisibility(View.GONE);
            return;
        }

        // Closing hides the box, clears the intent flag so recreations keep it hidden, and tells
        // ADsaManager to suppress further DSA ads.
        dsaAdsCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dsaAdsContainer.setVisibility(View.GONE);
                intent.putExtra("show.dsa.ads", false);
                ADsaManager.suppressDsaAds();
            }
        });

        dsaAdsContainer.setVisibility(View.VISIBLE);

        String text = AndroidResources.getFormattedString(StringIds.dsa_ads_message, "${keyApp}");

        dsaAdsText.setText(text);
    }

    public final void showRememberMeWarningDialog() {
        // The intro is marked as displayed before the dialog shows, so the check in the
        // remember-me listener offers it only once.
        TwsPersistentSettings.instance.setRememberMeIntroDisplayed(true);
        host.showDialog(87, null);
    }

    public final boolean isDemoBackgroundNeeded() {
        // The background filter applies only when paper trading is enabled and the stored
        // paper-trading logon state is not zero by ModeChecks.isZero.
        return isPaperTradingEnabled() && !ModeChecks.isZero(TwsPersistentSettings.instance.getPaperTradingLogonState());
    }

    public void refreshRememberMe() {
        String ipPortOrEmail = userNameField.getText().toString();
        updateRememberMeState(ipPortOrEmail);
    }

    /**
     * storeDemoPwd holds for a valid email in password mode. When it is false, a user with no
     * settings, a user who never logged in paid, or an enabled paper-trading mode gets the
     * container hidden (GONE before the checkbox was first shown, INVISIBLE after). In every other
     * case outside full-access login, the container shows. The checkbox is then checked from the
     * store-demo-password setting or the read-only-login setting, and a new listener is installed.
     */
    public final void updateRememberMeState(String ipPortOrEmail) {
        int rememberMeVisibility = !checkboxShown ? View.GONE : View.INVISIBLE;
        boolean storeDemoPwd = (isValidEmail(ipPortOrEmail) && MiscUrlStorage.isDemoWithPwd());
        boolean hideRememberMe = true;
        if (!storeDemoPwd) {
            if (!ConfigMigrationState.hasUserSettings() || !TwsPersistentSettings.instance
                    .isPaidWasLogged()) {
                hideRememberMe = false;
                rememberMeContainer.setVisibility(rememberMeVisibility);
            } else if (isPaperTradingEnabled()) {
                hideRememberMe = false;
                rememberMeContainer.setVisibility(rememberMeVisibility);
            }
        }

        if (hideRememberMe && !host.isFullAccessLogin()) {
            rememberMeContainer.setVisibility(View.VISIBLE);
            checkboxShown = true;
            boolean checked = storeDemoPwd ? TwsPersistentSettings.instance.isStoreDemoPwd() : TwsPersistentSettings.instance.isEnableReadOnlyLogin();
            rememberMeCheckBox.setChecked(checked);
            // The listener captures storeDemoPwd as it was at install time. This is why
            // onEmailChanged calls this method again whenever the mode flips.
            rememberMeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    boolean isChecked2 = DemoEmailLoginPanel.this.rememberMeCheckBox.isChecked();
                    CommonUtils2.logMessageWithFlag("Login Screen-user selected use 'Remember Me':" + isChecked2, true);
                    if (storeDemoPwd) {
                        TwsPersistentSettings.instance.setStoreDemoPwd(isChecked2);
                        // Rerunning onEmailChanged right after the toggle lets a stored secret
                        // fill the password at once when storing was just turned on.
                        onEmailChanged(userNameField.getEditableText());
                    } else {
                        TwsPersistentSettings.instance.setEnableReadOnlyLogin(isChecked2);
                        // The warning dialog appears only the first time read-only login is turned
                        // on.
                        if (isChecked2 && !TwsPersistentSettings.instance.isRememberMeIntroDisplayed()) {
                            showRememberMeWarningDialog();
                        }
                    }
                }
            });
        }
    }

    /**
     * The switch row shows when the force-show setting is on or the current production host
     * matches a stored one. Its checked state comes from shouldUseSsl for that host. Outside
     * full-access login, changes are saved with setUseSsl; otherwise the switch is disabled.
     */
    public void setupSslSwitch() {
        View container = host.findViewById(ViewIds.ssl_container);
        if (container == null) {
            return;
        }

        String currentHost = AppPlatformHolder.getSessionController().createConnection(Edition.PRODUCTION).getHostPort();

        // The host is read from a fresh production connection object made only to get its host and
        // port.
        if (TwsPersistentSettings.instance.isForceShowSsl() || TwsPersistentSettings.matchesCurrentHost(currentHost)) {
            container.setVisibility(View.VISIBLE);
            SwitchCompat useSslButton = (SwitchCompat) container.findViewById(ViewIds.use_ssl_switch);
            useSslButton.setChecked(TwsPersistentSettings.instance.shouldUseSsl(currentHost));
            if (!host.isFullAccessLogin()) {
                useSslButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        String msg = "user selected use SSL = " + isChecked;

                        CommonUtils2.logMessageWithFlag(msg, true);

                        TwsPersistentSettings.instance.setUseSsl(isChecked);
                    }
                });
            } else {
                useSslButton.setEnabled(false);
            }
        } else {
            container.setVisibility(View.GONE);
        }
    }

    @Deprecated
    public final boolean isEmailFieldValid() {
        if (!MiscUrlStorage.isDemoWithEmail()) {
            return false;
        }
        return isValidEmail(userNameField.getText().toString());
    }

    public final boolean isEmailAccepted() {
        // Accepted only in email mode with a valid email and with password mode on.
        return isEmailFieldValid() && MiscUrlStorage.isDemoWithPwd();
    }

    @Override public Dialog createDialog(int dialogId, Bundle bundle) {

        // DemoLoginLogic is asked first. Only a null result falls back to the base dialogs.
        Dialog res = DemoLoginLogic.createDialog(host.getActivity(), dialogId, bundle);
        if (res != null) {
            return res;
        }

        return super.createDialog(dialogId, bundle);
    }

    public void refreshEmailHint() {
        String ipPortOrEmail = userNameField.getText().toString();
        updateEmailHint(ipPortOrEmail);
    }

    public final void updateEmailHint(String username) {
        // The hint shows only when the config manager reports the typed name's demo-mail state as
        // NEW.
        boolean notDemo = AppPlatformHolder.getSessionController().getConfigManager()
                .getDemoMailState(username) == UserDemoMailConfirmation.State.NEW;
        emailHint.setVisibility(notDemo ? View.VISIBLE : View.GONE);
    }

    public void prepareDialog(int dialogId, Dialog dialog, Bundle args) {
        DemoLoginLogic.updateDialog(dialogId, dialog, args);
    }

    /**
     * Shown at most once. The flag is saved before the dialog opens, and the prompt needs a login
     * that is not full access, no demo session, and that only free utilities were used.
     */
    public void showFreeTrialPrompt() {
        if (!host.isFullAccessLogin() && !utils.AppSession.isDemo() && !TwsPersistentSettings.instance
                .isRegisterFreeTrialAccountDialogShown() && ConfigMigrationState.isOnlyFreeUtilitiesUsed()) {
            TwsPersistentSettings.instance.setRegisterFreeTrialAccountDialogShown(true);
            if (CommonUtils2.isDebugEnabled()) {
                CommonUtils2.logDebug("LoginActLogic: only free utilities has been used, showing Dialog asking to register for free trial account");
            }

            host.getActivity().showDialog(100);
        }
    }

    @Override public void onResume() {
        updateBackgroundFilter();
    }

    /**
     * The type is stored by enum name under this key, so the reader can get it back with valueOf.
     */
    public static Bundle createEmailLoginArgs() {
        DemoLoginPopupDialog.DemoLoginType emailLoginType = DemoLoginPopupDialog.DemoLoginType.EMAIL_ONLY;
        Bundle data = new Bundle();
        data.putString("atws.demo.user.email.login.type", emailLoginType.name());
        return data;
    }
}
