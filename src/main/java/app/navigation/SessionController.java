package app.navigation;

import atws.shared.app.PromptHost;
import atws.shared.app.ReadOnlyAccessController;
import atws.shared.intro.GlobalIntroManager;
import atws.shared.util.MobileTool;

import com.connection.auth2.LoadedTokenDataList;
import com.connection.connect.ConnectionParams;
import com.connection.connect.DisconnectReason;
import com.connection.connect.Edition;

import authtoken.TstController;
import login.LoginCredentials;
import ssoserver.SsoAction;
import fyi.FyiManager;

/**
 * Session and connection state seen by navigation code.
 */
public interface SessionController {
    boolean isLoggedIn();
    void clearSession();
    void disconnect();
    /** Logs out of the session, then runs the given task. */
    void logout(Runnable onLoggedOut);
    /**
     * Each login variant returns a boolean result to the caller.
     */
    boolean loginWithCredentials(String username, boolean mobileLogin, String pass, boolean rememberMe);
    boolean loginWithSso(String token, boolean mobileLogin, String pass, boolean rememberMe, SsoAction action);
    /**
     * Same as the SSO login, with an extra mobile tool context.
     */
    boolean loginWithSsoAndMobile(String token, boolean mobileLogin, String pass, boolean rememberMe, SsoAction action,
            MobileTool.ToolContext toolContext );

    /**
     * Heartbeat start and stop come as a pair.
     */
    void startHeartbeat();
    void stopHeartbeat();
    boolean hasPendingRequest();

    String getUsername();
    boolean isReconnecting();
    boolean isAuthenticated();
    void resetConnection();

    /**
     * Saves the account, password and connection id together.
     */
    void saveCredentials(String accountId, String password, long connId);
    app.session.UserSession getAuthState();
    void restoreSession(LoginCredentials login);


    FyiManager getStatusProvider();
    GlobalIntroManager getIntroState();
    TstController getConnectionState();
    ConnectionParams getActiveConnection();
    PromptHost getConfigManager();

    void notifyError(String s);
    /**
     * Opens the url in the app's web page (internal) or in the browser.
     */
    void openUrl(String url, boolean internal);

    /** The user's settings for the session: those Control holds. */
    default control.UserSettings userSettings() {
        return control.Control.getInstance().getUserSettings();
    }

    /** Takes the user from the session back to the login screen. */
    default SessionNavigator sessionNavigator() {
        return new SessionNavigator(this);
    }

    void setServerName(String s);

    String getServerUrl();



    /**
     * Decides whether a prompt is needed for the user, optionally with the Duo check.
     */
    boolean shouldPrompt(String userId, boolean checkDuo);

    /**
     * Creates connection parameters for the given edition.
     */
    ConnectionParams createConnection(Edition edition);
    void restoreWith(LoginCredentials loginCredentials, Edition edition);

    void addListener(DisconnectReason disconnectReason);

    void clearCache();

    /**
     * Runs the given task once the session is connected.
     */
    void runOnConnected(Runnable runnable);

    boolean isUserAllowed(String service);
    /**
     * What the features of the session allow.
     */
    boolean isRestrictedMode();
    boolean allowsAllocations();
    boolean isPnlAllowed();
    boolean isScannerAllowed();
    /** Whether the custom second-factor entry may be offered (no source yet: false). */
    boolean isCustomAllowed();
    /**
     * True while the session is read-only, so a screen that needs read-write must switch first.
     */
    boolean needsRoRwSwitch();


    /**
     * Flags describing the state of the session and app.
     */
    ReadOnlyAccessController getAppSettings();
    boolean isRegistered();
    boolean isReady();
    boolean isDemoMode();

    /**
     * Whether the account is a paid one (not demo or free). No message of the code says so: the
     * session answers unpaid, and what is for paid accounts only stays off.
     */
    default boolean isPaidAccount() {
        return false;
    }
    boolean isPaused();
    boolean isOffline();
    boolean isSynced();
    boolean isBusy();
    boolean canRetry();
    boolean isFirstLaunch();
    void onSessionStarted();

    /**
     * Checks the loaded token list for a valid token.
     */
    boolean hasValidToken(LoadedTokenDataList tokens);

    /** The screen that starts the app: the activity router's app starter (the launcher). */
    default AppStarter getAppStarter() {
        return new AppStarter(AppPlatformHolder.getApplicationHolder().getApplication(), AppPlatformHolder.getActivityRouter().getAppStarter());
    }

    /** Starts the app from its starter screen. */
    class AppStarter {
        private final android.content.Context m_context;
        private final Class<? extends android.app.Activity> m_starterClass;

        public AppStarter(android.content.Context context, Class<? extends android.app.Activity> starterClass) {
            m_context = context;
            m_starterClass = starterClass;
        }

        /** The intent that opens the starter screen. */
        public android.content.Intent getStartIntent() {
            return new android.content.Intent(m_context, m_starterClass);
        }
    }
}
