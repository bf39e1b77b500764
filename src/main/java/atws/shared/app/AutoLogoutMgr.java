package atws.shared.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import app.navigation.AppPlatformHolder;
import control.DisconnectReason;
import utils.CommonUtils2;

/**
 * Logs the user out when the app stayed in the background longer than the auto logout time, and
 * keeps why the last logout happened (by this manager, or by another cause such as a logout on
 * another device) so that the screens can react to it.
 */
public class AutoLogoutMgr {
    public static final long AUTO_LOGOUT_TIMEOUT_MS = 30 * 60 * 1000L;

    public enum STATE {
        NONE, AUTO_LOGOUT, OTHER_LOGOUT
    }

    private static volatile STATE s_state = STATE.NONE;
    private static volatile boolean s_tokenConfirmed;

    private boolean m_active;
    private long m_pausedAt;

    /** Starts watching once logged in. */
    public void onLogin(login.LoginResult loginResult) {
        m_active = true;
        m_pausedAt = 0;
        s_state = STATE.NONE;
        s_tokenConfirmed = true;
    }

    /** The app went to the background: the auto logout time starts. */
    public void onPause() {
        m_pausedAt = SystemClock.elapsedRealtime();
    }

    /** The app came back: logs out if it stayed away too long, else the time stops. */
    public void onResume() {
        onTick();
        m_pausedAt = 0;
    }

    public void onTick() {
        if (m_active && m_pausedAt != 0 && SystemClock.elapsedRealtime() - m_pausedAt > AUTO_LOGOUT_TIMEOUT_MS) {
            m_active = false;
            s_state = STATE.AUTO_LOGOUT;
            CommonUtils2.logMessage("AutoLogoutMgr: logging out after " + (AUTO_LOGOUT_TIMEOUT_MS / 60000) + " minutes in background");
            LogoutHelper.logout(DisconnectReason.QUIET_LOGOUT);
        }
    }

    /** A logout (auto or for another cause) is under way: the end of the connection that it brings is no lost connection. */
    public boolean isActive() {
        return isLogoutInitiated();
    }

    public static void setState(STATE state) {
        s_state = state;
    }

    public static boolean isLogoutInitiated() {
        return s_state != STATE.NONE;
    }

    public static boolean isOtherLogout() {
        return s_state == STATE.OTHER_LOGOUT;
    }

    public static void resetLogoutState() {
        s_state = STATE.NONE;
    }

    /** True once after a login, for the first reader only. */
    public static boolean consumeTokenConfirmed() {
        boolean confirmed = s_tokenConfirmed;
        s_tokenConfirmed = false;
        return confirmed;
    }

    /** Opens the login screen after a logout that happened elsewhere. */
    public static void startLogin(Activity activity) {
        resetLogoutState();
        activity.startActivity(AppPlatformHolder.getActivityRouter().createLoginIntent(activity));
    }

    /** Restarts the app from its launcher, or at its login screen that opens the return intent. */
    public static void restartApp(Context context, Intent returnIntent) {
        Intent intent = returnIntent != null ? AppPlatformHolder.getActivityRouter().createLoginIntent(context)
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            CommonUtils2.logErrorMessage("AutoLogoutMgr.restartApp: no launch intent");
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (returnIntent != null) {
            intent.putExtra("atws.activity.login.startIntent", returnIntent);
        }
        context.startActivity(intent);
    }
}
