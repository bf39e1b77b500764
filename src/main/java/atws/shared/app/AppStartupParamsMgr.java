package atws.shared.app;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.resources.AndroidResources;
import app.text.AuthError;
import atws.app.R;
import control.DisconnectReason;
import control.ErrorReason;
import utils.CommonUtils2;

/**
 * The parameters the app was started with (from a link, a notification or an SSO action) and the
 * startup mode they select; the login and startup screens adapt to that mode until it is reset.
 */
public class AppStartupParamsMgr {
    private static final AppStartupParamsMgr s_instance = new AppStartupParamsMgr();

    /** What the app was started for; each mode is selected by its parameter key. */
    public enum StartupMode {
        EMAIL_VERIFICATION("emailVerification", DisconnectReason.EMAIL_VERIFY_STARTUP_MODE),
        PROMOTION_NOTIFICATION("promotion", DisconnectReason.PROMOTION_NOTIFICATION),
        DH_AUTHENTICATION("tk", DisconnectReason.SOFT_TOKEN_LOGOUT),
        OTHER_SSO_ACTION("otherSSOAction", DisconnectReason.FINISH_OTHER_SSO_STARTUP_MODE);

        private final String m_paramKey;
        private final DisconnectReason m_logoutState;
        private Object m_ssoAction;

        StartupMode(String paramKey, DisconnectReason logoutState) {
            m_paramKey = paramKey;
            m_logoutState = logoutState;
        }

        /** The reason to log out with when this mode ends the current session. */
        public DisconnectReason logoutState() {
            return m_logoutState;
        }

        /** Email verification and promotions are handled before any login; SSO actions need the session. */
        public boolean loginRequired() {
            return this == DH_AUTHENTICATION || this == OTHER_SSO_ACTION;
        }

        public boolean autoLoginAllowed() {
            return this != EMAIL_VERIFICATION;
        }

        /** Email verification logs in with the verified email: the login screen shows its own hints. */
        public boolean customizeLoginScreen() {
            return this == EMAIL_VERIFICATION;
        }

        public boolean restartLoginActivity() {
            return customizeLoginScreen();
        }

        public String loginHint() {
            return customizeLoginScreen() ? AndroidResources.getString(R.string.EMAIL_VERIFICATION_LOGIN_HINT) : null;
        }

        public String loginHint2() {
            return customizeLoginScreen() ? AndroidResources.getString(R.string.EMAIL_VERIFICATION_LOGIN_HINT2) : null;
        }

        public boolean showLoginLabel() {
            return !customizeLoginScreen();
        }

        public boolean showLoginDescription() {
            return !customizeLoginScreen();
        }

        public boolean loginModeChooserEnabled() {
            return !customizeLoginScreen();
        }

        /** With the email as user name, a rejected login is shown under the user name field. */
        public boolean userNameRelatedError(AuthError reason) {
            return customizeLoginScreen() && reason != null && (reason.isUnauthorized() || reason.getCode() == ErrorReason.INVALID_USER_OR_PWD.getCode());
        }

        public String loginErrorMsg(AuthError reason) {
            String msg = reason == null ? null : reason.getMessage();
            return CommonUtils2.isNotEmpty(msg) ? msg : AndroidResources.getString(R.string.EMAIL_VERIFICATION_LOGIN_ERROR);
        }

        /** The email verification web app resets the mode when its container closes. */
        public boolean resetOnCommonWebappContainerClose() {
            return this == EMAIL_VERIFICATION;
        }

        /** A second start in email verification needs a fresh session for the verified (live) user. */
        public boolean logoutOnDuplicateRun() {
            return this == EMAIL_VERIFICATION;
        }

        public boolean liveModeRequire() {
            return this == EMAIL_VERIFICATION || this == DH_AUTHENTICATION;
        }

        public boolean rwModeRequire() {
            return this == DH_AUTHENTICATION;
        }

        /** Continues a mode that needs no login: logs it and runs the mode's follow-up (if any). */
        public void proceedInMode(Activity activity, Runnable callback) {
            CommonUtils2.logMessage("AppStartupParamsMgr: proceeding in startup mode " + this + " from " + activity);
            if (callback != null) {
                callback.run();
            }
        }

        public String paramKey() {
            return m_paramKey;
        }

        public Object getSsoAction() {
            return m_ssoAction;
        }

        public void setSsoAction(Object ssoAction) {
            m_ssoAction = ssoAction;
        }
    }

    private StartupMode m_mode;
    private Map<String, Object> m_params = Collections.emptyMap();

    public static AppStartupParamsMgr getInstance() {
        return s_instance;
    }

    public static AppStartupParamsMgr instance() {
        return s_instance;
    }

    /** Takes the parameters; the first one that names a mode selects it. */
    public synchronized void setParams(Map<String, ?> params) {
        m_params = params == null ? Collections.<String, Object>emptyMap() : new HashMap<String, Object>(params);
        m_mode = null;
        for (StartupMode mode : StartupMode.values()) {
            if (m_params.containsKey(mode.paramKey())) {
                m_mode = mode;
                break;
            }
        }
        CommonUtils2.logMessage("AppStartupParamsMgr: startup mode " + m_mode);
    }

    public synchronized Object getParam(String key) {
        return m_params.get(key);
    }

    /** The authentication code the app was opened with in DH authentication mode; null without one. */
    public synchronized String getToken() {
        Object token = m_params.get(StartupMode.DH_AUTHENTICATION.paramKey());
        return token == null ? null : token.toString();
    }

    /** The parameters the app was opened with, as text. */
    public synchronized Map<String, String> appOpenParams() {
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, Object> param : m_params.entrySet()) {
            result.put(param.getKey(), param.getValue() == null ? null : param.getValue().toString());
        }
        return result;
    }

    public boolean isEmailVerification() {
        return m_mode == StartupMode.EMAIL_VERIFICATION;
    }

    public static StartupMode getStartupMode() {
        synchronized (s_instance) {
            return s_instance.m_mode;
        }
    }

    public static boolean hasStartupMode() {
        return getStartupMode() != null;
    }

    public static boolean isActive() {
        return hasStartupMode();
    }

    public static boolean isModeActive(StartupMode mode) {
        return getStartupMode() == mode;
    }

    /** A soft token (DH) authentication start logs out with the soft token kept. */
    public static boolean isSoftTokenLogout() {
        return isModeActive(StartupMode.DH_AUTHENTICATION);
    }

    /** Promotions are shown unless the app was started from the same promotion. */
    public static boolean isPromotionAllowed(String promotionName) {
        synchronized (s_instance) {
            Object startedFrom = s_instance.m_params.get(StartupMode.PROMOTION_NOTIFICATION.paramKey());
            return s_instance.m_mode != StartupMode.PROMOTION_NOTIFICATION
                    || !CommonUtils2.equalsIgnoreCaseNullable(startedFrom == null ? null : startedFrom.toString(), promotionName);
        }
    }

    public static void resetCurrentMode() {
        synchronized (s_instance) {
            s_instance.m_mode = null;
            s_instance.m_params = Collections.emptyMap();
        }
    }

    /** Resets the mode only when it is still the given one (its screen is done with it). */
    public static void resetMode(StartupMode mode, Context context) {
        synchronized (s_instance) {
            if (s_instance.m_mode == mode) {
                resetCurrentMode();
            }
        }
    }

    /** Drops the startup parameters once a login started for another reason. */
    public static void resetStartupParams(Context context, Object reason) {
        CommonUtils2.logMessage("AppStartupParamsMgr: startup parameters reset, reason " + reason);
        resetCurrentMode();
    }
}
