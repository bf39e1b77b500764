/*
 * Drives the client side of the login lifecycle around the shared Control connection manager: it
 * builds connection parameters from the current session's edition and the stored farm, starts
 * logins, redirects, reconnects and relogins, and reacts to connect, disconnect and halt
 * callbacks. A fresh login runs beginLogin, then LoginTask on the background worker, then
 * ConnectTask after an SSL check, then ContinueConnectTask and continueLogin, which queues the
 * connect task on Control; onSessionStarted later resets per-session caches. The steps share the
 * current UserSession, kept by the superclass through getAuthState and setCredentials, plus
 * loginStartTime, the login subscription that shows progress, and the list of halted messages.
 */
package app.platform;

import android.app.Activity;

import java.lang.ref.WeakReference;
import android.content.Context;
import android.graphics.Bitmap;

import atws.activity.base.BaseActivity;
import atws.activity.login.BaseMainLoginActivity;
import atws.activity.portfolio.PortfolioTotalsManager;
import atws.app.TwsApp;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.activity.login.BaseLoginActLogic;
import atws.shared.app.BackgroundWorker;
import atws.shared.app.BaseClient;
import atws.shared.app.ConnectionStatusTracker;
import atws.shared.app.MiscUrlChecker;
import atws.shared.persistent.MiscUrlStorage;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.TokenStorage;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.torvitec.TorviTecManager;
import atws.shared.ui.table.BaseTableAdapter;
import atws.shared.util.LinksUtils;
import atws.shared.util.MobileTool;
import atws.shared.util.NotificationUtils;

import authtoken.StTokenManager;
import cleanup.SessionCleaner;
import app.columnids.FieldBitSet;
import app.text.StatusResult;
import app.currency.AvailableCurrenciesDataManager;
import app.currency.CashPositionsDataManager;
import app.currency.CurrencyIncrementDataManager;
import app.currency.ExchangeRateCache;
import app.zentator.PartitionDataCache;
import hsbc.login.SessionScreenController;
import app.navigation.AppPlatformHolder;
import app.navigation.DialogFactory;
import app.quotes.RolloverProcessor;
import app.remote.CqeManager;
import app.requests.ClientFlags;
import app.scanner.ScannerRepository;
import app.session.UserSession;
import app.sso2.SsoLinks;
import contracts.HaltListener;
import app.store.SettingsStore;
import app.watchlist.sync.UserStorageInitializer;

import com.connection.auth2.AlertController;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.TokenMask;
import com.connection.connect.BaseConnectLogic;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionLogic;
import com.connection.connect.ConnectionParams;
import com.connection.connect.DisconnectReason;
import com.connection.connect.Edition;

import control.AllowedFeatures;
import control.Control;
import login.AuthController;
import control.DisconnectParams;
import control.LoginTelemetryManager;
import control.MarketDataAvailability;

import login.LoginCredentials;
import login.LoginFlow;
import login.LoginMessageCodes;
import login.LoginParams;

import ssoserver.SsoAction;

import utils.AppConfig;
import utils.CommonUtils2;
import utils.FeaturesHelper;
import utils.LogDispatcher;

import melneno.RestWebAppDescriptor;
import melneno.RestWebAppType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Members that this class calls without declaring them, such as getAuthState, setCredentials,
 * getControl, lock, notifyError and the session flag calls, are inherited from BaseClient; most
 * feature queries below forward to Control's allowed features or to the persistent settings.
 */
public class ClientController extends BaseClient {

    /**
     * Built when the class is first loaded, so the constructor's listener and controller
     * registrations on Control happen at that point; getInstance returns this same object.
     */
    public static final ClientController INSTANCE = new ClientController();

    /**
     * Twenty minutes, which is 1,200,000 ms. loginWithSession compares the time since Control's
     * last ping against it: a last ping 25 minutes ago gives 1,500,000 > 1,200,000, so the
     * session's farm is reset to the active host before the login goes out.
     */
    public static final long sessionTimeoutMs = TimeUnit.MINUTES.toMillis(20);

    /**
     * Chosen once in the constructor: a SessionScreenController for an impact build, otherwise a
     * plain LoginSubscription, and the first type must extend the second for the assignment to
     * compile. It is registered as Control's auth controller and drives every login progress and
     * status screen below.
     */
    public final LoginSubscription m_statusManager;

    /**
     * Registered as Control's connection listener in the constructor and returned unchanged by
     * getAppListenerValue.
     */
    public final ConnectionStatusTracker m_appListener;

    /**
     * Static, so it lasts for the whole process: continueLogin sets it the first time a
     * LogDispatcher exists, which makes registerSimpleThread run at most once however many logins
     * follow.
     */
    public static boolean m_sslChecked;

    /**
     * Installed on Control as its rollover processor in onSessionStarted and detached again, by
     * setting null, in onLoggedOut.
     */
    public final RolloverProcessor sslCheck;

    /**
     * Read only by startUpgrade; while it is null that method logs an error and starts no upgrade.
     */
    public String m_upgradeUrl;

    /**
     * Written by continueLogin just before the connect task is queued; LoginTask drops any new
     * connect attempt that comes within 1000 ms of this value.
     */
    public long loginStartTime;

    public Bitmap m_whiteLabelLogo;

    public final BadgeTracker m_badgeTracker = new BadgeTracker();

    /** No message of the code carries it yet; it stays false until one does. */
    public boolean m_deliveryBlocked;

    /** No message of the code carries these yet; they stay false until one does. */
    public boolean m_userEligible;
    public boolean m_noDefaultTrading;
    public boolean m_impactUser;

    /** No message of the code carries these yet; they stay false until one does. */
    public boolean m_showPnlPercent;
    public boolean m_newsRestricted;
    public boolean m_manageAllowed;

    /** No message of the code carries these yet; they stay false until one does. */
    public boolean m_supportsUsernameSave;
    public boolean m_supportsCredentialSave;

    /** No message of the code carries these yet; they stay false until one does. */
    public boolean m_openPortfolio;
    public boolean m_columnSettings;

    /** The main login screen that registered last; held weakly, so a finished screen is not kept. */
    public WeakReference<BaseMainLoginActivity<?>> m_loginActivity;

    /** The server settings of the last login result. */
    public String m_serverSettings;

    /**
     * Halted messages collected for the halted alert.
     */
    public final List<String> haltedMessages = new ArrayList<String>();

    /**
     * The result of getAllowedFeatures is discarded; it is called before AllowedFeatures.isImpact
     * is read. Both Control registrations use the shared singleton, so every instance built here
     * would register itself on the same Control.
     */
    public ClientController() {
        Control.getInstance().getAllowedFeatures();
        boolean isImpact = AllowedFeatures.isImpact();


        m_appListener = new ConnectionStatusTracker(this);
        // The impact check picks the screen controller type, and the rest of the class uses it
        // only through the LoginSubscription type.
        m_statusManager = isImpact ? new SessionScreenController(this) : new LoginSubscription(this);
        getControl().setConnectionListener(m_appListener);
        getControl().setAuthController(m_statusManager);


        // A message reaches the list only while an activity is current: with no current activity
        // onHalted does nothing and the message is lost, and isEnabled reports false for the same
        // case.
        HaltListener statusListener = new HaltListener() {

            @Override
            public void onHalted(final String message) {
                final Activity currentActivity = DialogFactory.getCurrentActivity();
                if (currentActivity != null) {
                    // The list update, the alert refresh and the dialog all run on the UI thread,
                    // so the list is only changed from that thread here.
                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Duplicates are skipped, but the dialog is still shown every time:
                            // the same message halted twice leaves one entry in the list and opens
                            // the dialog twice.
                            if (!haltedMessages.contains(message)) {
                                haltedMessages.add(message);
                            }
                            //update halted alert if shown.
                            if (currentActivity instanceof BaseActivity) {
                                ((BaseActivity) currentActivity).updateHaltedAlertIfNeeded();
                            }
                            //show dialog
                            currentActivity.showDialog(36);
                        }
                    });
                }
            }

            @Override
            public boolean isEnabled() {
                return DialogFactory.getCurrentActivity() != null;
            }
        };
        getControl().setHaltListener(statusListener);

        sslCheck = new RolloverProcessor();
    }

    /**
     * Passes false for isFarmAllowed; createCurrentConnectionParams takes this path, while
     * getConnectionParams and getActiveConnection pass true.
     */
    public static ConnectionParams createConnectionParams(Edition connection) {
        return createConnectionParamsFor(connection, false);
    }

    /**
     * The edition is normalised first, and the farm always comes from the persistent account
     * settings, not from the session; the current connect logic turns the three values into the
     * parameters.
     */
    public static ConnectionParams createConnectionParamsFor(Edition connection, boolean isFarmAllowed) {
        String farm = getAccountManager().getFarm();
        return BaseConnectLogic.getCurrentLogic().getConnectionParams(Edition.normalize(connection), farm, isFarmAllowed);
    }

    public static ClientController getInstance() {
        return INSTANCE;
    }

    /**
     * The authentication of the current session.
     */
    public AuthController getConnectionModel() {
        return Control.accessGetAuthController(getControl());
    }

    /**
     * True when the session is a live one, which the live-only menu items need.
     */
    public boolean isLiveAvailable() {
        return getControl().getAllowedFeatures().isLive();
    }

    public static Control getConnectionManager() {
        return Control.getInstance();
    }

    /**
     * Run on the background worker by reloginLive after the new session has been installed, so the
     * edition read by createCurrentConnectionParams is that of the new session.
     */
    private void reloginWithParams(Control conMan) {
        ConnectionParams connectionParams = createCurrentConnectionParams();
        CommonUtils2.logDebug("reloginLive ConnectionParams: " + connectionParams);
        conMan.enqueueConnectTask(connectionParams);
    }

    /**
     * This accessor and the two below all return the same Control singleton as
     * getConnectionManager; LoginTask calls them at its separate steps.
     */
    public static Control getConnectionManagerForLogin() {
        return Control.getInstance();
    }

    public static Control getConnectionManagerForNew() {
        return Control.getInstance();
    }

    public static Control getConnectionManagerForRetry() {
        return Control.getInstance();
    }

    /** The persistent settings that keep the account's login data (farm, redirect host, ...). */
    public static TwsPersistentSettings getAccountManager() {
        return TwsPersistentSettings.instance;
    }

    public static TwsPersistentSettings getAccountManagerForLogin() {
        return getAccountManager();
    }

    public static void refreshLiveStatus(ClientController client) {
        client.refreshLiveStatusInternal();
    }

    /**
     * Returns the live list, not a copy, so a caller's changes show up in the halted alert.
     */
    public static List haltedMessagesOf(ClientController client) {
        return client.haltedMessages;
    }

    public static LoginSubscription getStatusManager(ClientController client) {
        return client.m_statusManager;
    }

    public static long getLoginStartTimeOf(ClientController client) {
        return client.loginStartTime;
    }

    /**
     * Always passes force false to setCredentials; LoginTask installs its new session through this
     * call.
     */
    public static void setSession(ClientController client, UserSession session, boolean force) {
        client.setCredentials(session, force);
    }

    /**
     * The edition comes from the current session (FREE, DEMO or otherwise PRODUCTION), and the
     * farm is not allowed, so a redirect or reconnect goes out with default farm handling.
     */
    public final ConnectionParams createCurrentConnectionParams() {
        Edition connectionType = getCurrentConnectionType();
        return createConnectionParams(connectionType);
    }

    @Override
    public void onAppInit() {
    }


    /**
     * Detaches the rollover processor and the message handler from Control first, then runs the
     * full cleanUp(true), and clears session-scope data through SessionCleaner last.
     */
    @Override
    public void onLoggedOut() {
        if (CommonUtils2.isExtLogEnabled()) {
            CommonUtils2.logMessage("Client.onLoggedOut");
        }
        Control control = Control.getInstance();
        control.setRolloverProcessor(null);
        control.setMessageHandler(null);

        control.cleanUp(true);
        SessionCleaner.clear();
    }

    /**
     * Begins login to the server with the current session.
     *
     * @param forceNew login with new params
     */
    public void loginWithSession(boolean forceNew) {
        // A session is touched only when it is neither competing, nor connected, nor being forced
        // new; a compete session, as set by markSessionAsRelogin, is never touched here.
        UserSession session = getAuthState();
        if (session != null && !session.isCompete() && !session.isConnected() && !forceNew) {
            session.touch();
        }
        StringBuilder msg = new StringBuilder("Login to ");
        msg.append(session);
        // When seamless login is needed the redirect is disabled for this session, which is logged
        // ahead of the config-level nearest-server switch; only one of the two tags is appended.
        boolean isSeamlessEnabled = needsSeamlessLogin();
        if (isSeamlessEnabled) {
            msg.append("[disabled redirect for session]");
        } else if (getAccountManager().isNearestServerDisabled()) {
            msg.append("[disabled redirect via. config]");
        }
        CommonUtils2.logMessageWithFlag(msg.toString(), true);

        // The progress screen is shown only while Control is already connected; a login from a
        // disconnected state gets its progress from the connect path instead.
        if (getControl().isConnected()) {
            m_statusManager.showLoginProgressWithText(isTypeTLogin(), isSessionFlag(), forceNew);
        }

        // With no session, only the log line above and any progress screen happen; no login
        // request is sent.
        if (session != null) {
            // A forced new login drops the auth keys first, so the server negotiates fresh ones
            // for the new connection.
            if (forceNew) { // reset auth keys for new connection
                AlertController.resetAuthKeys();
            }
            LoginCredentials credentials = session.getLoginUser();

            // Arrays.asList alone returns a fixed-size list, so the ArrayList copy is what allows
            // CODE_144 to be appended without touching the shared loginMessageIds array.
            List<Integer> codes = buildLoginAttributes(loginMessageIds);
            if (getControl().getAllowedFeatures().isMultipleExternalHolders()) {
                codes.add(LoginMessageCodes.CODE_144);
            }
            FieldBitSet loginAttrs = FieldBitSet.fromIds(codes);
            ClientFlags clientInfo = buildClientInfo();

            long lastPingTime = getControl().getLastPingTime();
            // A last ping time of zero or below never triggers a reset. Otherwise, with the ping
            // 21 minutes old, the gap is 1,260,000 ms, above the 1,200,000 ms limit, and the farm
            // is reset.
            boolean needToRebalance = lastPingTime > 0 && System.currentTimeMillis() - lastPingTime > sessionTimeoutMs;
            if (needToRebalance) {  // reset farm name to get new balanced session.
                resetFarmName(session);
            }
            // Control's login state is reset right before the request, after the farm decision, so
            // the farm passed below is the updated one.
            getControl().resetLoginState();
            // The final argument is true only for a DEMO session when MiscUrlStorage reports web
            // broker direct; the first-time-user flag is taken from the user storage for these
            // credentials.
            getControl().login(credentials, session.getTimestamp(), session.isCompete(), UserStorageInitializer.isFirstTimeUser(credentials), session.getFarm(), isSessionFlag(),
                    isSeamlessEnabled, BackgroundWorker.getWorker(), loginAttrs, forceNew, StTokenManager.INSTANCE, clientInfo,
                    session.getConnection() == Edition.DEMO && MiscUrlStorage.isWebBrokerDirect());
        }
    }

    /** The client's side of the server's authentication; a full logout clears it. */
    public final AuthService m_authService = new AuthService();

    public AuthService getAuthService() {
        return m_authService;
    }

    /** The tokens this client keeps; a full logout wipes them. */
    public final StoredTokens m_tokenStorage = new StoredTokens(this);

    public StoredTokens getTokenStorage() {
        return m_tokenStorage;
    }

    /** The session's sync with the CCP cloud, started after login and stopped on logout. */
    public final SyncManager m_syncManager = new SyncManager();

    public SyncManager getSyncManager() {
        return m_syncManager;
    }

    /**
     * The client's settings that the login sends, under the keys that the settings screens send
     * them with: FX precision (fxp), precise FX orders (pfxo), the time zone, the theme (ct, the
     * night mode setting), the language, combo positions (c) and the position value currency
     * (ipv: "b" base, "c" local). No setting of the app says the account is frozen: false.
     */
    public ClientFlags buildClientInfo() {
        // Reads every value fresh from the persistent settings and the app context on each call,
        // so a login sends the settings as they stand at that moment.
        TwsPersistentSettings settings = getAccountManager();
        return new ClientFlags(Boolean.FALSE, settings.isShowFxPrecision(), settings.isAllowFxPreciseOrders(),
                settings.getTimeZone(), Integer.toString(atws.shared.util.ThemeUtils.getNightModeSetting(getAppContext())),
                atws.shared.activity.login.LoginState.getLanguage(), settings.isComboPositionsEnabled(),
                settings.isShowPositionValueInBaseCurrency() ? "b" : "c");
    }

    /**
     * Asks the user for the fingerprint (or the PIN) on the callback's screen. Once given, the paid
     * login goes on with the user's stored tokens; when it fails, it goes on tokenless, and the
     * callback falls back to what it can.
     */
    public void requestFingerprint(final authtoken.PaidLoginCallback callback) {
        // The request's time in milliseconds serves as its identifier, and callUid returns it; the
        // handlers below answer the callback whatever callUid they receive.
        final long uid = System.currentTimeMillis();
        fingerprint.AuthCallback authCallback = new fingerprint.AuthCallback() {
            @Override
            public void authFailed(String errorMsg, long callUid, boolean canContinueLogin) {
                CommonUtils2.logErrorMessage("requestFingerprint failed: " + errorMsg);
                // Any failure hands null to onPaidLogin, whatever canContinueLogin says, so the
                // callback decides how to go on without tokens.
                callback.onPaidLogin(null);
            }

            @Override
            public void authSucceedWithPin(long callUid) {
                // A PIN and a fingerprint success build the same LoginParams from the callback's
                // username and stored tokens.
                callback.onPaidLogin(new LoginParams(callback.getUsername(), callback.getUserTokens()));
            }

            @Override
            public void authSucceedWithFingerprint(long callUid) {
                callback.onPaidLogin(new LoginParams(callback.getUsername(), callback.getUserTokens()));
            }

            @Override
            public long callUid() {
                return uid;
            }
        };
        // The dialog is hosted by the callback's activity through its support fragment manager, so
        // that activity must still be alive when this runs.
        new authtoken.AuthDialogManager(callback.getActivity().getSupportFragmentManager(), authCallback).showFingerprintAuth();
    }

    @Override
    public String getServerUrl() {
        // Gives the username of a standard session and null for any other session or for no
        // session; isFarmFeatureEnabled compares this value with the stored token's username.
        UserSession session = getAuthState();
        return isStandardLogin(session) ? session.getLoginUser().getUsername() : null;
    }

    /**
     * Redirects to given host name.
     */
    @Override
    public void redirect(String address) {
        // A Throwable from parsing is swallowed and treated like an unparsable address: param
        // stays null and the reconnect branch runs.
        StatusResult param = null;
        try {
            param = BaseConnectLogic.parseHostPort(address);
        } catch (Throwable t) {
            // noop
        }
        if (param == null) { // invalid address, can't redirect
            // An address that cannot be parsed falls back to a reconnect with the current
            // session's parameters, which also clears any stored redirect host; the error is
            // logged afterwards.
            reconnect();
            CommonUtils2.logErrorMessage(String.format("Client.redirect failed->invalid \"host:port\" format \"%s\"", address));
        } else {
            redirectTo(address);
        }
    }

    /**
     * Redirect is disabled exactly when the client needs a seamless login; LoginTask reads it
     * through this call.
     */
    public static boolean isRedirectDisabled(ClientController client) {
        return client.needsSeamlessLogin();
    }

    @Override
    public boolean isConnected() {
        UserSession session = getAuthState();
        return session != null && session.isConnected();
    }

    /**
     * Runs on the background worker through ContinueConnectTask. The order matters: the start time
     * is stamped, the session is marked disconnected and the auth keys are dropped before Control
     * prepares the login and the connect task is queued.
     */
    public final void continueLogin(UserSession session, LoginCredentials user, Edition connectionType, boolean custAppId) {
        loginStartTime = System.currentTimeMillis();
        Control control = Control.getInstance();
        session.markDisconnected();
        AlertController.resetAuthKeys(); // reset auth keys
        if (LogDispatcher.getInstance() != null) {
            LogDispatcher.getInstance().flush();
            // The static flag keeps registerSimpleThread to a single call per process, while the
            // flush happens on every login.
            if (!m_sslChecked) {
                LogDispatcher.getInstance().registerSimpleThread();
                m_sslChecked = true;
            }
        }
        control.prepareLogin();
        // don't disconnect if not connected.
        if (control.isConnected()) {
            logoutAndDisconnect(new DisconnectParams().setSendLogoutMsg(false));
            setCredentials(new UserSession(user, false, connectionType, control.isLoggedIn(), custAppId), false);
        }
        // Restores the dialog host's subscriptions, but only for a standard session.
        refreshLiveSubscriptions();
        ConnectionParams connectionParams = createCurrentConnectionParams();
        CommonUtils2.logDebug("continueLogin() createConnectionParams() = " + connectionParams);
        // The target host is handed to notifyError before the connect task is queued, and table
        // sort states are cleared after.
        notifyError(connectionParams.getHost());
        control.enqueueConnectTask(connectionParams);
        BaseTableAdapter.clearSortStates();
    }

    @Override
    public boolean isTypeTLogin() {
        return isTypeTLogin(getAuthState());
    }

    /** A TypeT login runs on the FREE edition. */
    public static boolean isTypeTLogin(UserSession session) {
        return session != null && session.getConnection() == Edition.FREE;
    }

    /** A special login runs on the DEMO edition. */
    public static boolean isSpecialLogin(UserSession session) {
        return session != null && session.getConnection() == Edition.DEMO;
    }

    /**
     * FREE is checked before DEMO, and no session or any other edition gives PRODUCTION.
     */
    public final Edition getCurrentConnectionType() {
        Edition edition = Edition.PRODUCTION;
        if (isTypeTLogin()) {
            edition = Edition.FREE;
        } else if (isSpecialLogin()) {
            edition = Edition.DEMO;
        }
        return edition;
    }

    /**
     * Switches the current session to RW mode.
     */
    @Override
    public void switchToRw(LoginCredentials credentials) {
        // Only acts while a session exists and Control is connected; otherwise it just logs an
        // error.
        UserSession session = getAuthState();
        if (session != null && getControl().isConnected()) {
            // The replacement session keeps the old timestamp, connected state and read-only flag
            // but always uses PRODUCTION; it is forced in, then loginWithSession(true) resets the
            // auth keys and sends a new login.
            UserSession rwSession = new UserSession(credentials, session.getTimestamp(), false, Edition.PRODUCTION, session.isConnected(), session.isReadOnly());
            setCredentials(rwSession, true);
            loginWithSession(true);
        } else {
            CommonUtils2.logErrorMessage("Unable to switch to RW!");
        }
    }

    @Override
    public boolean switchToTokens(LoadedTokenDataList tokenDatas) {
        // Only a PRODUCTION session can switch to tokens; any other edition or no session logs the
        // session and returns false. This call does not start a login itself.
        UserSession session = getAuthState();
        if (session != null && session.getConnection() == Edition.PRODUCTION) {
            UserSession swtok = session.switchToTokens(tokenDatas);
            setCredentials(swtok, true);
            AlertController.resetAuthKeys();
            return true;
        } else {
            CommonUtils2.logErrorMessage("Unable to switch to tokens!" + session);
            return false;
        }
    }

    @Override
    public void updateProgress(final String hostName, final String text, final long time) {
        getLoginSubscription().updateProgress(hostName, text, time);
    }

    public boolean hasSession() {
        return getAuthState() != null;
    }

    public boolean isDeliveryBlocked() {
        return m_deliveryBlocked;
    }

    public boolean isUserEligible() {
        return m_userEligible;
    }

    public boolean isNoDefaultTrading() {
        return m_noDefaultTrading;
    }

    public boolean isImpactUser() {
        return m_impactUser;
    }

    public boolean showPnlPercent() {
        return m_showPnlPercent;
    }

    public boolean isNewsRestricted() {
        return m_newsRestricted;
    }

    public boolean isManageAllowed() {
        return m_manageAllowed;
    }

    public boolean supportsUsernameSave() {
        return m_supportsUsernameSave;
    }

    public boolean supportsCredentialSave() {
        return m_supportsCredentialSave;
    }

    public boolean shouldOpenPortfolio() {
        return m_openPortfolio;
    }

    public boolean hasColumnSettings() {
        return m_columnSettings;
    }

    /**
     * Each call replaces the previous reference; only the last registered screen is returned.
     */
    public void registerLoginActivity(BaseMainLoginActivity<?> activity) {
        m_loginActivity = new WeakReference<BaseMainLoginActivity<?>>(activity);
    }

    public BaseMainLoginActivity<?> getLoginActivity() {
        // Returns null when no screen has registered or when the registered one has been
        // garbage-collected.
        return m_loginActivity != null ? m_loginActivity.get() : null;
    }

    /** The session logged in with a session token instead of a password. */
    public boolean isSessionTokenLogin() {
        UserSession session = getAuthState();
        return session != null && CommonUtils2.isNotEmpty(session.getLoginUser().getSessionToken());
    }

    public void setServerSettings(String serverSettings) {
        m_serverSettings = serverSettings;
    }

    public void updateTitle() {
        StringBuilder buf = new StringBuilder();
        Control ctrl = getControl();
        String host = ctrl.getServerAddress();
        buf.append(host);
        String farm = Control.accessGetFarmName(ctrl);
        boolean farmDefined = CommonUtils2.isNotEmpty(farm);
        if (farmDefined) {
            buf.append("@");
            buf.append(farm);
        }
        String activeURL = ctrl.getActiveUrl();
        if (CommonUtils2.isNotEmpty(activeURL) && !CommonUtils2.equalStrings(activeURL, farm)) {
            buf.append(" / ");
            buf.append(activeURL);
        }
        TwsPersistentSettings.instance.setLastFarm(buf.toString());
        notifyError(host);
        // Saves the composed title as the last farm and the server build in the persistent
        // settings, and passes the host to notifyError between the two writes.
        TwsPersistentSettings.instance.setServerBuildAndRev(ctrl.getServerBuild());
    }

    /**
     * TypeT logins get delayed data, special (DEMO) logins frozen data, and every other session,
     * or no session, real-time data.
     */
    public MarketDataAvailability getLoginMode() {
        return isTypeTLogin() ? MarketDataAvailability.DELAYED
                : isSpecialLogin() ? MarketDataAvailability.FROZEN : MarketDataAvailability.REALTIME;
    }

    @Override
    public LoginSubscription getLoginSubscription() {
        return m_statusManager;
    }

    /** Sets whether the next login opens the paper trading account, then logs out to that login. */
    public void switchToPaperTrading(boolean paperTrading, boolean isNeedToLogin, app.text.AuthError serverErrCode) {
        // The preference is stored before the logout so that the login the logout leads to reads
        // the new paper trading choice.
        loginState().paperTradingPreference().setEnabled(paperTrading);
        atws.shared.app.LogoutHelper.logout(control.DisconnectReason.LOGIN, isNeedToLogin, serverErrCode);
    }

    @Override
    public boolean loginWithSso(final String userName, final boolean isPaper, final String password,
                                final boolean custAppId, final SsoAction ssoAction) {
        return loginWithSsoAndMobile(userName, isPaper, password, custAppId, ssoAction, null);
    }

    @Override
    public boolean hasHomepage() {
        return RestWebAppDescriptor.getDescriptor(RestWebAppType.HOMEPAGE) != null;
    }

    @Override
    public boolean loginWithCredentials(final String username, final boolean isPaperTrading, final String password,
                                        final boolean customerAppId) {
        return loginWithSso(username, isPaperTrading, password, customerAppId, null);
    }

    public boolean loginAsCustomerApp(final String username, final boolean isPaperTrading, final String password) {
        return loginWithCredentials(username, isPaperTrading, password, true);
    }

    @Override
    public boolean loginWithPassword(final String username, final boolean isPaperTrading) {
        return loginAsCustomerApp(username, isPaperTrading, null);
    }

    /**
     * All the login variants above end here. loginWithPassword passes a null password with the
     * customer-app flag set, loginWithCredentials passes no SSO action, loginWithSso passes no
     * tool context, and the result is false when no login subscription exists.
     */
    @Override
    public boolean loginWithSsoAndMobile(final String username, final boolean isPaperTrading, final String password,
                                         final boolean customerAppId, final SsoAction ssoAction, final MobileTool.ToolContext context) {
        return getLoginSubscription() != null ? getLoginSubscription().performLogin(username, isPaperTrading, password, customerAppId, ssoAction, context) : false;
    }

    @Override
    public Context getAppContext() {
        return TwsApp.getInstance().getApplicationContext();
    }

    @Override
    public void logConnectionState() {
        // Both parts are optional; the connect logic dumps its state in every case, and a message
        // is logged only if at least one part was added.
        ConnectionParams connectionParams = getActiveConnection();
        StringBuilder b = new StringBuilder(100);
        if (connectionParams != null) {
            b.append("Connected to: ").append(connectionParams).append(";\r\n");
        }
        UserSession session = getAuthState();
        if (session != null) {
            b.append("Logged to: ").append(session).append(";\r\n");
        }
        BaseConnectLogic.getCurrentLogic().dumpState();
        if (b.length() != 0) {
            CommonUtils2.logMessageWithFlag(b.toString(), true);
        }
    }


    @Override
    public boolean isStandardSession() {
        return isStandardLogin(getAuthState());
    }

    @Override
    public boolean hasAdvancedAccess() {
        return isStandardSession() && getControl().getAllowedFeatures().isMobileTradingAssistant();
    }

    @Override
    public boolean hasMobileLogin() {
        UserSession session = getAuthState();
        return session != null && session.getLoginUser().isMobile();
    }

    @Override
    public boolean isAutoLoginAllowed() {
        // Auto login needs a special or standard session and the contract P&L feature together.
        return (isSpecialLogin() || isStandardSession()) && getControl().getAllowedFeatures().isContractPnl();
    }

    @Override
    public boolean isRestrictedMode() {
        return AllowedFeatures.isRestrictedMode();
    }

    @Override
    public boolean allowsAllocations() {
        return getControl().getAllowedFeatures().supportsAllocations();
    }

    @Override
    public boolean isPnlAllowed() {
        return getControl().getAllowedFeatures().allowsPnlDetails();
    }

    /** The cloud scanners of the account. */
    @Override
    public boolean isScannerAllowed() {
        return getControl().getAllowedFeatures().isCcpScannersAllowed();
    }

    /** The cloud watchlists of the account. */
    public boolean watchlistLibraryAllowed() {
        return getControl().getAllowedFeatures().isCcpWatchlistsAllowed();
    }

    @Override
    public boolean needsRoRwSwitch() {
        return getControl().getAllowedFeatures().isReadOnly();
    }

    /**
     * Copies the host of the active connection, built with the farm allowed, into the session's
     * farm; a null session is ignored. loginWithSession calls it after a long ping gap and
     * onFarmChanged after the server reports a new farm.
     */
    public final void resetFarmName(UserSession session) {
        if (session != null) {
            String farm = getActiveConnection().getHost();
            CommonUtils2.logMessageWithFlag("Farm name reset from " + session.getFarm() + " to " + farm, true);
            session.setFarm(farm);
        }
    }

    @Override
    public boolean isFarmChanged(String realFarm) {
        // realFarm is dereferenced, so it must not be null; with no session the farm counts as
        // unchanged.
        UserSession session = getAuthState();
        return session != null && !realFarm.equals(session.getFarm());
    }

    @Override
    public void onFarmChanged() {
        UserSession session = getAuthState();
        resetFarmName(session);
    }

    @Override
    public void reconnect() {
        // Without a session there is nothing to reconnect to, so no state changes at all.
        UserSession credentials = getAuthState();
        if (credentials == null) {
            return;
        }
        // The stored redirect host is cleared and the connect logic told of the logout before the
        // parameters are built, so the reconnect targets the default host again.
        getAccountManager().setRedirectHost(this, null);
        getConnectLogic().onLogoutDisconnect();

        ConnectionParams connectionParams = createCurrentConnectionParams();

        notifyError(connectionParams.getHost());

        // The session flag is cleared, the reverse of redirectTo, before the progress screen reads
        // it.
        clearSessionFlag();

        m_statusManager.showLoginProgress(isTypeTLogin(), isSessionFlag());
        getControl().enqueueConnectTask(connectionParams);
    }

    /**
     * Holds the inherited lock while it cleans up Control without the full logout cleanup and
     * queues a fresh connect, so two such resets do not interleave. onDisconnected calls it when a
     * reconnect is needed.
     */
    public final void disconnectAndReset() {
        synchronized (lock) {
            getControl().cleanUp(false);
            m_statusManager.setLoginProgressVisible(true);

            ConnectionParams connectionParams = createCurrentConnectionParams();
            getControl().enqueueConnectTask(connectionParams);
        }
    }

    public final void redirectTo(final String address) {
        CommonUtils2.logMessageWithFlag("Client.redirect to " + address, true);
        // The redirect is reported to login telemetry before any state changes.
        LoginTelemetryManager.getInstance().sendRedirectFail();

        setSessionFlag();

        getAccountManager().setRedirectHost(this, address);

        // The disconnect sends no logout message and no telemetry and keeps the competition flag,
        // then the connection object is destroyed, so the old link is fully gone before the new
        // one is built.
        getControl().disconnect(new DisconnectParams().setSendLogoutMsg(false).setReportTelemetry(false).setCleanCompetitionFlag(false).setRedirect(true));

        getControl().getConnection().destroy(Connection.DestroyCallback.EMPTY_TOKEN);

        m_statusManager.showLoginProgress(isTypeTLogin(), isSessionFlag());

        Runnable continueRedirectRunnable = new Runnable() {

            // Guards the body so the continuation runs at most once even if the SSL checker calls
            // the runnable again; a second call only logs an error.
            private boolean called = false;

            @Override
            public void run() {
                if (called) {
                    CommonUtils2.logErrorMessage("continueRedirect callback was already called - skipping");
                    return;
                }
                called = true;
                CommonUtils2.logMessage("continueRedirect after ssl check");

                // SSL use for the new address decides Control's debug mode before the connect
                // logic learns of the redirect and the connect task is queued.
                Control.getInstance().setDebugMode(TwsPersistentSettings.instance.shouldUseSsl(address));

                getLoginHandler().onRedirection(address);

                ConnectionParams connectionParams = currentConnectionParamsOf(ClientController.this);
                CommonUtils2.logDebug("redirect ConnectionParams: " + connectionParams);
                notifyError(connectionParams.getHost());

                getConnectionManager().enqueueConnectTask(connectionParams);
            }
        };

        CommonUtils2.logDebug("Checking conman ssl on " + address + " before continue redirect login.");
        // The redirect login goes on only inside the runnable, once the SSL check on the address
        // calls it.
        MiscUrlChecker.checkConmanSslWithHelper(address, true, continueRedirectRunnable);
    }

    public static ConnectionLogic getLoginHandler() {
        return BaseConnectLogic.getCurrentLogic();
    }

    private final LoginProcessor m_processor = new LoginProcessor();

    public LoginProcessor getProcessor() {
        return m_processor;
    }

    /** The client's login processing; its login handler is the current connect logic. */
    public static class LoginProcessor {
        public ConnectionLogic getLoginHandler() {
            return ClientController.getLoginHandler();
        }
    }

    @Override
    public void beginLogin(final LoginCredentials currentUser, final Edition connectionType) {
        // SSL use is decided from the host and port of parameters built with the farm allowed, and
        // set on Control before the login work is queued to the background worker.
        BaseLoginActLogic.logNetworkInfo(getAppContext());
        ConnectionParams params = getConnectionParams(connectionType);
        final boolean isSslEnabled = TwsPersistentSettings.instance.shouldUseSsl(params.getHostPort());
        Control.getInstance().setDebugMode(isSslEnabled);

        LoginTask loginTask = new LoginTask(this, currentUser, connectionType);
        BackgroundWorker.getInstance().enqueue(loginTask);
    }

    /** Logs in the user of the paid login with its tokens, on the given edition. */
    public void connect(LoginParams login, Edition edition) {
        // Builds credentials with a null password and the paid login's tokens, then follows the
        // normal beginLogin path.
        beginLogin(new LoginCredentials(login.getUsername(), null, login.getTokens(), false), edition);
    }

    @Override
    public void startLogin() {
        loginWithSession(false);
    }

    @Override
    public void onDisconnected(DisconnectReason error) {
        // Features and app config are reset and accounts cleared on every disconnect, before the
        // session is checked.
        CommonUtils2.logMessageWithFlag("Client.onDisconnected() error=" + error, true);
        super.onDisconnected(error);
        FeaturesHelper.reset(); // clear features
        AppConfig.getInstance().reset();
        TorviTecManager.getInstance().clearAccounts();
        UserSession session = getAuthState();
        // Nothing more happens without both a reason and a session. A reconnect reason restarts
        // the login when automatic restart is on or the session was connected; otherwise, and for
        // any other reason, the status manager is told.
        if (error != null && session != null) { // user session may be destroyed.
            if (CommonUtils2.isExtLogEnabled()) {
                CommonUtils2.logMessage("Client.onDisconnected from " + error.getAddress() + ": " + error);
            }
            if (error.isReconnect()) {
                // Read after AppConfig.reset above, so it reflects the config as it stands after
                // that reset.
                boolean isAutomaticRestart = AppConfig.getInstance().isAutomaticRestart();
                boolean needRestartLogin = isAutomaticRestart || session.isConnected();
                if (needRestartLogin) {
                    disconnectAndReset();
                } else {
                    m_statusManager.onConnectionStatus(error);
                }
            } else {
                if (CommonUtils2.isDebugEnabled()) {
                    CommonUtils2.logDebug("Disconnected with NO_RECONNECT, noop.");
                }
                m_statusManager.onConnectionStatus(error);
            }
        }
    }

    public boolean isLoginPossible() {
        SharedPersistentStorage app = SharedPersistentStorage.getInstance();
        // Login is possible when the shared storage exists and is active, in an impact build, or
        // when read-only login is enabled in the settings.
        return (app != null && app.isActive()) || AllowedFeatures.isImpact()
                || TwsPersistentSettings.instance.isEnableReadOnlyLogin();
    }

    /**
     * Marks current user session for competing login and starts login.
     */
    public void markSessionAsRelogin() {
        // Setting compete before startLogin makes loginWithSession skip its touch step, since that
        // step only touches non-competing sessions; without a session nothing happens.
        UserSession session = getAuthState();
        if (session != null) {
            session.setCompete(true);
            startLogin();
        }
    }

    public void resetSession() {
        clearSessionFlag();
    }

    @Override
    public void relogin() {
        // A stored password allows a silent live relogin; without one the user is sent through
        // full authentication, and with no session at all the login startup screen opens as an
        // explicit login.
        UserSession session = getAuthState();
        if (session != null) {
            LoginCredentials user = session.getLoginUser();
            if (user != null && CommonUtils2.isNotEmpty(user.getPassword())) {
                CommonUtils2.logMessageWithFlag("Client.reloginLive with PWD", true);
                reloginLive(user);
            } else {
                CommonUtils2.logMessageWithFlag("Client.reloginLive without PWD, ask for PWD", true);
                RoRwSwitchLogic.startFullAuthProcedure(DialogFactory.getCurrentActivity());
            }
        } else {
            m_statusManager.onLoginStartup(true, null);
        }
    }

    public boolean isSessionLogin() {
        UserSession session = getAuthState();
        return isStandardLogin(session) || isSpecialLogin(session);
    }

    /** The login has a first screen to open: the portfolio, or on a session login the last page. */
    public boolean hasDestination() {
        return shouldOpenPortfolio() || isSessionLogin();
    }

    @Override
    public boolean isSpecialLogin() {
        return isSpecialLogin(getAuthState());
    }

    public boolean isFarmFeatureEnabled() {
        SharedPersistentStorage app = SharedPersistentStorage.getInstance();
        String serverUrl = getServerUrl();
        TokenStorage contract = app != null ? app.getStStorage() : null;
        // True only when the shared storage exists and is active, its token storage exists and is
        // usable, and the token's username equals the standard session's username from
        // getServerUrl.
        return (app != null && app.isActive()) && contract != null && contract.isUsable() &&
                CommonUtils2.equalStrings(serverUrl, contract.getUserName());
    }

    /**
     * Expects a current session, since the old session's edition and farm are copied into the new
     * one; relogin only calls it when a session exists.
     */
    public void reloginLive(final LoginCredentials credentials) {
        final Control control = getControl();

        boolean wasPaper = credentials.isPaperTrading();
        // Rebuilt from the username and password only, so tokens are dropped; if the paper trading
        // flag of the rebuilt credentials differs from the original, the preference follows the
        // rebuilt value.
        final LoginCredentials updatedCredentials = new LoginCredentials(credentials.getUsername(), credentials.getPassword(), null, false);
        boolean isPaper = updatedCredentials.isPaperTrading();
        // verify paper trading state
        if (wasPaper != isPaper) {
            loginState().paperTradingPreference().setEnabled(updatedCredentials.isPaperTrading());
            CommonUtils2.logMessageWithFlag("Client.reloginLive: force-switchto LIVE mode", true);
        }
        // Unlike a redirect, this disconnect sends a logout message; the connection is then
        // destroyed and password tokens cleared before the new session is installed.
        control.disconnect(new DisconnectParams().setSendLogoutMsg(true).setReportTelemetry(false));

        control.getConnection().destroy(Connection.DestroyCallback.EMPTY_TOKEN);

        // remove password
        clearAvailableTokens(TokenMask.maskPwd, true);
        AlertController.resetAuthKeys();
        // save existing session
        UserSession oldSess = getAuthState();
        // create new session w/o token
        UserSession newSess = new UserSession(updatedCredentials, false, oldSess.getConnection(), false, false);
        // The farm of the old session is carried over, so the relogin goes back to the same farm.
        newSess.setFarm(oldSess.getFarm());
        setCredentials(newSess, false);

        // The connect is queued on the background worker, after the new session is in place, so
        // reloginWithParams builds parameters from that session.
        BackgroundWorker.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                reloginWithParams(control);
            }
        });
    }

    /**
     * Holds the user, edition and client of one login request; run on the background worker by
     * beginLogin, and handed on to ConnectTask when a connect is needed.
     */
    private static class LoginTask implements Runnable {

        private final LoginCredentials m_currentUser;

        private final Edition m_connectionType;

        private final ClientController m_client;

        public LoginTask(ClientController client, LoginCredentials currentUser, Edition connectionType) {
            m_client = client;
            m_currentUser = currentUser;
            m_connectionType = connectionType;
        }

        /**
         * Async. part of login procedure.
         */
        @Override
        public void run() {
            // A first login clears the settings store, the scanner repository and the portfolio
            // totals; a relogin keeps them.
            if (!m_currentUser.isRelogin()) {
                SettingsStore.clearInstance();
                ScannerRepository.resetInstance();
                PortfolioTotalsManager.INSTANCE.cleanup(true);
            }
            UserSession session = m_client.getAuthState();
            boolean isSeamlessEnabled = isRedirectDisabled(m_client);
            // Only a relogin of a connected TypeT session keeps the old session's timestamp; every
            // other case starts a new session, and both carry the redirect-disabled flag read
            // above.
            if (session != null && m_client.isTypeTLogin() && m_currentUser.isRelogin() && session.isConnected()) {
                session = new UserSession(m_currentUser, session.getTimestamp(), false, m_connectionType, getConnectionManagerForLogin().isLoggedIn(), isSeamlessEnabled);
            } else {
                session = new UserSession(m_currentUser, false, m_connectionType, getConnectionManagerForNew().isLoggedIn(), isSeamlessEnabled);
            }
            setSession(m_client, session, false);
            if (CommonUtils2.isExtLogEnabled()) {
                StringBuilder msg = new StringBuilder("Client.login ");
                msg.append(session);
                if (isSeamlessEnabled) {
                    msg.append("[disabled redirect for session]");
                } else if (getAccountManagerForLogin().isNearestServerDisabled()) {
                    msg.append("[disabled redirect via. config]");
                }
                CommonUtils2.logMessage(msg.toString());
            }

            getConnectionManagerForRetry().resetPendingFlags(); // reset all pending flags

            // An already connected session only finishes the login; the SSL check and the connect
            // are skipped.
            if (session.isConnected()) {
                getStatusManager(m_client).finishLogin();
            } else {
                // A task whose previous login started under 1000 ms ago is dropped: with
                // loginStartTime set at 1000 and now at 1800, the gap of 800 is below the limit
                // and the task returns without connecting. loginStartTime is set in
                // continueLogin, so only attempts that reached the connect step count.
                if (System.currentTimeMillis() - getLoginStartTimeOf(m_client) < 1000) {
                    CommonUtils2.logWarning("Ignoring connection attempt since previous attempt was less than second ago.");
                    return;
                }
                getStatusManager(m_client).initLoginStates();
                getStatusManager(m_client).setLoginProgressVisible(true);

                // The SSL check runs with no address, and only when it calls back does the connect
                // continue through ConnectTask.
                MiscUrlChecker.checkConmanSslWithHelper(null, false, new ConnectTask(this, session, isSeamlessEnabled));
            }
        }
    }

    /**
     * Carries the login task, the session built by it and the seamless flag through the SSL check
     * to ContinueConnectTask.
     */
    private static class ConnectTask implements Runnable {

        private final LoginTask m_loginTask;

        private final boolean m_isSeamlessEnabled;

        private final UserSession m_session;

        public ConnectTask(LoginTask loginTask, UserSession session, boolean isSeamlessEnabled) {
            m_loginTask = loginTask;
            m_session = session;
            m_isSeamlessEnabled = isSeamlessEnabled;
        }

        @Override
        public void run() {
            Runnable r = new ContinueConnectTask(this);
            // On the worker thread the login continues at once. From any other thread it is queued
            // to the worker, so continueLogin always runs on the worker.
            if (BackgroundWorker.getInstance().isWorkerThread()) {
                r.run();
            } else {
                BackgroundWorker.getInstance().enqueue(r);
            }
        }

    }

    /**
     * Unpacks the two tasks' data and calls continueLoginWith on the background worker.
     */
    private static class ContinueConnectTask implements Runnable {

        private final ConnectTask m_connectTask;

        public ContinueConnectTask(ConnectTask connectTask) {
            m_connectTask = connectTask;
        }

        @Override
        public void run() {
            LoginTask loginTask = m_connectTask.m_loginTask;
            continueLoginWith(loginTask.m_client, m_connectTask.m_session, loginTask.m_currentUser, loginTask.m_connectionType, m_connectTask.m_isSeamlessEnabled);
        }
    }

    @Override
    public void runOnConnected(Runnable runnable) {
        // The runnable is posted to the inherited on-connected queue rather than run at once.
        getOnConnectedQueue().post(runnable);
    }

    /**
     * The seamless flag is passed on as continueLogin's last argument.
     */
    public static void continueLoginWith(ClientController client, UserSession session, LoginCredentials currentUser, Edition connectionType, boolean isSeamlessEnabled) {
        client.continueLogin(session, currentUser, connectionType, isSeamlessEnabled);
    }

    @Override
    public void onSessionStarted() {
        if (CommonUtils2.isExtLogEnabled()) {
            CommonUtils2.logMessage("Client.onLoggedIn");
        }
        // Expects a session to exist, since it is marked connected without a null check; the
        // rollover processor is installed and the currency and partition caches reset before the
        // login is reported as successful.
        getAuthState().markConnected();
        Control control = Control.getInstance();
        control.setRolloverProcessor(sslCheck);
        AvailableCurrenciesDataManager.INSTANCE.reset();
        ExchangeRateCache.INSTANCE.clear();
        CashPositionsDataManager.INSTANCE.reset();
        CurrencyIncrementDataManager.INSTANCE.clear();
        PartitionDataCache.INSTANCE.evictExpired();

        m_statusManager.onLoginSuccess();
        getAccountManager().setLastLoginTime(System.currentTimeMillis());
        getAccountManager().setAllowHotbackup(getControl().getAllowedFeatures().isHotBackup());
        // Once nightly builds are allowed the flag is never cleared here: with it stored true, a
        // later login without the nightly feature leaves it true.
        if (!getAccountManager().isAllowNightly()) {
            getAccountManager().setAllowNightly(getControl().getAllowedFeatures().isNightly());
        }

        BaseConnectLogic.getCurrentLogic().onLogin();

        // REST API endpoints are requested for standard and special sessions, while SSO links and
        // remote services load for standard sessions only.
        boolean isStandard = isStandardSession();
        if (isStandard || isSpecialLogin()) {
            LinksUtils.requestRestApiEndpoints();
        }
        if (isStandard) {
            SsoLinks.requestLinks();
            CqeManager.getInstance().loadServices();
        }
        TwsApp.getInstance().startOrStopRaltaRaService(null);
        // The superclass runs after this client's own setup, and the pending login flag,
        // promotions and accounts are handled after it.
        super.onSessionStarted();

        LoginFlow.clearPendingLogin();

        NotificationUtils.cancelPromotions();
        TorviTecManager.getInstance().reloadAccounts(getAppContext());
    }

    @Override
    public boolean hasAccountDailyPnl() {
        return isStandardSession() && getControl().getAllowedFeatures().isAccountDailyPnl();
    }

    /** Daily P&amp;L of positions is shown only in a standard session whose features allow it. */
    public boolean isDailyPnlEnabled() {
        return isStandardSession() && getControl().getAllowedFeatures().isDailyPnlEnabled();
    }

    /**
     * Suspends live subscriptions and logs out with a logout message; queued by connectAndLogin
     * for an SSO login.
     */
    public final Runnable liveReadyTask = new Runnable() {
        @Override
        public void run() {
            refreshLiveStatusInternal();
            logoutAndDisconnect(new DisconnectParams().setSendLogoutMsg(true));
        }
    };

    /**
     * The same as liveReadyTask except that no logout message is sent; queued by connectAndLogin
     * for a non-SSO login.
     */
    public final Runnable redirectReadyTask = new Runnable() {
        @Override
        public void run() {
            refreshLiveStatusInternal();
            logoutAndDisconnect(new DisconnectParams().setSendLogoutMsg(false));
        }
    };

    public static ConnectionParams currentConnectionParamsOf(ClientController client) {
        return client.createCurrentConnectionParams();
    }

    @Override
    public ConnectionParams getConnectionParams(Edition edition) {
        // Unlike createConnectionParams, this passes true for isFarmAllowed, and
        // getActiveConnection does the same for the current edition.
        return createConnectionParamsFor(edition, true);
    }

    @Override
    public ConnectionParams getActiveConnection() {
        return createConnectionParamsFor(getCurrentConnectionType(), true);
    }

    @Override
    public void connectAndLogin(boolean isExplicitLogin, boolean isSsoLogin, control.DisconnectReason copAvailable) {
        BackgroundWorker background = BackgroundWorker.getInstance();
        // The logout task is queued on the background worker, while the login startup screen is
        // shown at once from the calling thread, so the two may overlap.
        if (isSsoLogin) {
            background.enqueue(liveReadyTask);
        } else {
            background.enqueue(redirectReadyTask);
        }
        m_statusManager.onLoginStartup(isExplicitLogin, copAvailable);
    }

    public void startUpgrade() {
        if (getLoginSubscription() != null) {
            if (m_upgradeUrl != null) {
                getLoginSubscription().upgradeAndExit(m_upgradeUrl);
            } else {
                CommonUtils2.logErrorMessage("Can't start upgrade, since URL is undefined.");
            }
        }
    }

    public void setUpgradeUrl(String upgradeUrl) {
        m_upgradeUrl = upgradeUrl;
    }

    public List<String> getHaltedMessageList() {
        return haltedMessages;
    }

    /**
     * Restores the dialog host's subscriptions only in a standard session; continueLogin calls it
     * before connecting.
     */
    public final void refreshLiveSubscriptions() {
        if (isStandardSession()) {
            m_statusManager.getDialogHost().getSubscriptions().restore();
        }

    }

    /**
     * Suspends the same subscriptions that refreshLiveSubscriptions restores, and only in a
     * standard session.
     */
    public final void refreshLiveStatusInternal() {
        if (isStandardSession()) {
            m_statusManager.getDialogHost().getSubscriptions().suspend();
        }

    }

    public ConnectionStatusTracker getAppListenerValue() {
        return m_appListener;
    }

    public long getLoginStartTime() {
        return loginStartTime;
    }

    /**
     * The brand logo loaded during login; null until it is loaded, and for the default branding.
     */
    public Bitmap getWhiteLabelLogo() {
        return m_whiteLabelLogo;
    }

    public void setWhiteLabelLogo(Bitmap logo) {
        m_whiteLabelLogo = logo;
    }

    public BadgeTracker badgeTracker() {
        return m_badgeTracker;
    }

    /**
     * The services of the authentication app are offered where the app's feature is on.
     */
    public boolean lorvaViaServicesEnabled() {
        return AllowedFeatures.isLorvaViaEnabled();
    }

    /**
     * Checks can be deposited only into a live account of a standard session.
     */
    public boolean isDepositCheckAvailable() {
        // A paper account never offers check deposit, even in a standard session.
        return isStandardSession() && !getControl().getAllowedFeatures().isPaperAccount();
    }

    public static List<Integer> buildLoginAttributes(Integer[] ids) {
        // Returns a new mutable list on every call, so callers may append codes without changing
        // the array passed in.
        return new ArrayList<>(Arrays.asList(ids));
    }

    /**
     * The login attribute codes sent with every login; loginWithSession copies them per login and
     * appends CODE_144 only when the account allows multiple external holders.
     */
    public static final Integer[] loginMessageIds = {
            LoginMessageCodes.CODE_4, LoginMessageCodes.CODE_6, LoginMessageCodes.CODE_7, LoginMessageCodes.CODE_8,
            LoginMessageCodes.CODE_9, LoginMessageCodes.CODE_1, LoginMessageCodes.CODE_3, LoginMessageCodes.CODE_10,
            LoginMessageCodes.CODE_11, LoginMessageCodes.CODE_5, LoginMessageCodes.CODE_0, LoginMessageCodes.CODE_18,
            LoginMessageCodes.CODE_19, LoginMessageCodes.CODE_21, LoginMessageCodes.CODE_20, LoginMessageCodes.CODE_14,
            LoginMessageCodes.CODE_23, LoginMessageCodes.CODE_34, LoginMessageCodes.CODE_35, LoginMessageCodes.CODE_37,
            LoginMessageCodes.CODE_38, LoginMessageCodes.CODE_41, LoginMessageCodes.CODE_42, LoginMessageCodes.CODE_48,
            LoginMessageCodes.CODE_57, LoginMessageCodes.CODE_58, LoginMessageCodes.CODE_46, LoginMessageCodes.CODE_43,
            LoginMessageCodes.CODE_39, LoginMessageCodes.CODE_52, LoginMessageCodes.CODE_50, LoginMessageCodes.CODE_31,
            LoginMessageCodes.CODE_49, LoginMessageCodes.CODE_45, LoginMessageCodes.CODE_53, LoginMessageCodes.CODE_54,
            LoginMessageCodes.CODE_60, LoginMessageCodes.CODE_61, LoginMessageCodes.CODE_36, LoginMessageCodes.CODE_63,
            LoginMessageCodes.CODE_62, LoginMessageCodes.CODE_68, LoginMessageCodes.CODE_71, LoginMessageCodes.CODE_74,
            LoginMessageCodes.CODE_51, LoginMessageCodes.CODE_73, LoginMessageCodes.CODE_72, LoginMessageCodes.CODE_75,
            LoginMessageCodes.CODE_79, LoginMessageCodes.CODE_78, LoginMessageCodes.CODE_76, LoginMessageCodes.CODE_87,
            LoginMessageCodes.CODE_85, LoginMessageCodes.CODE_89, LoginMessageCodes.CODE_90, LoginMessageCodes.CODE_91,
            LoginMessageCodes.CODE_95, LoginMessageCodes.CODE_98, LoginMessageCodes.CODE_100, LoginMessageCodes.CODE_113,
            LoginMessageCodes.CODE_123, LoginMessageCodes.CODE_122, LoginMessageCodes.CODE_129, LoginMessageCodes.CODE_121,
            LoginMessageCodes.CODE_134, LoginMessageCodes.CODE_130, LoginMessageCodes.CODE_137, LoginMessageCodes.CODE_86,
            LoginMessageCodes.CODE_140, LoginMessageCodes.CODE_139, LoginMessageCodes.CODE_141, LoginMessageCodes.CODE_136,
            LoginMessageCodes.CODE_145, LoginMessageCodes.CODE_150, LoginMessageCodes.CODE_154, LoginMessageCodes.CODE_81,
            LoginMessageCodes.CODE_159, LoginMessageCodes.CODE_158, LoginMessageCodes.CODE_161, LoginMessageCodes.CODE_32
    };
}
