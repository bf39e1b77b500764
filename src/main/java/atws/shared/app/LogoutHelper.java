/*
 * Maps each logout reason to how the client reconnects and which stored tokens are cleared.
 * logoutWithAuthParams reads the read-only and online flags once and picks a reason branch. Each
 * matched branch ends in applyLogout, which asks BaseClient to connect and log in, or not, and
 * clears tokens by mask for explicit logouts. After the branch, read-only and TST failures also
 * wipe their stored credentials.
 */
package atws.shared.app;

import app.navigation.AppPlatformHolder;
import app.text.AuthError;

import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.SharedPersistentStorage;

import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.TokenMask;

import control.Control;
import control.DisconnectReason;
import control.ErrorReason;

import utils.CommonUtils2;
import utils.StringUtils;

public class LogoutHelper {

    public static void logout(DisconnectReason reason) {
        // Defaults to logging in again with ErrorReason.UNKNOWN, which triggers neither credential
        // wipe at the end.
        logout(reason, true, ErrorReason.UNKNOWN);
    }

    public static void logout(DisconnectReason reason, boolean isNeedToLogin, AuthError serverErrCode) {
        logoutWithAuthParams(reason, isNeedToLogin, serverErrCode, new MobileAuthParams());
    }

    public static void logoutWithAuthParams(DisconnectReason reason, boolean isNeedToLogin, AuthError errReason,
                                        MobileAuthParams authParams) {
        logLogoutReason(reason, isNeedToLogin);

        boolean isReadOnly = getSettings().isReadOnly();
        boolean isOnline = Control.getInstance().isConnected();

        if (reason == DisconnectReason.QUIET_LOGOUT) {
            logoutQuietly(isNeedToLogin, authParams);
        } else if (reason == DisconnectReason.EXPLICIT_LOGOUT) {
            // Example: an explicit logout with isNeedToLogin false while still connected still
            // reconnects, because isOnline is true. The explicit flag makes applyLogout clear
            // tokens.
            applyLogout(isNeedToLogin || isReadOnly || isOnline, true, false, authParams, reason);
        } else if (reason == DisconnectReason.SOFT_TOKEN_LOGOUT || reason == DisconnectReason.SOFT_TOKEN_RESET || reason == DisconnectReason.SOFT_TOKEN_EXPIRED || reason == DisconnectReason.SOFT_TOKEN_REVOKED) {
            applyLogout(isNeedToLogin, false, true, authParams, reason);
        } else if (reason == DisconnectReason.PLAIN_LOGOUT) {
            applyLogout(isNeedToLogin, false, false, authParams, reason);
        } else if (reason == DisconnectReason.READ_ONLY_LOGOUT || reason == DisconnectReason.READ_ONLY_RESET) {
            boolean isReconnect = isNeedToLogin || isReadOnly;
            logoutQuietly(isReconnect, authParams);
        } else if (reason == DisconnectReason.AUTH_FAILED) {

            boolean isReconnect = isNeedToLogin || isReadOnly || isOnline;
            // Tokens are cleared unless the failure was SECURE_CONNECT_FAILED; reconnecting
            // follows the same rule as an explicit logout.
            applyLogout(isReconnect, errReason != ErrorReason.SECURE_CONNECT_FAILED, false, authParams, reason);
        } else if (reason == DisconnectReason.QUIET_RELOGIN) {
            logoutQuietly(true, authParams);
        } else if (reason == DisconnectReason.NO_RELOGIN) {
            applyLogout(false, false, false, authParams, reason);
        } else if (AppStartupParamsMgr.isSoftTokenLogout()) {
            applyLogout(isNeedToLogin, false, true, authParams, reason);
        }

        // These wipes depend only on errReason, so they run whichever reason branch was taken.
        if (errReason == ErrorReason.READ_ONLY_FAILED) {
            getAppStorage().clearReadOnlyLogin();
        }
        if (errReason == ErrorReason.TST_FAILED) {
            getAppStorage().getTstStorage().clearToken();
        }
    }

    public static BaseClient getSettings() {
        return BaseClient.getInstance();
    }

    public static void logoutQuietly(boolean isNeedToLogin, MobileAuthParams authParams) {
        // A quiet logout passes no reason and never clears tokens.
        applyLogout(isNeedToLogin, false, false, authParams, null);
    }

    public static void applyLogout(boolean isNeedToLogin, boolean isLogoutExplicitly, boolean isSetSoftToken,
                                   MobileAuthParams authParams,
                                   DisconnectReason disconnectReason) {
        // Reconnecting is requested first; token clearing follows only for explicit logouts.
        getSettings().connectAndLogin(isNeedToLogin, isSetSoftToken, disconnectReason);
        if (isLogoutExplicitly) {
            AuthError authError = authParams != null ? authParams.getError() : null;
            boolean isNotAuthError = authError == null || !authError.isUnauthorized();
            // Without auth params, or when the server error is unauthorized, the mask is maskNull;
            // otherwise the params' own token mask is cleared.
            TokenMask code = authParams != null && isNotAuthError ? authParams.getTokenMask() : TokenMask.maskNull;
            // A bad-request error overrides the mask and clears only soft tokens.
            if (authError != null && authError.isBadRequest()) {
                BaseClient.getInstance().clearAvailableTokens(TokenMask.maskSoft, true);
                String msg = "LogoutManager.doLogoutAndPauseReadOnly due competition cleared ST token";
                CommonUtils2.logMessageWithFlag(msg, true);
            } else {
                BaseClient.getInstance().clearAvailableTokens(code, true);
            }
        }
    }

    public static void logLogoutReason(DisconnectReason reason, boolean isNeedToLogin) {
        String msg = StringUtils.concat5("Logging out due to :", reason, " [toLogin=", String.valueOf(isNeedToLogin), "]");
        CommonUtils2.logMessageWithFlag(msg, true);
    }

    public static SharedPersistentStorage getAppStorage() {
        return AppPlatformHolder.getPersistentStore();
    }
}
