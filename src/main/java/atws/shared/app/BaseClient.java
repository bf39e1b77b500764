package atws.shared.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.TokenMask;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.connect.BaseConnectLogic;
import com.connection.connect.ConnectionLogic;
import com.connection.connect.ConnectionParams;
import com.connection.connect.DisconnectReason;
import com.connection.connect.Edition;

import java.util.ArrayList;
import java.util.List;

import app.navigation.AppPlatformHolder;
import app.navigation.SessionController;
import app.platform.LoginSubscription;
import app.platform.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.auth.token.KeyStoreAccessor;
import app.session.UserSession;
import app.watchlist.sync.UserStorageInitializer;
import atws.shared.intro.GlobalIntroManager;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils;
import atws.shared.web.WebRequestParams;
import atws.shared.util.MobileTool;
import atws.shared.util.ParamRunnable;
import authtoken.StTokenManager;
import authtoken.TstController;
import account.AllocationAccount;
import control.AllowedFeatures;
import control.Control;
import control.DisconnectParams;
import fyi.FyiManager;
import login.LoginCredentials;
import ssoserver.SsoAction;
import uportfolio.UPortfolioType;
import utils.CommonUtils2;
import utils.StringUtils;
import atws.shared.util.ResultCallback;

/**
 * The client of the broker's server: logs in, keeps the connection and the session's state. The
 * app's controller extends it; the one instance is reachable through getInstance().
 */
public abstract class BaseClient implements SessionController {
    /** How many notifications are kept, and how many are fetched at once. */
    public static final int FYI_MAX_COUNT = 500;
    public static final int FYI_PAGE_SIZE = 50;

    private static BaseClient s_instance;

    /** No message of the code carries these yet; they stay false until one does. */
    private static boolean s_seamlessSupported;
    private static boolean s_seamlessAllowed;
    private static long s_seamlessElapsed;

    protected final Object lock = new Object();
    private final OnConnectedQueue m_onConnected = new OnConnectedQueue();
    private final KeyStoreAccessor m_keyStoreAccessor = new KeyStoreAccessor();
    private String m_ssoAuthenticateUrl;
    private final GlobalIntroManager m_introState = new GlobalIntroManager();
    private final ReadOnlyAccessController m_readOnlyAccess = new ReadOnlyAccessController();
    private final LoginPreferences m_loginState = new LoginPreferences();
    private volatile UserSession m_authState;
    private volatile boolean m_sessionFlag;
    private volatile boolean m_loginComplete;
    private volatile boolean m_firstLogin = true;
    private Context m_context;
    private String m_serverName;
    private Intent m_pendingIntent;
    private ResultCallback<Context> m_pendingContextAction;
    private ParamRunnable<Context> m_postLoginAction;
    private final FyiManager m_fyiManager = new FyiManager(FYI_MAX_COUNT, FYI_PAGE_SIZE);
    /** The session's TST token login state; no fingerprint or PIN check hears it until one is set. */
    private TstController m_connectionState = new TstController(null);
    private String m_savedUser;
    private String m_savedSecret;
    private long m_savedValidUntil;
    private volatile boolean m_showSmsToLorvaVia;
    /** Whether the session may ask for the single sign-on: set when the session starts. */
    private volatile boolean m_ssoSupported;
    /** No message of the code carries it yet; it stays null until one does. */
    private String m_prodUser;

    protected BaseClient() {
        s_instance = this;
    }

    public static BaseClient getInstance() {
        return s_instance;
    }

    public static BaseClient instance() {
        return s_instance;
    }

    /** The app's settings, the same singleton as LoginSubscription.getSettings(). */
    public TwsPersistentSettings getSettings() {
        return TwsPersistentSettings.instance;
    }

    /**
     * The tokens of the primary (ST) token store; the mode chooses the cached or the persisted copy.
     */
    public LoadedTokenDataList loadTokens(LoadedTokenDataList.ReadTokensMode mode) {
        LoadedTokenData token = StTokenManager.INSTANCE.loadToken(mode);
        return token != null ? new LoadedTokenDataList(token) : new LoadedTokenDataList();
    }

    public void initializeWithContext(Context context) {
        m_context = context.getApplicationContext();
    }

    public Control getControl() {
        return Control.getInstance();
    }

    public ConnectionLogic getConnectLogic() {
        return BaseConnectLogic.getCurrentLogic();
    }

    // ---- the session (who is logged in, how) ----

    @Override
    public UserSession getAuthState() {
        return m_authState;
    }

    public UserSession getUserSession() {
        return m_authState;
    }

    /** Takes the session; an equal session is kept unless forced. */
    public void setCredentials(UserSession session, boolean force) {
        synchronized (lock) {
            if (force || m_authState == null || session == null || !session.toString().equals(m_authState.toString())) {
                m_authState = session;
            }
        }
    }

    /** A standard login is a full (read-write) login of a user. */
    public boolean isStandardLogin(UserSession session) {
        return session != null && session.getLoginUser() != null && !session.isReadOnly();
    }

    @Override
    public String getUsername() {
        UserSession session = m_authState;
        return session == null || session.getLoginUser() == null ? null : session.getLoginUser().getUsername();
    }

    public String getUserName() {
        return getUsername();
    }

    /** The user name as kept by the device's own storage: encrypted with the device key. */
    public String getEncryptedClientName() {
        return StringUtils.encryptWithMac(getUsername());
    }

    /** Paper trading sessions label the account title with their environment. */
    public boolean showsEnvironmentLabel() {
        UserSession session = m_authState;
        return session != null && session.getLoginUser() != null && session.getLoginUser().isPaperTrading();
    }

    public String getCurrentUserName() {
        return getUsername();
    }

    /** Whether the prompt to enroll in the key app instead of SMS authentication is to be shown. */
    public boolean shouldShowSmsToLorvaVia() {
        return m_showSmsToLorvaVia;
    }

    public boolean isReadOnly() {
        UserSession session = m_authState;
        return session != null && session.isReadOnly();
    }

    @Override
    public boolean isLoggedIn() {
        return getControl().isLoggedIn();
    }

    /** The kind of the main portfolio subscription: with or without the FX positions, as the user chose. */
    public static UPortfolioType getPortfolioType() {
        return TwsPersistentSettings.instance.isFxPortfolio() ? UPortfolioType.COMMON_FOREX : UPortfolioType.COMMON;
    }

    /** Whether the nearest-server (seamless) connection is supported. */
    public static boolean isSeamlessSupported() {
        return s_seamlessSupported;
    }

    /** Milliseconds since the seamless authentication. */
    public static long getSeamlessElapsed() {
        return s_seamlessElapsed;
    }

    /** Whether the secure nearest-server (seamless) connection is allowed. */
    public static boolean isSeamlessAllowed() {
        return s_seamlessAllowed;
    }

    /** A demo session whose account is restricted. */
    public static boolean isRestrictedDemo() {
        AllocationAccount account = Control.getInstance().getAccount();
        return AllowedFeatures.isDemo() && account != null && account.isRestricted();
    }

    /** The selected account is restricted (limited): the menus leave out what it may not use. */
    public boolean isLimitedAccount() {
        AllocationAccount account = Control.getInstance().getAccount();
        return account != null && account.isRestricted();
    }

    /** Logs the reason together with the account state that decides whether a read-only token may be kept. */
    public static void logAccountStatus(String reason) {
        CommonUtils2.logMessageWithFlag(reason + " loggedIn=" + Control.getInstance().isLoggedIn() + ", demo=" + AllowedFeatures.isDemo()
                + ", restrictedDemo=" + isRestrictedDemo(), true);
    }

    /** A read-only (seamless) session is open and the login that completes it has not happened yet. */
    public boolean needsSeamlessLogin() {
        return isReadOnly() && !isLoggedIn();
    }

    /** The preferences that the next login takes. */
    public LoginPreferences loginState() {
        return m_loginState;
    }

    public static class LoginPreferences {
        private final PaperTradingPreference m_paperTrading = new PaperTradingPreference();

        public PaperTradingPreference paperTradingPreference() {
            return m_paperTrading;
        }
    }

    /** Whether the next login opens the paper trading account; kept in the settings. */
    public static class PaperTradingPreference {
        public void setEnabled(boolean enabled) {
            TwsPersistentSettings.instance.setPaperTrading(enabled);
        }
    }

    @Override
    public boolean isAuthenticated() {
        UserSession session = m_authState;
        return session != null && session.isConnected();
    }

    @Override
    public boolean isReady() {
        return isAuthenticated() && isLoggedIn();
    }

    /** The storages of the shared settings and of the logged in user are loaded. */
    public boolean isPersistenceReady() {
        return SharedPersistentStorage.getInstance() != null && UserPersistentStorage.getInstance() != null;
    }

    @Override
    public void clearSession() {
        synchronized (lock) {
            m_authState = null;
            m_sessionFlag = false;
            m_loginComplete = false;
            m_savedUser = null;
            m_savedSecret = null;
        }
    }

    @Override
    public void restoreSession(LoginCredentials login) {
        restoreWith(login, m_authState == null ? null : m_authState.getConnection());
    }

    @Override
    public void restoreWith(LoginCredentials login, Edition edition) {
        setCredentials(new UserSession(login, false, edition, false, false), true);
    }

    /** The session flag marks a login that continues a redirected or resumed session. */
    public void setSessionFlag() {
        m_sessionFlag = true;
    }

    public void clearSessionFlag() {
        m_sessionFlag = false;
    }

    public boolean isSessionFlag() {
        return m_sessionFlag;
    }

    /** No message carries it yet; left false until one does. */
    public boolean m_customAllowed;

    @Override
    public boolean isCustomAllowed() {
        return m_customAllowed;
    }

    public void markLoginComplete() {
        m_loginComplete = true;
        m_firstLogin = false;
    }

    public boolean isFirstLogin() {
        return m_firstLogin;
    }

    @Override
    public boolean isFirstLaunch() {
        return m_firstLogin && !m_loginComplete;
    }

    // ---- the connection ----

    @Override
    public boolean hasPendingRequest() {
        return getControl().isConnecting();
    }

    @Override
    public boolean isBusy() {
        return getControl().isConnecting() || getControl().isDisconnecting();
    }

    @Override
    public boolean isReconnecting() {
        return Control.accessGetReconnecting(getControl());
    }

    @Override
    public boolean isOffline() {
        return !getControl().isConnected();
    }

    @Override
    public boolean canRetry() {
        return m_authState != null && !isBusy();
    }

    @Override
    public void resetConnection() {
        getConnectLogic().onLogoutDisconnect();
        // the connection is ready for the login (after the secure connect, where it encrypts)
        startLogin();
    }

    @Override
    public ConnectionParams createConnection(Edition edition) {
        return getConnectionParams(edition);
    }

    @Override
    public void disconnect() {
        disconnect(new DisconnectParams().setSendLogoutMsg(false));
    }

    public void disconnect(DisconnectParams params) {
        getControl().disconnect(params);
    }

    @Override
    public void logout(Runnable onLoggedOut) {
        logoutAndDisconnect(new DisconnectParams().setSendLogoutMsg(true));
        if (onLoggedOut != null) {
            onLoggedOut.run();
        }
    }

    public void logoutAndDisconnect(DisconnectParams params) {
        UserSession session = m_authState;
        if (session != null) {
            session.markDisconnected();
        }
        disconnect(params);
    }

    @Override
    public void stopHeartbeat() {
        getControl().stopPinging();
    }

    @Override
    public void startHeartbeat() {
        CommonUtils2.logMessage("BaseClient.startHeartbeat: pinging resumes with the next login reply");
    }

    /** Keeps the session alive: touches it, so its age restarts. */
    public void refreshSession() {
        UserSession session = m_authState;
        if (session != null) {
            session.touch();
        }
    }

    @Override
    public void setServerName(String serverName) {
        m_serverName = serverName;
    }

    public String getServerName() {
        return m_serverName;
    }

    @Override
    public void notifyError(String host) {
        CommonUtils2.logErrorMessage("BaseClient: connection to " + host + " failed");
    }

    /** The connection is gone: the login is no longer complete and the heartbeat stops. */
    public void onDisconnected(DisconnectReason error) {
        m_loginComplete = false;
        stopHeartbeat();
    }

    /** The session is up: the login is complete and the tasks that waited for it run. */
    public void onSessionStarted() {
        // the logged in user's storage
        new UserStorageInitializer(this, getAppContext()).requestInitialize();
        // the single sign-on is the session's web access (the login's WEB_ACCESS feature)
        m_ssoSupported = getControl().isWebAccessAvailable();
        // the SSO server that the login named (6507 SSO_BASE_URL) authenticates the SSO actions
        m_ssoAuthenticateUrl = getSsoBaseUrl();
        markLoginComplete();
        m_onConnected.runAll();
    }

    /** The tasks that wait for the connection; they run once it is up. */
    public OnConnectedQueue getOnConnectedQueue() {
        return m_onConnected;
    }

    /**
     * Tasks posted to run when the connection is up: at once while connected, else kept until
     * runAll.
     */
    public class OnConnectedQueue {
        private final List<Runnable> m_tasks = new ArrayList<>();

        public void post(Runnable task) {
            if (isConnected()) {
                task.run();
            } else {
                synchronized (m_tasks) {
                    m_tasks.add(task);
                }
            }
        }

        public void runAll() {
            List<Runnable> tasks;
            synchronized (m_tasks) {
                tasks = new ArrayList<>(m_tasks);
                m_tasks.clear();
            }
            for (Runnable task : tasks) {
                task.run();
            }
        }
    }

    @Override
    public void addListener(DisconnectReason reason) {
        CommonUtils2.logMessage("BaseClient: disconnect reason " + reason);
        // the end of the connection that an auto logout brings is no lost connection: no reason to report
        onDisconnected(BaseTwsPlatform.currentPlatform().getAutoLogoutMgr().isActive() ? null : reason);
    }

    /** Logs in again: with the last user's session when asked and there is one, else anew. */
    public void reconnectAndLogin(boolean proceedWithLastUsername) {
        if (proceedWithLastUsername && m_authState != null) {
            relogin();
        } else {
            startLogin();
        }
    }

    /** Forgets the session and what was to run after the login. */
    public void resetAppState() {
        clearSession();
        clearCache();
        clearPendingIntent();
        m_pendingContextAction = null;
        m_postLoginAction = null;
    }

    // ---- what runs after login ----

    public void setPendingIntent(Intent intent) {
        m_pendingIntent = intent;
    }

    public Intent getPendingIntent() {
        return m_pendingIntent;
    }

    public void clearPendingIntent() {
        m_pendingIntent = null;
    }

    public void setPendingContextAction(ResultCallback<Context> action) {
        m_pendingContextAction = action;
    }

    public ResultCallback<Context> getPendingContextAction() {
        return m_pendingContextAction;
    }

    /** A task to run with the first screen after the login. */
    public void setPostLoginAction(ParamRunnable<Context> action) {
        m_postLoginAction = action;
    }

    public ParamRunnable<Context> getPostLoginAction() {
        return m_postLoginAction;
    }

    /** A read-only session must authenticate fully before the stored action may run. */
    public boolean isFullAuthPending() {
        return isReadOnly();
    }

    public void startFullAuth() {
        RoRwSwitchLogic.startFullAuthProcedure(AppPlatformHolder.getCurrentActivity());
    }

    /** What runs after the full authentication: the pending intent, else the post-login action. */
    public Pair<Intent, ParamRunnable<Context>> getFullAuthAction() {
        return new Pair<>(m_pendingIntent, m_postLoginAction);
    }

    public boolean isLoginCanceled() {
        return LoginCancelTracker.isCancelled();
    }

    public KeyStoreAccessor getKeyStoreAccessor() {
        return m_keyStoreAccessor;
    }

    /** The subscription of the activity on top (the current activity), or null. */
    public BaseSubscription<?> getTopSubscription() {
        Activity current = AppPlatformHolder.getCurrentActivity();
        if (current == null) {
            return null;
        }
        return SubscriptionManager.streamActive().filter(s -> s.activity() == current).findFirst().orElse(null);
    }

    @Override
    public GlobalIntroManager getIntroState() {
        return m_introState;
    }

    @Override
    public ReadOnlyAccessController getAppSettings() {
        return m_readOnlyAccess;
    }

    @Override
    public void clearCache() {
        SharedPersistentStorage storage = SharedPersistentStorage.getInstance();
        if (storage != null) {
            storage.clearCache();
        }
    }

    // ---- links, prompts and the other parts of the session ----

    /** Opens the url in the app's web page (internal) or in the browser. */
    public void openUrl(String url, boolean internal) {
        Activity activity = AppPlatformHolder.getCurrentActivity();
        if (activity == null) {
            CommonUtils2.logErrorMessage("BaseClient.openUrl: no activity to open the link");
        } else if (internal) {
            activity.startActivity(LinksUtils.createWebAppIntent(activity, url, null, null, null));
        } else {
            BaseUIUtil.openExternalLink(activity, url);
        }
    }

    /** Opens the link; the id key (if any) titles the internal page. */
    public void openLink(String url, boolean internal, String idKey, boolean showInternalInfo) {
        Activity activity = AppPlatformHolder.getCurrentActivity();
        if (internal && activity != null && idKey != null) {
            activity.startActivity(LinksUtils.createWebAppIntent(activity, url, showInternalInfo ? idKey : null, null, null));
        } else {
            openUrl(url, internal);
        }
    }

    /** Opens the url an SSO action gave: internally in the app's web page (titled by the action's tag if asked), else in the browser. */
    public void openSsoUrl(String url, boolean internal, String title, boolean showTitle, SsoAction ssoAction) {
        Activity activity = AppPlatformHolder.getCurrentActivity();
        if (internal && activity != null) {
            Intent intent = new Intent(activity, AppPlatformHolder.getActivityRouter().getWebAppActivityClass());
            intent.putExtra("atws.activity.webapp.url.data", new WebRequestParams()
                    .setBaseUrl(url)
                    .setTitle(showTitle ? title : null)
                    .setSsoAction(ssoAction)
                    .setSkipSsoAuthentication(true));
            activity.startActivity(intent);
        } else {
            openUrl(url, internal);
        }
    }

    /** Opens the url (a reset password page) outside the app. */
    @Override
    public boolean shouldPrompt(String url, boolean internal) {
        openUrl(url, internal);
        return true;
    }

    @Override
    public PromptHost getConfigManager() {
        return getLoginSubscription();
    }

    /** The app's dialog host, which every shown screen binds: the login subscription. */
    public LoginSubscription getDialogSubscription() {
        return getLoginSubscription();
    }

    @Override
    public FyiManager getStatusProvider() {
        return m_fyiManager;
    }

    @Override
    public TstController getConnectionState() {
        return m_connectionState;
    }

    public void setConnectionState(TstController connectionState) {
        m_connectionState = connectionState;
    }

    /** Keeps the credentials to reconnect with until they expire or the session is cleared. */
    @Override
    public void saveCredentials(String user, String secret, long validUntil) {
        synchronized (lock) {
            m_savedUser = user;
            m_savedSecret = secret;
            m_savedValidUntil = validUntil;
        }
    }

    /**
     * Drops the session's tokens of the given kind (a password drops the saved credentials); with
     * clearStored the stored token of that kind goes too.
     */
    public void clearAvailableTokens(TokenMask mask, boolean clearStored) {
        if (mask == null || mask == TokenMask.maskNull) {
            return;
        }
        if (mask == TokenMask.maskPwd) {
            synchronized (lock) {
                m_savedUser = null;
                m_savedSecret = null;
            }
        }
        UserSession session = m_authState;
        LoadedTokenDataList tokens = session == null || session.getLoginUser() == null ? null : session.getLoginUser().getTokenList();
        if (tokens != null) {
            synchronized (tokens) {
                for (java.util.Iterator<XYZSessionTokenType> it = tokens.keySet().iterator(); it.hasNext(); ) {
                    if (TokenMask.fromId(it.next().id()) == mask) {
                        it.remove();
                    }
                }
            }
        }
        SharedPersistentStorage storage = clearStored ? SharedPersistentStorage.getInstance() : null;
        if (storage != null) {
            if (mask == TokenMask.maskSoft) {
                storage.getStStorage().clearToken();
            } else if (mask == TokenMask.maskPermanent) {
                storage.clearPermanentToken();
            } else if (mask == TokenMask.maskSst) {
                storage.getSstStorage().clearToken();
            } else if (mask == TokenMask.maskTst) {
                storage.getTstStorage().clearToken();
            }
        }
    }

    /**
     * After a permanent token was saved from these key bytes, the session's loaded permanent token
     * is replaced by the stored one; null bytes (nothing was saved) drop the loaded one, as
     * clearAvailableTokens does.
     */
    public void updateCredentialsFromBytes(byte[] pst) {
        UserSession session = m_authState;
        LoadedTokenDataList tokens = session == null || session.getLoginUser() == null ? null : session.getLoginUser().getTokenList();
        if (tokens == null) {
            return;
        }
        SharedPersistentStorage storage = pst != null ? SharedPersistentStorage.getInstance() : null;
        LoadedTokenData stored = storage != null ? storage.getPstStorage().getToken() : null;
        synchronized (tokens) {
            if (stored != null) {
                tokens.add(stored);
            } else {
                tokens.removePermToken();
            }
        }
    }

    public boolean hasSavedCredentials() {
        synchronized (lock) {
            return m_savedUser != null && m_savedSecret != null && System.currentTimeMillis() < m_savedValidUntil;
        }
    }

    /** Any host but the current one can be switched to. */
    @Override
    public boolean isUserAllowed(String host) {
        return host != null && !host.equalsIgnoreCase(m_serverName);
    }

    @Override
    public boolean isRegistered() {
        UserSession session = m_authState;
        return session != null && session.getLoginUser() != null;
    }

    @Override
    public boolean isDemoMode() {
        LoginSubscription login = getLoginSubscription();
        return login != null && login.isDemoMode();
    }

    /** A session that is kept while its connection is down. */
    @Override
    public boolean isPaused() {
        return m_authState != null && !getControl().isConnected();
    }

    /**
     * Logged in read-only: the server has not granted the session read-write, so what changes the
     * account asks for full access first (the read-only mode entry of the menu, RoRwSwitchLogic).
     */
    @Override
    public boolean isSynced() {
        return isLoggedIn() && getControl().getAllowedFeatures().isReadOnly();
    }

    @Override
    public boolean hasValidToken(LoadedTokenDataList tokens) {
        return tokens != null && !tokens.isEmpty() && tokens.firstValue() != null;
    }

    /** The SSO URL that the server sent in the login message; null before login. */
    public String getSsoBaseUrl() {
        return Control.getInstance().getSsoBaseUrl();
    }

    public String getSsoAuthenticateUrl() {
        return m_ssoAuthenticateUrl;
    }

    public boolean isSsoSupported() {
        return m_ssoSupported;
    }

    /** The production user name behind the session's user, sent with SSO when it differs. */
    public String getProdUser() {
        return m_prodUser;
    }

    // ---- implemented by the app's controller ----

    public abstract void onAppInit();

    public abstract void onLoggedOut();

    public abstract String getServerUrl();

    public abstract void redirect(String address);

    public abstract boolean isConnected();

    public abstract boolean isTypeTLogin();

    public abstract void switchToRw(LoginCredentials credentials);

    public abstract boolean switchToTokens(LoadedTokenDataList tokenDatas);

    public abstract void updateProgress(String hostName, String text, long time);

    public abstract LoginSubscription getLoginSubscription();

    public abstract boolean loginWithSso(String userName, boolean isPaper, String password, boolean custAppId, SsoAction ssoAction);

    public abstract boolean hasHomepage();

    public abstract boolean loginWithCredentials(String username, boolean isPaperTrading, String password, boolean customerAppId);

    public abstract boolean loginWithPassword(String username, boolean isPaperTrading);

    public abstract boolean loginWithSsoAndMobile(String username, boolean isPaperTrading, String password, boolean customerAppId, SsoAction ssoAction, MobileTool.ToolContext context);

    public abstract Context getAppContext();

    public abstract void logConnectionState();

    public abstract boolean isStandardSession();

    public abstract boolean hasAdvancedAccess();

    public abstract boolean hasMobileLogin();

    public abstract boolean isAutoLoginAllowed();

    public abstract boolean isFarmChanged(String realFarm);

    public abstract void onFarmChanged();

    public abstract void reconnect();

    public abstract void beginLogin(LoginCredentials currentUser, Edition connectionType);

    public abstract void startLogin();


    public abstract void relogin();

    public abstract boolean isSpecialLogin();

    /** The session runs in restricted mode. */
    public abstract boolean isRestrictedMode();

    public abstract void runOnConnected(Runnable runnable);


    public abstract boolean hasAccountDailyPnl();

    public abstract ConnectionParams getConnectionParams(Edition edition);

    public abstract ConnectionParams getActiveConnection();

    public abstract void connectAndLogin(boolean isExplicitLogin, boolean isSsoLogin, control.DisconnectReason copAvailable);
}
