package atws.shared.app;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import utils.CommonUtils2;

/**
 * The parameters the app was started with (from a link, a notification or an SSO action) and the
 * startup mode they select; the login and startup screens adapt to that mode until it is reset.
 */
public class AppStartupParamsMgr {
    private static final AppStartupParamsMgr s_instance = new AppStartupParamsMgr();

    /** What the app was started for; each mode is selected by its parameter key. */
    public enum StartupMode {
        EMAIL_VERIFICATION("emailVerification"),
        PROMOTION_NOTIFICATION("promotion"),
        DH_AUTHENTICATION("dhAuthentication"),
        OTHER_SSO_ACTION("otherSSOAction");

        private final String m_paramKey;
        private Object m_ssoAction;

        StartupMode(String paramKey) {
            m_paramKey = paramKey;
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
