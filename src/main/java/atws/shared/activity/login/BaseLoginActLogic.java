/*
 * Drives the shared login screen: it binds the username, password, login button, reset-password
 * and bottom-panel views from the host, and keeps a rememberUser flag tied to the auto-login
 * setting, so updateLoginUi can switch the button text, the tint and the panel visibility. A
 * subclass handles button clicks. submitLogin reads and checks the fields, then hands a
 * PaidLoginCallback to Account. validateCredentials wraps that callback to fill in a missing
 * username and attach a stored second-factor token. Static helpers run the startup auto-login
 * branches and read or write the per-user token map, kept as one delimited string in persistent
 * settings. The expected order is construction, then initLogic, then showLoginForm.
 */
package atws.shared.activity.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import alerts.AlertDialogs;
import atws.shared.app.Account;
import atws.shared.app.AppStartupParamsMgr;
import atws.shared.app.BaseClient;
import atws.shared.persistent.MiscUrlStorage;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.component.UrlOpener;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.ui.tooltip.TooltipFactory;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils;

import auth.AuthToken;

import authtoken.PaidLoginCallback;
import authtoken.StTokenManager;

import com.connection.auth2.AuthTokenUtilities;
import com.connection.auth2.AlertController;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.fix.FixUtils;

import utils.CommonUtils2;
import java.math.BigInteger;

import control.AllowedFeatures;
import control.Control;

import app.dialog.MessageDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.locale.LocalizedStrings;


import login.LoginCredentials;
import host.AppContext;

import app.navigation.AppPlatformHolder;
import app.navigation.SessionController;

import app.ids.AttrIds;
import app.ids.StringIds;
import app.ids.ViewIds;

import app.resources.AndroidResources;

import app.startup.StartupIntents;

import utils.AesHmacCrypt;
import utils.Base64Codec;
import utils.Logger;

/**
 * Subclasses must supply onLoginButtonClick, and may override supportsAutoLogin, onResume and
 * onPause.
 */
public abstract class BaseLoginActLogic {

    public final LoginActivityHost host;
    public final Button loginButton;
    /**
     * String resource shown on the button in paper mode; in the other mode the generic
     * StringIds.loginButtonText is used instead.
     */
    public final int loginButtonTextRes;
    /**
     * Color-state-list resource for the paper-mode tint; a value of zero turns off every tint
     * change in updateLoginButton, in both modes.
     */
    public final int tintColorRes;
    public final View resetPasswordView;
    /**
     * Passed to BaseUIUtil.setInvisible together with the paper-mode flag in updateLoginUi.
     */
    public final View bottomPanel;
    /**
     * View that showTooltip anchors tooltips to.
     */
    public final View anchorView;
    public EditText userNameField;
    public EditText passwordField;

    // Mirrors the auto-login setting
    public boolean rememberUser;
    /**
     * Computed once in the constructor; isLoginModeChooserAllowedForHost recomputes the same rule
     * without storing it.
     */
    public boolean modeChooserEnabled;

    /**
     * Read once from the launching intent's extra; false when there is no activity or no intent.
     */
    public final boolean autoApprovalRelogin;
    public Bundle savedState;
    /**
     * Shared millisecond timestamp; tryAutoLogin compares it with the current time to choose
     * between the Zenith branch and the demo branch.
     */
    public static long autoLoginTime = 0;

    /**
     * Looks up every view through the host, so the host's layout must already contain these ids
     * when this runs.
     */
    public BaseLoginActLogic(final LoginActivityHost loginActivityHost, int buttonTextRes, int tintColorRes) {
        host = loginActivityHost;
        this.anchorView = host.findViewById(ViewIds.anchor);
        bottomPanel = host.findViewById(ViewIds.bottomPanel);
        userNameField = (EditText) host.findViewById(ViewIds.usernameField);
        passwordField = (EditText) host.findViewById(ViewIds.passwordField);
        loginButton = (Button) host.findViewById(ViewIds.loginButton);
        this.loginButtonTextRes = buttonTextRes;
        this.tintColorRes = tintColorRes;

        // Clicks dispatch to the subclass's onLoginButtonClick.
        loginButton.setOnClickListener(this::onLoginButtonClick);

        boolean isFullAccessLogin = host.isFullAccessLogin();
        boolean isImpact = AllowedFeatures.isImpact();
        resetPasswordView = host.findViewById(ViewIds.resetPassword);
        // Full access login never offers a reset link; on Impact the view is GONE and frees its
        // space, elsewhere it is INVISIBLE and keeps its layout slot.
        if (isFullAccessLogin) {
            resetPasswordView.setVisibility(isImpact ? View.GONE : View.INVISIBLE);
        } else {
            final String url = MiscUrlStorage.getPassResetUrl();
            if (CommonUtils2.isNotEmpty(url)) {
                resetPasswordView.setVisibility(View.VISIBLE);
                // The URL is captured now, so later changes to MiscUrlStorage do not affect this
                // listener.
                resetPasswordView.setOnClickListener(view -> openResetPasswordUrl(url, view));
            } else {
                resetPasswordView.setVisibility(isImpact ? View.GONE : View.INVISIBLE);
                CommonUtils2.logErrorMessage("Reset password url is not available at Login screen.");
            }
        }

        // the mode chooser is not offered on full access login
        modeChooserEnabled = isLoginModeChooserAllowed(isFullAccessLogin);
        final Activity activity = host.getFragmentActivity();
        autoApprovalRelogin = activity != null && (activity.getIntent() != null) &&
                activity.getIntent().getBooleanExtra("atws.app.auto.approval.relogin", false);
    }

    public abstract void onLoginButtonClick(View view);

    public boolean supportsAutoLogin() {
        return false;
    }

    /**
     * Starts an automatic login when there is no saved instance state and no startup mode.
     * Returns true if a login was started.
     */
    public static boolean tryAutoLogin(final Bundle savedInstanceState,
                                       final boolean autologin,
                                       final Intent intent) {
        // Runs only on a fresh start: autologin is requested, there is no saved instance state and
        // no startup mode is set; otherwise it returns false at once.
        if (autologin && (savedInstanceState == null && !AppStartupParamsMgr.hasStartupMode())) {
            StTokenManager tokenManager = StTokenManager.INSTANCE;

            final Bundle extras = intent != null ? intent.getExtras() : null;
            // The extra is read as a primitive boolean, so a missing key gives false and the paid
            // branches are skipped.
            final boolean isPaidAutoLogin = extras != null && CommonUtils2.equalObjects(extras.getBoolean("atws.paid.auto.login"), Boolean.TRUE);
            final String freeUserCredential = extras != null ? extras.getString("atws.paid.auto.login.credentials") : null;
            final String freeUserTokenHex = extras != null ? extras.getString("atws.paid.auto.login.token") : null;
            final Long tokenFlag = extras != null ? extras.getLong("atws.paid.auto.login.token.type.flag") : null;
            final XYZSessionTokenType tokenType = tokenFlag == null ? null : XYZSessionTokenType.byXyzMaskId(tokenFlag);

            // paid trial user logged in just now
            if (isPaidAutoLogin && CommonUtils2.isNotEmpty(freeUserCredential) && CommonUtils2.isNotEmpty(freeUserTokenHex) && tokenType != null) {
                LoginCredentials credentials = buildLoginInfo(freeUserCredential, freeUserTokenHex, tokenType, TwsPersistentSettings.instance.isPaperTrading());
                CommonUtils2.logMessageWithFlag(String.format("Auto-login after free trial registration -> RW access for %s", BaseUIUtil.sanitizeForLog(AesHmacCrypt.decryptWithMac(freeUserCredential))), true);
                AppPlatformHolder.setLoginResult(credentials);
                // paid user relogin
            } else if (isPaidAutoLogin && tokenManager.hasStoredToken()) {
                final String username = TwsPersistentSettings.instance.getUname();
                LoadedTokenDataList tokenList = new LoadedTokenDataList(BaseClient.instance().loadTokens(LoadedTokenDataList.ReadTokensMode.ReadTokensFromPersistence));
                LoginCredentials credentials = new LoginCredentials(username, "", tokenList, TwsPersistentSettings.instance.isPaperTrading());
                CommonUtils2.logMessageWithFlag(String.format("Restoring RW access for %s", BaseUIUtil.sanitizeForLog(username)), true);
                AppPlatformHolder.setLoginResult(credentials);
                // Zenith API key login
            } else if (!StartupIntents.isDemoIntent(intent) && System.currentTimeMillis() - autoLoginTime >= 200L) {
                // Returns false, meaning no login started, unless the token type is ZENITH_KEY and
                // a non-empty auth code extra exists.
                if (!CommonUtils2.equalObjects(tokenType, XYZSessionTokenType.ZENITH_KEY)) {
                    return false;
                }
                String authCode = extras.getString("atws.paid.auto.login.dh.auth_code");
                if (!CommonUtils2.isNotEmpty(authCode)) {
                    return false;
                }
                AppPlatformHolder.getSessionController().getConfigManager().startZenithAuth(authCode);
                CommonUtils2.logMessageWithFlag("BaseLoginActLogic-> Zenith REST auth started", true);
                // demo user relogin
            } else {
                CommonUtils2.logMessageWithFlag("DEMO auto login " + BaseUIUtil.sanitizeForLog(TwsPersistentSettings.instance.getUname()), true);
                AppPlatformHolder.getSessionController().getConfigManager().startDemoLogin(LoginCredentials.DEMO_CREDENTIALS);
                autoLoginTime = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * A blank name is a no-op. The settings string is rewritten only when the map actually
     * contains that user.
     */
    public static void removeUserToken(final String userName) {
        if (CommonUtils2.isEmptyText(userName)) {
            return;
        }
        Map<String, AuthToken> savedTokenMap = readUserTokens();

        if ((!CommonUtils2.isEmptyMap(savedTokenMap)) && savedTokenMap.containsKey(userName)) {
            savedTokenMap.remove(userName);
            saveUserTokens(savedTokenMap);
        }
    }

    /**
     * Both inputs pass through AesHmacCrypt.decryptWithMac. The token text is then parsed as
     * base-16, and a non-hex string throws NumberFormatException. BigInteger.toByteArray gives
     * two's-complement bytes, so "ff" becomes {0x00, 0xff} with a leading sign byte, while "7f"
     * stays one byte. The SHA-1 hex is computed from the same BigInteger. The resulting
     * credentials carry an empty password.
     */
    public static LoginCredentials buildLoginInfo(String encrUsername, String encrHex, XYZSessionTokenType tokenType, boolean isPaperTrading) {
        final String username = AesHmacCrypt.decryptWithMac(encrUsername);
        final String tokenHex = AesHmacCrypt.decryptWithMac(encrHex);
        BigInteger parser = new BigInteger(tokenHex, 16);
        LoadedTokenData token = new LoadedTokenData(username, new TokenByteData(parser.toByteArray(), TokenByteData.ENCRYPTION.PC_READY), tokenType, 0L, 16L, AuthTokenUtilities.computeSha1Hex(parser));
        LoadedTokenDataList tokenList = new LoadedTokenDataList(token);
        return new LoginCredentials(username, "", tokenList, isPaperTrading);
    }

    public static void setAutoLoginTime(long time) {
        autoLoginTime = time;
    }

    /**
     * Hands the URL to the session controller's shouldPrompt with false.
     */
    public static void openResetPasswordUrl(final String url, View view) {
        AppPlatformHolder.getSessionController().shouldPrompt(url, false);
    }

    /**
     * Logs "NetworkInfo =<info>" or "NetworkInfo  is NOT available" when CommonUtils2 returns
     * null.
     */
    public static void logNetworkInfo(Context context) {
        final NetworkInfo ni = CommonUtils2.getNetworkInfo(context);
        CommonUtils2.logMessageWithFlag(String.format("NetworkInfo %s", ni != null ? ("=" + ni.toString()) : " is NOT available"), true);
    }

    // update "remember user" flag based on current parameters:
    // - startup mode selected or not
    // - auto login enabled or disabled
    public void updateRememberUser() {
        // True only when no startup mode is set and the stored auto-login setting is enabled.
        rememberUser = !AppStartupParamsMgr.hasStartupMode() && AppPlatformHolder.getSessionController().getConfigManager().getAutoLoginSettings().isAutoLoginEnabled();
    }

    public boolean isRememberUserActive() {
        // True only when the chooser is shown and remember-user is on;
        // isModeChooserWithoutRememberUser covers the chooser with remember-user off.
        return modeChooserEnabled && getRememberUser();
    }

    public boolean isRememberUserActiveAndVisible() {
        // Same as isRememberUserActive, but it also requires BaseUIUtil.visibilityCheck to accept
        // null.
        return modeChooserEnabled && getRememberUser() && BaseUIUtil.visibilityCheck.accept(null);
    }

    public boolean isModeChooserWithoutRememberUser() {
        return modeChooserEnabled && !getRememberUser();
    }

    public void showTooltip(Tooltip tooltip) {
        host.showTooltip(tooltip, anchorView);
    }

    // Warns when the default keyboard is not a system one
    public void checkDefaultInputMethod() {
        Activity activity = host.getFragmentActivity();
        List<InputMethodInfo> methods = ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).getEnabledInputMethodList();
        String defaultMethod = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        for (InputMethodInfo method : methods) {
            if (method.getId().equals(defaultMethod)) {
                if ((method.getServiceInfo().applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    SoftKbAlertDialog.show8(activity, defaultMethod);
                }
                break;
            }
        }
    }

    /**
     * Uses dialog id 199, which matches the 199 case in createDialog that rebuilds it from its
     * args bundle.
     */
    public static class SoftKbAlertDialog extends MessageDialog {

        /**
         * Static, set in onStart and not cleared in this class, so once any instance has started,
         * show8 stops requesting the dialog.
         */
        public static boolean dialogShown;

        public final String inputMethodId;

        public SoftKbAlertDialog(Activity activity, String inputMethodId) {
            super(activity, 199);
            this.inputMethodId = inputMethodId;
        }

        /**
         * Reads the input method id under the same key that createArgs writes.
         */
        public static SoftKbAlertDialog create(Activity activity, Bundle args) {
            String inputMethodId = args.getString("TPartySoftKbAlertDialog.inputMethodId");
            SoftKbAlertDialog dialog = new SoftKbAlertDialog(activity, inputMethodId);
            dialog.setTitle(StringIds.softKbAlertTitle);
            dialog.setMessage(StringIds.softKbAlertMessage);
            dialog.setNegativeButton(AndroidResources.getString(StringIds.softKbAlertDismiss), null);
            dialog.setPositiveButton(AndroidResources.getString(StringIds.softKbAlertSettings), dialog::openInputMethodSettings);
            return dialog;
        }

        public static Bundle createArgs(String inputMethodId) {
            Bundle args = new Bundle();
            args.putString("TPartySoftKbAlertDialog.inputMethodId", inputMethodId);
            return args;
        }

        /**
         * Goes through Activity.showDialog, so the dialog is built by the activity's createDialog
         * path with id 199.
         */
        public static void show8(Activity activity, String inputMethodId) {
            if (!dialogShown) {
                activity.showDialog(199, createArgs(inputMethodId));
            }
        }

        /**
         * Starts the settings screen only when there is an owner activity and some activity
         * resolves the intent; startActivity would throw ActivityNotFoundException otherwise.
         */
        public final void openInputMethodSettings() {
            Activity activity = getOwnerActivity();
            if (activity != null) {
                Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                }
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            dialogShown = true;
        }

        @Override
        public String dialogKey() {
            // Appending the input method id gives each keyboard a distinct key.
            return super.dialogKey() + inputMethodId;
        }
    }

    /**
     * Parses the stored second-factor string: records are separated by FixUtils.RS_STRING, and
     * each record is a login and a token separated by FS_STRING. A record is skipped when either
     * part is empty, when the token fails to parse or equals AuthToken.EMPTY, or when the decoded
     * login is empty. When two records share a decoded login, the later one wins through put. A
     * blank setting returns an empty, mutable map.
     */
    public static Map<String, AuthToken> readUserTokens() {
        final Map<String, AuthToken> tokens = new HashMap<>();
        final String s = TwsPersistentSettings.instance.get2ndFactor();
        if (CommonUtils2.isEmptyText(s)) {
            return tokens;
        }
        final String[] authTokenArray = s.split(FixUtils.RS_STRING);
        for (String userTokenStr : authTokenArray) {
            String login = null, encryptedAuthToken = null;
            final String[] parts = userTokenStr.split(FixUtils.FS_STRING);
            if (parts.length > 0) {
                login = parts[0];
            }
            if (parts.length > 1) {
                encryptedAuthToken = parts[1];
            }
            // skipping since there are no valid user or token
            if (!(CommonUtils2.isNotEmpty(login) && CommonUtils2.isNotEmpty(encryptedAuthToken))) {
                CommonUtils2.logErrorMessage(String.format("LoginActLogic.readUserTokensFromConfig : failed to read from '%s'", userTokenStr));
                continue;
            }
            final AuthToken authToken;
            try {
                authToken = AuthToken.parse(encryptedAuthToken, AppContext.getHost().getDisplayNames());
            } catch (Exception e) {
                CommonUtils2.logErrorWithCause("LoginActLogic.readUserTokensFromConfig", e);
                continue;
            }

            if (CommonUtils2.equalObjects(AuthToken.EMPTY, authToken)) {
                CommonUtils2.logErrorMessage(String.format("LoginActLogic.readUserTokensFromConfig: ignoring empty token '%s(%s)'", authToken, userTokenStr));
                continue;
            }
            String decodedLogin = null;
            try {
                // Reverses saveUserTokens' key encoding: the Base64 text is decoded, turned into
                // UTF-8 bytes and passed through xorWithDefaultKey, and the resulting string
                // becomes the map key.
                final byte[] bytes = Base64Codec.decode(login).getBytes("UTF-8");
                decodedLogin = new String(AesHmacCrypt.xorWithDefaultKey(bytes));
            } catch (Exception e) {
                CommonUtils2.logErrorWithCause("LoginActLogic.readUserTokensFromConfig", e);
            }
            if (CommonUtils2.isNotEmpty(decodedLogin)) {
                tokens.put(decodedLogin, authToken);
            }
        }
        return tokens;
    }

    /**
     * Writes each entry as encoded-key, FS, token string, RS, so the output ends with a trailing
     * RS; String.split in readUserTokens drops the trailing empty element. A null or empty map
     * stores an empty string, which removes all saved tokens.
     */
    public static void saveUserTokens(Map<String, AuthToken> tokens) {
        StringBuilder toSaveBuf = new StringBuilder();
        if (!CommonUtils2.isEmptyMap(tokens)) {
            for (String key : tokens.keySet()) {
                try {
                    // Keys pass through xorWithDefaultKey and are then Base64-encoded, which is
                    // the inverse of the decoding in readUserTokens.
                    final byte[] bytes = AesHmacCrypt.xorWithDefaultKey(key.getBytes());
                    toSaveBuf.append(new String(Base64Codec.encode(bytes), "UTF-8")).append(FixUtils.FS_STRING);
                } catch (Exception e) {
                    CommonUtils2.logException(e);
                }

                AuthToken token = tokens.get(key);
                if (token != null) {
                    toSaveBuf.append(token.toTokenString());
                }
                toSaveBuf.append(FixUtils.RS_STRING);
            }
        }
        TwsPersistentSettings.instance.set2ndFactor(toSaveBuf.toString());
    }

    /**
     * Auto change entered username input to lower-case.
     */
    public static class LowerCaseInputFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Scans for the first uppercase character; only then is the whole start..end range
            // lowercased and returned. Example: inserting "AbC" yields "abc". Inserting "abc"
            // returns null, which InputFilter treats as accepting the source unchanged.
            for (int i = start; i < end; i++) {
                if (Character.isUpperCase(source.charAt(i))) {
                    char[] v = new char[end - start];
                    TextUtils.getChars(source, start, end, v, 0);
                    String s = new String(v).toLowerCase();

                    // Spans from styled input, such as composing text, are copied onto the
                    // lowercased copy so they are not lost.
                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(s);
                        TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
                        return sp;
                    } else {
                        return s;
                    }
                }
            }

            return null; // keep original
        }
    }

    public static class UsernameCharFilter extends LoginFilter.UsernameFilterGeneric {
        @Override
        public boolean isAllowed(char c) {
            boolean isDemoWithEmail = MiscUrlStorage.isDemoWithEmail();
            boolean isMaxLogin = MiscUrlStorage.isMaxUser();
            if (!isDemoWithEmail && !isMaxLogin && !LoginCredentials.isAllowedString(String.valueOf(c))) {
                return false;
            } else if (!isDemoWithEmail && !isMaxLogin) {
                return true;
            }
            return LoginCredentials.isAllowedChar(c);
        }
    }

    /**
     * Sets the login button text and tint for the current mode.
     */
    public void updateLoginButton(final Button loginButton, boolean paperTradingEnabled) {
        boolean isImpact = AllowedFeatures.isImpact();
        int textId;
        ColorStateList colorStateList = null;
        if (paperTradingEnabled) {
            textId = loginButtonTextRes;
            if (tintColorRes != 0) {
                colorStateList = ResourcesCompat.getColorStateList(loginButton.getResources(), tintColorRes, loginButton.getContext().getTheme());
            }
        } else {
            textId = StringIds.loginButtonText;
            if (tintColorRes != 0) {
                int tintAttrId = isImpact ? AttrIds.impactLoginButtonTint : AttrIds.loginButtonTint;
                colorStateList = BaseUIUtil.getColorStateListFromTheme(loginButton.getContext(), tintAttrId);
            }
        }
        loginButton.setText(textId);
        if (tintColorRes != 0) {
            ViewCompat.setBackgroundTintList(loginButton, colorStateList);
        }
    }

    /**
     * True when rememberUser is on, or when it is the first launch and the contract request queue
     * is enabled. A null session controller leaves only rememberUser deciding.
     */
    public boolean isPaperTradingEnabled() {
        final SessionController sessionController = AppPlatformHolder.getSessionController();
        return (sessionController != null && sessionController.isFirstLaunch() &&
                Control.getInstance().getContractRequestQueue().isEnabled())
                || rememberUser;
    }

    /**
     * Wraps callBack for a non-registration submit. Empty credentials return without calling
     * callBack at all. A missing username is taken from the first token's id, and if there is no
     * token, onFailure is called. The stored second-factor token for that username is then
     * attached; get returns null when none is saved.
     */
    public void validateCredentials(final PaidLoginCallback callBack) {
        submitLogin(new PaidLoginCallback(callBack) {
            @Override
            public void onLogin(final LoginCredentials results) {
                LoginCredentials loginCredentials = results;
                if (LoginCredentials.isEmpty(loginCredentials)) {
                    return;
                }

                // user name missing: take it from the first token
                if (CommonUtils2.isEmptyText(loginCredentials.getUsername())) {
                    LoadedTokenData token = loginCredentials.getTokenList() == null ? null : loginCredentials.getTokenList().firstValue();
                    if (token == null) {
                        callBack.onFailure();
                        return;
                    }
                    loginCredentials = new LoginCredentials(token.getId(), loginCredentials.getPassword(), loginCredentials.getTokenList(), loginCredentials
                            .isPaperTrading());
                }

                // append second factor authentication token
                final Map<String, AuthToken> savedTokenMap = readUserTokens();
                if (!CommonUtils2.isEmptyMap(savedTokenMap) && AlertController.isDebugEnabled()) {
                    CommonUtils2.logMessage(String.format("LoginActLogic.validateUserCredentials: has read last 2-nd Auth tokens '%s'", savedTokenMap));
                }
                loginCredentials.setAuthToken(savedTokenMap.get(loginCredentials.getUsername()));
                callBack.onLogin(loginCredentials);
            }
        }, false);
    }

    /**
     * With user tokens already on the callback, the fields are ignored: username is null, the
     * password is "" and the emptiness checks are skipped. Otherwise trimmed field values are
     * used. An empty username gets focus and a toast before an empty password is checked, so only
     * one toast appears, and onFailure ends the attempt.
     */
    public void submitLogin(final PaidLoginCallback callBack, boolean registration) {
        final boolean hasTokens = !CommonUtils2.isEmptyMap(callBack.getUserTokens());

        final String username = hasTokens ? null : userNameField.getText().toString().trim();
        final String password = hasTokens ? "" : passwordField.getText().toString().trim();
        final boolean usernameCheck = CommonUtils2.isEmptyText(username);
        final boolean passwordCheck = CommonUtils2.isEmptyText(password);
        if (!hasTokens && (usernameCheck || passwordCheck)) {
            CommonUtils2.logErrorMessage("Credentials are empty!");
            if (usernameCheck) {
                userNameField.requestFocus();
                Toast.makeText(host.getActivity(), StringIds.enterUsername, Toast.LENGTH_SHORT).show();
            } else if (passwordCheck) {
                passwordField.requestFocus();
                Toast.makeText(host.getActivity(), StringIds.enterPassword, Toast.LENGTH_SHORT).show();
            }
            callBack.onFailure();
            return;
        }

        // The keyboard is hidden only once the input has passed the checks, so a failed check
        // keeps the user typing.
        BaseUIUtil.hideKeyboardFromBinder(host.getActivity(), passwordField.getWindowToken());

        callBack.setUsername(username);
        callBack.setPassword(password);
        callBack.setRemember(getRememberUser());
        Account.getInstance().routeTokenRequest(callBack);
    }

    public boolean getAutoApprovalRelogin() {
        return autoApprovalRelogin;
    }

    /**
     * True for null or empty text, or when there is no '@'. Example: "a@b" gives false, "ab" gives
     * true.
     */
    public boolean isNotEmailAddress(CharSequence username) {
        return CommonUtils2.isEmptyText(username) || !username.toString().contains("@");
    }

    /**
     * The factory may return null; the dismiss listener is attached only to a real tooltip, and
     * null is passed back to the caller.
     */
    public Tooltip createPaperLiveTooltip(final Runnable onTooltipDismiss) {
        Tooltip patientTT = TooltipFactory.getInstance().create(host.getActivity(), TooltipType.LOGIN_PAPER_LIVE, Gravity.TOP | Gravity.END);
        if (patientTT != null) {
            patientTT.setOnDismissListener(onTooltipDismiss);
        }
        return patientTT;
    }

    public Bundle getSavedState() {
        return savedState;
    }

    public boolean isLoginModeChooserAllowedForHost() {
        return isLoginModeChooserAllowed(host.isFullAccessLogin());
    }

    /**
     * The mode chooser is never offered on full access login; otherwise a startup mode may customize it.
     */
    public boolean isLoginModeChooserAllowed(boolean isFullAccessLogin) {
        if (isFullAccessLogin) {
            return false;
        } else {
            boolean defaultOption = true;
            AppStartupParamsMgr.StartupMode startupMode = AppStartupParamsMgr.getStartupMode();
            return (startupMode == null || !startupMode.customizeLoginScreen()) ? defaultOption : startupMode.loginModeChooserEnabled();
        }
    }

    public void onResume() {}

    public void onPause() {}

    /**
     * Stores the saved state before reading rememberUser from settings; showLoginForm relies on
     * rememberUser being set here.
     */
    public void initLogic(Bundle savedInstanceState) {
        setSavedState(savedInstanceState);
        updateRememberUser();
    }

    /**
     * Refreshes the mode-dependent UI first, then may raise the third-party keyboard alert.
     */
    public void showLoginForm() {
        updateLoginUi();
        checkDefaultInputMethod();
    }

    /**
     * The paper mode is the remember-user mode (see isPaperTradingEnabled).
     */
    public void selectLoginMode(boolean paper) {
        // Through setRememberUser, the choice is also saved as the auto-login setting and the UI
        // is refreshed.
        setRememberUser(paper);
    }

    public void setSavedState(Bundle savedInstanceState) {
        savedState = savedInstanceState;
    }

    /**
     * Builds dialogs for ids 199, 68, 100 and 87; any other id returns null.
     */
    public Dialog createDialog(int id, Bundle args) {
        switch (id) {
            case 199:
                return SoftKbAlertDialog.create(host.getFragmentActivity(), args);
            case 68:
                return BaseUIUtil.createSimpleDialog(host.getActivity(), StringIds.s_dmg_without_network_info, null);
            case 100:
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        LinksUtils.openSignupPage();
                    }
                };
                // Id 100 gets a custom-button dialog whose action opens the signup page.
                return AlertDialogs.createCustomButtonDialog(host.getActivity(), r, id);
            case 87 : {
                return BaseUIUtil.createDialog(
                        host.getActivity(),
                        LocalizedStrings.substituteKeys(LocalizedStrings.translate(LocalizedStrings.expressLoginBodyActive), "${mobileTws}"),
                        null);
            }
        }
        return null;
    }

    /**
     * The bottom panel and the button are both driven by the same paper-mode result.
     */
    public void updateLoginUi() {
        final boolean paperTradingEnabled = isPaperTradingEnabled();
        BaseUIUtil.setInvisible(bottomPanel, paperTradingEnabled);
        updateLoginButton(loginButton, paperTradingEnabled);
    }

    public void openAutoHelp(final Context context) {
        UrlOpener.openUrl(context, "lorvavia://auto_help.html");
    }

    public void openPaperTradingLink() {
        boolean impact = AllowedFeatures.isImpact();
        // Picks the FAQ tag by Impact; the title is the same in both cases.
        String tag = impact ? "impact_paper_trading" : "mobile_paper_trading";
        LinksUtils.openFaqPage(tag, AndroidResources.getString(StringIds.paperTradingFaqTitle));
    }

    public boolean getRememberUser() {
        return rememberUser;
    }

    /**
     * Writes through to the auto-login setting, so a later updateRememberUser reads the same value
     * back unless a startup mode is set.
     */
    public void setRememberUser(boolean rememberUser) {
        this.rememberUser = rememberUser;
        AppPlatformHolder.getSessionController().getConfigManager().getAutoLoginSettings().setAutoLoginEnabled(rememberUser);
        updateLoginUi();
    }
}
