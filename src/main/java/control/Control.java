/*
 * Holds the state of one client session with the trading server and sends nearly every request the
 * app makes. The single instance, INSTANCE, is built in the static block. Most request methods
 * build a message and pass it to sendMessage together with a reply handler. sendMessage registers
 * the handler with the active connection's FixDispatcher under the message's response tag, then
 * writes the message to the connection. ConnectTask destroys any previous AppConnection before it
 * opens a new one, and the listener from createConnectionListener keeps the connected and loggedIn
 * flags in step, then forwards each event to the app's connectionListener. login works out the
 * auth masks and token hashes before it sends the login message. Teardown comes in layers:
 * cleanUp, clearSessionAttributes, logoutInternal and disconnectInternal. Reads and writes of the
 * connection field go through loginLock.
 */
package control;

import utils.CommonUtils2;
import account.AllocationAccount;
import app.text.AuthError;
import account.AccountChangeCallback;
import account.AccountChangeCommand;
import account.AccountChangeMessage;
import account.AccountData;
import account.AccountDataListener;
import account.AccountSelectionListener;
import account.AccountErrorListener;
import account.AccountEventForwarder;
import account.AccountQueryMessage;
import account.AccountUpdateListener;
import account.AllocationDataHolder;

import alerts.AlertSettings;
import alert.AlertsStorage;

import analytics.AnalyticsCache;
import app.chart.model.CapabilityRegistry;
import app.chart.model.EstimatedPriceListener;
import app.chart.model.EstimatedPriceHandler;
import app.chart.model.EstimatedPriceRequest;
import app.chart.model.ProbabilityListener;
import app.chart.model.ProbabilityHandler;
import app.chart.model.PriceProbabilityRequest;

import appinit.AppInitState;

import atws.shared.account.ExpandableAllocationDisplayMode;
import atws.shared.activity.config.SettingsBuilder;
import host.AppContext;
import host.AppState;
import atws.shared.app.SessionListeners;
import atws.shared.chart.ChartCache;
import atws.shared.persistent.PersistentCache;
import atws.shared.persistent.TwsPersistentSettings;

import common.BaseUtils;
import utils.LogDispatcher;
import utils.Logger;
import base.ValueList;

import branding.BrandConfig;
import branding.BrandText;

import bulletins.BulletinsCallback;
import bulletins.BulletinsHolder;
import bulletins.BulletinsCommand;
import bulletins.BulletinsMessage;

import fenlemex.ScannerStorageHandler;
import fenlemex.WatchlistStorageMessage;

import app.clarification.ClarificationCache;
import app.clarification.ClarificationCallback;
import app.clarification.ClarificationCallbackBridge;
import app.clarification.ClarificationRequest;

import clientconfig.ClientSettings;

import app.cloud.CloudStorage;

import com.connection.auth2.ClientCapability;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.XYZSessionToken;
import com.connection.auth2.SessionTokenHashes;
import com.connection.auth2.AuthTokenUtilities;
import com.connection.auth2.AlertController;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.connect.BaseConnectLogic;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionCallback;
import com.connection.connect.ConnectionListener;
import com.connection.connect.ConnectionParams;
import com.connection.connect.DisconnectReason;
import com.connection.connect.Message2;
import com.connection.connect.PreLoginMessage;

import commands.Command;

import contract.BondFilteringCommand;
import contract.ContractMessage;

import contracts.BondFilterMessage;
import app.contract3.ComboContract;
import app.contract3.ChainListener;
import app.contract3.PromptResponseHandler;
import app.contract3.ContractSearchRequest;
import app.contract3.ContractDetails;
import app.contract3.RecordListener;
import contracts.DetailsCommand;
import contracts.DetailsMessage;
import contracts.HaltListener;
import contracts.ProbabilityMessage;
import orders.OrderRulesListener;
import orders.OrderRulesResponseHandler;
import contracts.RulesMessage;
import app.contract3.SecType;
import contracts.SecTypesCommand;
import app.contract3.SecTypeRequest;

import crypto.BelreLiaOrigin;
import a.CellBase;

import app.custom.CustomString;
import app.custom.DisclaimerListListener;
import app.custom.DisclaimerCommand;
import app.custom.PendingAccountsDisclaimersHolder;
import app.custom.DisclaimersListener;
import app.custom.CustomStringCommandHandler;

import app.connection.logic.AppConnection;
import app.connection.logic.FixDispatcher;
import com.connection.connect.MessageDispatcher;
import app.connection.logic.PingThread;
import dispatch.ServiceListener;
import dispatch.WebAppMessage;

import dividends.DividendsCallback;
import fix.dividend.AdjustmentHandler;
import fix.dividend.ContractAdjustmentMessage;

import events.EventsCallback;
import events.EventsCommand;
import events.EventsMessage;

import features.SecureFeatures;

import app.columnids.MarketDataCallback;
import app.columnids.MarketDataCommand;
import app.columnids.MarketDataRequest;
import app.quotes.RolloverProcessor;
import app.contract3.SecurityType;
import app.columnids.FieldBitSet;
import authtoken.AuthTokenManager;
import feed.SourceInfo;

import history.TimeSeriesManager;

import instruments.InstrumentGroupsCommand;
import instruments.InstrumentGroupsMessage;
import instruments.InstrumentsMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.resources.AndroidResources;

import login.AuthController;
import login.LoginCallback;
import login.LoginCommand;
import login.LoginCompletionListener;
import login.LoginMessage;
import login.LoginCredentials;
import login.ReadWriteCallback;
import login.ReadWriteCommand;
import login.ReadWriteMessage;
import login.ReadWriteRequest;
import login.RwSwitchHandler;
import login.ReadOnlySwitcher;

import app.requests.ClientFlags;

import lookup.LookupMessage;

import messages.AccountChangeReply;
import app.message.FixMessage;

import mktdata.MarketRequest;

import notify.LoggingMessage;

import app.options.SnapshotListener;
import options.ComboIdentifier;
import app.options.SnapshotResponseHandler;
import app.options.ExpirationListener;
import app.options.ExpirationsResponseHandler;
import app.options.PerformanceListener;
import app.options.PerformanceResponseHandler;
import app.options.QuoteData;
import app.options.StrikeListener;
import app.options.ContractsResponseHandler;

import orders.OrderType;
import orders.CancelMessage;
import orders.OrderErrorResponse;
import orders.TimeInForce;
import orders.OrderActionCallback;
import orders.OrderActionCommand;
import orders.OrderActionMessage;
import orders.OrderDefaultsCallback;
import orders.OrderDefaultsCommand;
import orders.OrderDefaultsMessage;
import orders.OrderDefaultsRequest;
import orders.OrderQueryListener;
import orders.OrdersCallback;
import orders.OrderInfoMessage;
import orders.OrderMessage;
import orders.OrderRequest2;
import app.options.OptionRequest;
import app.options.QuoteListener;
import app.message.FixFieldMap;
import app.text.tags.FixTags;
import app.options.QuoteResponseHandler;
import orders.OrderRequestAdapter;
import orders.OrderCallback;
import orders.OrderSubmitMessage;
import orders.OrderRequestId;
import orders.OrderStatusSubscriber;
import orders.OrderStatusCommand;
import orders.OrderStatusMessage;
import orders.OrderStatusSubscription;
import orders.OrderCallbackSink;
import orders.PositionCallbackAdapter;
import orders.PositionsMessage;
import orders.ProductDefaultsRequest;
import orders.RoutingCallback;
import orders.RoutingCommand;
import orders.RoutingMessage;

import org.json.JSONException;
import org.json.JSONObject;

import pdf.strategy.PdfRequestManager;

import portfolio.PortfolioListener;
import portfolio.RecentQuotesCounters;
import portfolio.PortfolioMessage;

import app.ids.StringIds;

import scanner.FilterCallback;
import settings2.FiltersHandler;
import settings2.InstrumentsHandler;
import settings2.SdSettingsBasic;
import scanner.FilterCommand;
import scanner.FilterMessage;
import scanner.ScannerCallback;
import scanner.ScannerCommand;
import app.store.RowGroupMessage;
import app.store.ScannerDetails;
import scanner.ScannerResultCallback;
import app.store.RowGroup;
import scanner.ScannerSubscriptionCallback;

import security.KeyGenerator;

import sign.SignCallback;
import sign.SignCallbackAdapter;
import sign.SignMessage;

import app.style.StyleController;
import app.settings2.SettingsSearcher;

import trade.TradeBatchListener;
import trade.TradeBatchListenerAdapter;
import trades.FilteredTradesMessage;
import trades.TradesMessage;

import uportfolio.PortfolioStore;
import uportfolio.UPortfolio;
import uportfolio.UPortfolioType;

import utils.AppConfig;
import utils.AppSession;
import utils.ListenerList;
import utils.QueuedTask;
import utils.SecureDeviceState;
import utils.VectorList;
import utils.StatefulItemsQueue;
import utils.StringList;
import utils.StringUtils;
import utils.SerialTaskRunner;

import melneno.WebDrivenListener;
import melneno.WebDrivenCommand;
import melneno.WebDrivenMessage;

public class Control {

	/**
	 * Three minutes, which is 180000 ms; getLoginTimeoutMs returns it unchanged.
	 */
	public static final long LOGIN_TIMEOUT_MS = TimeUnit.MINUTES.toMillis( 3L );

	/**
	 * Process-wide debug switch; isDebugEnabled reports true when this is set or when the extended
	 * log is on.
	 */
	public static boolean staticDebug = false;

	/** When set, outgoing messages go without the server name tag. */
	public static boolean serverTagDisabled;

	/**
	 * Assigned false in the static block, so isTestMode always returns false.
	 */
	public static final boolean TEST_MODE;

	/** TRUE for brands other than the partner editions. */
	public static final boolean NON_PARTNER_BUILD;

	/**
	 * The static block sets primary, secondary and fallback to true and experimental to false;
	 * these flags are public and can be changed at any time afterwards.
	 */
	public static boolean primaryToggle;
	public static boolean secondaryToggle;
	public static boolean experimentalToggle;
	public static boolean fallbackToggle;

	/**
	 * Built inside the static block, so static fields whose initializers come later in the file
	 * (pdfMode, probabilityLab, loginRequired) still hold their default values while this
	 * instance's constructor and field initializers run.
	 */
	public static final Control INSTANCE;

	public SettingsBuilder settingsBuilder;
	public boolean blocked;
	public RowGroup rowGroup;
	public CloudStorage cloudStorage;
	public Runnable changeDeviceTask;
	public MarketDataCommand marketDataCommand;
	public Runnable resumeTask;
	public MarketDataCommand scannerMarketDataCommand;
	public boolean debugMode;
	public CapabilityRegistry capabilityRegistry;
	public String serverSessionId;
	public StyleController styleController;
	public long serverSessionTime;
	public String pendingUser;
	public String pendingNotificationId;
	public String lastContext;
	/**
	 * A copy-on-write list, so fireConnectionActions can iterate over it while other threads add
	 * or remove actions, without a ConcurrentModificationException.
	 */
	private final List<app.connection.logic.Action> connectionActions = new java.util.concurrent.CopyOnWriteArrayList<>();
	public String substituteUser;
	public String pendingCommand;
	public boolean forceLoginRequested;
	public PageHost pageHost;
	public long lastLoginTime;
	public long lastPingTime;
	public long lastAuthTime;
	public boolean accountChangePending;
	public String alternateAccountId;
	public int intervalSeconds;
	public UserInfo userInfo;
	public String serverName;
	public String secondaryUser;
	public String serverBuild;
	public String watermarkText;
	public String defaultAccount;
	public String storedServerName;
	public String redirectHost;
	public String fallbackHost;
	public RwSwitchHandler rwSwitchHandler;
	/** No code sets it yet; while null, a login message's mode switch changes no screen. */
	public ReadOnlySwitcher readOnlySwitcher;
	/**
	 * Volatile because setLastServerTime and getLastServerTime may run on different threads
	 * without a lock.
	 */
	public volatile long lastServerTime;
	public long loginSentTime;
	public boolean reconnecting;
	public boolean dispatcherReady;
	public boolean switchToRw;
	public PendingAccountsDisclaimersHolder disclaimersHolder;
	/**
	 * ConnectTask.perform replaces it under loginLock, and getDispatcher, login and
	 * disconnectInternal read a snapshot of it under the same lock; volatile covers the plain
	 * reads elsewhere.
	 */
	public volatile AppConnection connection;
	public boolean logoutPending;
	public ConnectionListener connectionListener;
	public String sessionTokens;
	/** The token that the server gave on a reconnect, and whether it came from one. */
	public String sessionToken;
	public boolean sessionTokenReconnected;
	/** The accounts of the opened socket; no message carries them yet. */
	public String secondaryAccount;
	public String tertiaryAccount;
	public String sessionTag;
	public String userLabel;
	public Boolean secureFlag;
	public String connectedUserName;
	public UPortfolio mainPortfolio;
	public String accountLabel;
	public UPortfolio optionExercisePortfolio;
	public UPortfolio totalsPortfolio;
	public Integer pendingSessionId;
	public PortfolioStore portfolioStore;
	public long clientId;
	public ClientSettings clientSettings;
	public AuthController authController;
	public String serverAddress;
	public HaltListener haltListener;
	public boolean secondaryLoginPending;
	/**
	 * Set true only by the connection listener's onConnected; cleared by onDisconnected,
	 * disconnectInternal and ConnectTask.execute. sendMessage writes nothing while it is false.
	 */
	public volatile boolean connected;
	public CellBase cellBase;
	public PingThread pingThread;
	public AllocationAccount account;
	public String redirectTarget;
	public AllocationAccount secondaryAccountObject;
	public SerialTaskRunner taskRunner;
	public AllocationAccount fallbackAccount;
	public boolean disconnecting;
	public String userName;
	public boolean loggedIn;
	public String farmName;
	public MarketDataManager marketDataManager;
	public String regionName;
	public SnapshotRequestManager snapshotRequestManager;
	public String cellName;
	/** Session values the login reply sets (see LoginListener.PendingLoginTask.applyLogin). */
	public String fullName;
	public String enabledFlag;
	public int keepAliveMs;
	public int idleTimeoutMs;
	public int sessionTimeoutMs;
	public String registration;
	public String newUser;
	public String companyFlag;
	public String tradingFlag;
	public String accountCode;
	public String accountName;
	public Integer accountFlag;
	public String hashValue;
	public String browserInfo;
	public String sessionFlags;
	public boolean biometry;
	public boolean screenReaderOn;
	public boolean restartRequired;
	public boolean paused;
	public int seamlessPassed;
	/** No message of the code carries these yet; they stay unset until one does. */
	public boolean seamlessAuth;
	public static long seamlessTimeout;
	/** The SDSA challenge saved while authenticating, and when it was saved; cleared after. */
	public String pendingToken;
	public long pendingTime;
	public String hostOverride;
	private String activeUrl;
	public MarketDataManager underlyingMarketDataManager;
	public TelemetryManager telemetryManager;
	public final ListenerList<ServiceListener> serviceListeners = new ListenerList<>();
	public final ListenerList<AccountSelectionListener> accountListeners = new ListenerList<>();
	public PdfRequestManager redirectInfo = new PdfRequestManager();
	public final AllocationDataHolder allocationDataHolder = new AllocationDataHolder();
	public final AllowedFeatures allowedFeatures = new AllowedFeatures();
	public final Analytics analytics = new Analytics();
	public AlertsStorage alertsStorage;
	/**
	 * 30000 ms, or 30 seconds, until accessSetPingTimeout changes it.
	 */
	public long pingTimeout = 30000L;
	public TimeSeriesManager timeSeriesManager = TimeSeriesManager.getInstance();
	public final UserAccountTypes contractRequestQueue = new UserAccountTypes();
	/**
	 * Locked on the set itself. A conId goes in only after an enabled halt listener has been told,
	 * so each halt is announced once per connection until cleanUp clears the set.
	 */
	public final Set<Integer> haltedConIds = new HashSet<>();
	/**
	 * Starts true; clearSessionAttributes sets it back to true only when its params ask for
	 * re-authentication, and otherwise leaves it as it is.
	 */
	public boolean needsRefresh = true;
	public StringList stringList = new StringList();
	/**
	 * Guards the connection field, together with the flag changes that ConnectTask and
	 * disconnectInternal make while they read it.
	 */
	public final Object loginLock = new Object();
	/**
	 * Queue of pending connection attempts; cleanUp(true) empties it, so queued attempts are
	 * dropped when a new connection replaces the session.
	 */
	public final StatefulItemsQueue<ConnectTask> connectTasks = new StatefulItemsQueue<>();
	public boolean orderPending = false;
	public boolean waitingForLogin = false;
	public boolean accountPromptEnabled = true;
	/** Optional hook told of each record update; null when nothing listens. */
	public MessageHandler messageHandler;
	/**
	 * Generated when this Control is built and never replaced; getClientKeyBytes hands out this
	 * same array.
	 */
	public final byte[] clientKeyBytes = KeyGenerator.generate();
	public final Map<String, Map<String, String>> perAccountSettings = new ConcurrentHashMap<>();
	/**
	 * Long.MAX_VALUE until updateServerTimeDiff stores the server time minus the local time.
	 */
	public long serverTimeDiff = Long.MAX_VALUE;
	/** When the current connection was made; Long.MAX_VALUE while not connected. */
	public long connectedTime = Long.MAX_VALUE;
	/**
	 * Atomic so that setConnecting and isConnecting can run on different threads;
	 * clearSessionAttributes sets it back to false.
	 */
	public final AtomicBoolean connecting = new AtomicBoolean( false );
	public final Logger logger = new Logger( "Control" );
	public final UserSettings userSettings = new UserSettings();
	/** The request id of the order entry's account messages subscription; null when none. */
	public String accountMessagesId;
	public orders.AccountFundsCommand accountFundsCommand;

	static {
		TEST_MODE = false;
		// Requires a custom brand as well, so a build with the default brand is false here too,
		// not only the partner editions.
		NON_PARTNER_BUILD = BrandConfig.isCustomBrand() && !BaseUtils.isSubstitution( "Sample Trading App", "Partner Edition One" )
				&& !BaseUtils.isSubstitution( "Sample Trading App", "Partner Edition Two" );
		primaryToggle = true;
		secondaryToggle = true;
		experimentalToggle = false;
		fallbackToggle = true;
		INSTANCE = new Control();
	}

	// Static accessors used by classes declared outside this file.

	public static boolean accessSetLoggedIn( Control control, boolean loggedIn ) {
		// Like the other accessSet methods, this returns the value it stored, so a caller can
		// assign and test in one expression.
		control.loggedIn = loggedIn;
		return loggedIn;
	}

	public static Integer accessSetPendingSessionId( Control control, Integer pendingSessionId ) {
		control.pendingSessionId = pendingSessionId;
		return pendingSessionId;
	}

	public static long accessGetLastLoginTime( Control control ) {
		return control.lastLoginTime;
	}

	public static long accessSetLastLoginTime( Control control, long time ) {
		control.lastLoginTime = time;
		return time;
	}

	public static long accessGetLastAuthTime( Control control ) {
		return control.lastAuthTime;
	}

	public static long accessSetLastAuthTime( Control control, long time ) {
		control.lastAuthTime = time;
		return time;
	}

	public static long accessSetPingTimeout( Control control, long timeout ) {
		control.pingTimeout = timeout;
		return timeout;
	}

	public static int accessSetIntervalSeconds( Control control, int seconds ) {
		control.intervalSeconds = seconds;
		return seconds;
	}

	public static boolean accessGetSwitchToRw( Control control ) {
		return control.switchToRw;
	}

	public static boolean accessSetSwitchToRw( Control control, boolean switchToRw ) {
		control.switchToRw = switchToRw;
		return switchToRw;
	}

	public static void accessStartPinging( Control control, long sleepTime, long heartbeatTimeout, String command, boolean force ) {
		// Goes through the synchronized startPinging, so its connected check and its one-thread
		// rule apply here as well.
		control.startPinging( sleepTime, heartbeatTimeout, command, force );
	}

	public static String accessSetSessionTag( Control control, String sessionTag ) {
		control.sessionTag = sessionTag;
		return sessionTag;
	}

	public static String accessGetUserLabel( Control control ) {
		return control.userLabel;
	}

	public static String accessSetUserLabel( Control control, String userLabel ) {
		control.userLabel = userLabel;
		return userLabel;
	}

	public static Boolean accessSetSecureFlag( Control control, Boolean secureFlag ) {
		control.secureFlag = secureFlag;
		return secureFlag;
	}

	public static boolean accessSetDispatcherReady( Control control, boolean ready ) {
		control.dispatcherReady = ready;
		return ready;
	}

	public static String accessGetConnectedUserName( Control control ) {
		return control.connectedUserName;
	}

	public static String accessSetConnectedUserName( Control control, String userName ) {
		control.connectedUserName = userName;
		return userName;
	}

	public static String accessSetAccountLabel( Control control, String accountLabel ) {
		control.accountLabel = accountLabel;
		return accountLabel;
	}

	public static AppConnection accessGetConnection( Control control ) {
		return control.connection;
	}

	public static AppConnection accessSetConnection( Control control, AppConnection connection ) {
		control.connection = connection;
		return connection;
	}

	public static UserAccountTypes accessGetContractRequestQueue( Control control ) {
		return control.contractRequestQueue;
	}

	public static boolean accessGetWaitingForLogin( Control control ) {
		return control.waitingForLogin;
	}

	public static String accessGetRegionName( Control control ) {
		return control.regionName;
	}

	public static String accessSetRegionName( Control control, String regionName ) {
		control.regionName = regionName;
		return regionName;
	}

	public static String accessGetFarmName( Control control ) {
		return control.farmName;
	}

	public static void setFullName( Control control, String value ) {
		control.fullName = value;
	}
	public static void setEnabledFlag( Control control, String value ) {
		control.enabledFlag = value;
	}
	public static void setKeepAlive( Control control, int value ) {
		control.keepAliveMs = value;
	}
	public static void setIdleTimeout( Control control, int value ) {
		control.idleTimeoutMs = value;
	}
	public static void setSessionTimeout( Control control, int value ) {
		control.sessionTimeoutMs = value;
	}
	public static void setRegistration( Control control, String value ) {
		control.registration = value;
	}
	public static void setNewUser( Control control, String value ) {
		control.newUser = value;
	}
	public static void setCompanyFlag( Control control, String value ) {
		control.companyFlag = value;
	}
	public static void setTradingFlag( Control control, String value ) {
		control.tradingFlag = value;
	}
	public static void setAccountCode( Control control, String value ) {
		control.accountCode = value;
	}
	public static void setAccountName( Control control, String value ) {
		control.accountName = value;
	}
	public static void setAccountFlag( Control control, Integer value ) {
		control.accountFlag = value;
	}
	public static void setHashValue( Control control, String value ) {
		control.hashValue = value;
	}
	public static void setBrowserInfo( Control control, String value ) {
		control.browserInfo = value;
	}
	/** The heartbeat host and session prefix: no message of the code carries them yet. */
	public String heartbeatHost;
	public String sessionPrefix;
	/** The account overview the login applies: heartbeat host, session prefix, command and browser. */
	public String[] accountOverview;
	public static String getHeartbeatHost( Control control ) {
		return control.heartbeatHost;
	}
	public static String getSessionPrefix( Control control ) {
		return control.sessionPrefix;
	}
	public static String getBrowser( Control control ) {
		return control.browserInfo;
	}
	public static void setAccountOverview( Control control, String heartbeatHost, String sessionPrefix, String command, String browser ) {
		// The four values go only into this array, in the order shown; the heartbeatHost,
		// sessionPrefix and browserInfo fields keep what they held before.
		control.accountOverview = new String[] { heartbeatHost, sessionPrefix, command, browser };
	}
	public static void setSessionFlags( Control control, String value ) {
		control.sessionFlags = value;
	}
	public static void setBiometry( Control control, boolean value ) {
		control.biometry = value;
	}
	public static void setScreenReaderOn( Control control, boolean value ) {
		control.screenReaderOn = value;
	}
	public static void setRestartRequired( Control control, boolean value ) {
		control.restartRequired = value;
	}
	public static void setPaused( Control control, boolean value ) {
		control.paused = value;
	}
	public static boolean isSeamlessAuth( Control control ) {
		return control.seamlessAuth;
	}
	public static long getSeamlessTimeout() {
		return seamlessTimeout;
	}
	public static void setSeamlessPassed( Control control, int value ) {
		control.seamlessPassed = value;
	}
	public static void setPendingToken( Control control, String value ) {
		control.pendingToken = value;
	}
	public static void setPendingTime( Control control, long value ) {
		control.pendingTime = value;
	}
	public static void setHostOverride( Control control, String value ) {
		control.hostOverride = value;
	}
	/** The client id the login reply assigns; a reply without one keeps the current id. */
	public static void setClientId( Control control, Long clientId ) {
		if( clientId != null ) {
			control.clientId = clientId.longValue();
		}
	}

	public static boolean isCompanyFlagSet() {
		// Reads the singleton rather than a given Control; null or empty counts as not set.
		return BaseUtils.isNotEmpty( getInstance().companyFlag );
	}

	public static AllocationAccount getPrimaryAccount( Control control ) {
		return control.account;
	}

	/** Makes the account the selected one and tells the account listeners. */
	public static void selectPrimaryAccount( Control control, AllocationAccount account ) {
		control.account = account;
		// The notification is posted through scheduleLoginTask, which calls authController
		// directly, so an auth controller must be set before this is called.
		control.notifyAccountSelected();
	}

	public static Logger accessGetLogger( Control control ) {
		return control.logger;
	}

	public static String accessSetFarmName( Control control, String farmName ) {
		control.farmName = farmName;
		return farmName;
	}

	public static boolean accessGetConnected( Control control ) {
		return control.connected;
	}

	public static String accessGetCellName( Control control ) {
		return control.cellName;
	}

	public static boolean accessGetReconnecting( Control control ) {
		return control.reconnecting;
	}

	public static String accessSetCellName( Control control, String cellName ) {
		control.cellName = cellName;
		return cellName;
	}

	public static boolean accessSetConnected( Control control, boolean connected ) {
		control.connected = connected;
		return connected;
	}

	public static AuthController accessGetAuthController( Control control ) {
		return control.authController;
	}

	public static LoginCredentials accessApplySubstituteUser( Control control, LoginCredentials credentials ) {
		return control.applySubstituteUser( credentials );
	}

	public static CloudStorage accessSetCloudStorage( Control control, CloudStorage cloudStorage ) {
		control.cloudStorage = cloudStorage;
		return cloudStorage;
	}

	public static String accessSetServerSessionId( Control control, String sessionId ) {
		control.serverSessionId = sessionId;
		return sessionId;
	}

	public static RwSwitchHandler accessGetRwSwitchHandler( Control control ) {
		return control.rwSwitchHandler;
	}

	public static ReadOnlySwitcher getReadOnlySwitcher( Control control ) {
		return control.readOnlySwitcher;
	}

	public static long accessSetServerSessionTime( Control control, long time ) {
		control.serverSessionTime = time;
		return time;
	}

	public static Map accessGetPerAccountSettings( Control control ) {
		return control.perAccountSettings;
	}

	public static String accessSetServerAddress( Control control, String serverAddress ) {
		control.serverAddress = serverAddress;
		return serverAddress;
	}

	public static AllocationDataHolder accessGetAllocationDataHolder( Control control ) {
		return control.allocationDataHolder;
	}

	public static String accessSetLastContext( Control control, String context ) {
		control.lastContext = context;
		return context;
	}

	public static AllocationAccount accessGetAccount( Control control ) {
		return control.account;
	}

	public static boolean accessSetAccountChangePending( Control control, boolean pending ) {
		control.accountChangePending = pending;
		return pending;
	}

	public static AllocationAccount accessSetAccount( Control control, AllocationAccount account ) {
		control.account = account;
		return account;
	}

	public static String accessSetAlternateAccountId( Control control, String accountId ) {
		control.alternateAccountId = accountId;
		return accountId;
	}

	public static AllocationAccount accessSetFallbackAccount( Control control, AllocationAccount account ) {
		control.fallbackAccount = account;
		return account;
	}

	public static void accessNotifyAccountSelected( Control control ) {
		control.notifyAccountSelected();
	}

	public static SerialTaskRunner accessGetTaskRunner( Control control ) {
		return control.taskRunner;
	}

	public static MarketDataManager accessGetMarketDataManager( Control control ) {
		return control.marketDataManager;
	}

	public static boolean accessGetNeedsRefresh( Control control ) {
		return control.needsRefresh;
	}

	public static MarketDataManager accessGetUnderlyingMarketDataManager( Control control ) {
		return control.underlyingMarketDataManager;
	}

	public static boolean accessSetNeedsRefresh( Control control, boolean needsRefresh ) {
		control.needsRefresh = needsRefresh;
		return needsRefresh;
	}

	public static SnapshotRequestManager accessGetSnapshotRequestManager( Control control ) {
		return control.snapshotRequestManager;
	}

	public static ConnectionListener accessGetConnectionListener( Control control ) {
		return control.connectionListener;
	}

	public static boolean accessSetLogoutPending( Control control, boolean logoutPending ) {
		control.logoutPending = logoutPending;
		return logoutPending;
	}

	public static Command accessGetLoginRequestHandler( Control control ) {
		return control.getLoginRequestHandler();
	}

	public static ListenerList accessGetAccountListeners( Control control ) {
		return control.accountListeners;
	}

	public static String accessSetSubstituteUser( Control control, String user ) {
		control.substituteUser = user;
		return user;
	}

	public static RowGroup accessGetRowGroup( Control control ) {
		return control.getRowGroup();
	}

	public static void accessNotifyAccountDataChanged( Control control ) {
		control.notifyAccountDataChanged();
	}

	public static Object accessGetLoginLock( Control control ) {
		return control.loginLock;
	}

	public static AllowedFeatures accessGetAllowedFeatures( Control control ) {
		return control.allowedFeatures;
	}

	public static ConnectionListener accessCreateConnectionListener( Control control, ConnectionParams params, Connection source ) {
		return control.createConnectionListener( params, source );
	}

	public static void accessNotifyAccountUpdated( Control control, AllocationAccount account ) {
		control.notifyAccountUpdated( account );
	}

	public static void accessDisconnectCleanup( Control control ) {
		control.disconnectCleanup();
	}

	public static Runnable accessGetResumeTask( Control control ) {
		return control.resumeTask;
	}

	public static void accessResetServices( Control control ) {
		control.resetServices();
	}

	public static String accessSetUserName( Control control, String userName ) {
		control.userName = userName;
		return userName;
	}

	public static long accessGetLoginSentTime( Control control ) {
		return control.loginSentTime;
	}

	public static CapabilityRegistry accessSetCapabilityRegistry( Control control, CapabilityRegistry registry ) {
		control.capabilityRegistry = registry;
		return registry;
	}

	public static long accessSetLoginSentTime( Control control, long time ) {
		control.loginSentTime = time;
		return time;
	}

	public static boolean accessGetLoggedIn( Control control ) {
		return control.loggedIn;
	}

	public static String accessSetPendingUser( Control control, String user ) {
		control.pendingUser = user;
		return user;
	}

	public static boolean isTestMode() {
		return TEST_MODE;
	}

	public static String getAppName() {
		// A partner build, where NON_PARTNER_BUILD is false, shows its user label when one is set;
		// every other case falls back to the fixed default name.
		return !isNonPartnerBuild() && !BaseUtils.isNull( getInstance().getUserLabel() ) ? getInstance().getUserLabel() : "Sample Trading App";
	}

	public static Control getInstance() {
		return INSTANCE;
	}

	public static List<MarketRequest> buildRequests( boolean withLegs, List<Record> legs, Record record, MarketDataManager manager ) {
		List<MarketRequest> requests;
		// With legs, the manager's requests for the legs under the combo come first and the
		// record's own request follows. For a two-leg combo that is the two leg requests, then the
		// combo's. The list that buildRequests returns must accept addAll.
		if( withLegs ) {
			requests = manager.buildRequests( legs, record.getContract() );
			requests.addAll( manager.buildRequestFor( record.getRequestId() ) );
		} else {
			requests = manager.buildRequestFor( record.getRequestId() );
		}
		return requests;
	}

	public static void setStaticDebug( boolean staticDebug ) {
		Control.staticDebug = staticDebug;
	}

	public static boolean isStaticDebug() {
		return staticDebug;
	}

	/** Logging goes somewhere: the app installed its log dispatcher. */
	public static boolean isLogEnabled() {
		return LogDispatcher.getBasicLogger() != null;
	}

	public static boolean isExtLogEnabled() {
		return INSTANCE.logger.extLogEnabled();
	}

	/** Everything is logged while debug output is on (the loggers ask this for their logAll). */
	public static boolean isVerboseLogging() {
		return isDebugEnabled();
	}


	/** Debug output is on when debugging was switched on, or the extended log is. */
	public static boolean isDebugEnabled() {
		return staticDebug || isExtLogEnabled();
	}

	public static long getLoginTimeoutMs() {
		return LOGIN_TIMEOUT_MS;
	}

	public static boolean isCustomBrand() {
		return BrandConfig.isCustomBrand();
	}

	public static boolean isNonPartnerBuild() {
		return NON_PARTNER_BUILD;
	}

	/** Links out to the default brand's website are hidden in custom-brand builds. */
	public static boolean isExternalLinkHidden() {
		return isCustomBrand();
	}

	/** A paper session: the user's account types are prod-like paper or demo. */
	public static boolean isPaperTrading() {
		return INSTANCE.contractRequestQueue.isProdLike() || INSTANCE.contractRequestQueue.isDemo();
	}

	/** Quotes and data are shown in full unless the session runs in restricted mode. */
	public static boolean hasFullAccess() {
		return !AllowedFeatures.isRestrictedMode();
	}

	public static boolean isLorvaViaMode() {
		return AllowedFeatures.isLorvaViaEnabled();
	}

	/** A farm was named at login and the connection is up. */
	public static boolean isDataFarmConnected() {
		return !BaseUtils.isNull( INSTANCE.farmName ) && INSTANCE.isConnected();
	}

	/** The compact layout goes with the simplified trading UI. */
	public static boolean isCompactLayout() {
		return AllowedFeatures.isSimplifiedTradingUi();
	}

	/** A private label is a partner edition of the app. */
	public static boolean isPrivateLabel() {
		return AllowedFeatures.isPartnerEdition();
	}

	/** White-label apps are the custom brands that are not partner editions. */
	public static boolean isWhiteLabelApp() {
		return isCustomBrand() && isNonPartnerBuild();
	}

	/** The probability lab build (pom.xml's probability.lab, or a JVM's property): its login screen is the pdf contract's. */
	public static boolean pdfMode = Boolean.parseBoolean( AppType.buildProperty( "probability.lab", "false" ) );
	/**
	 * Copied once, when the class is initialized; later writes to pdfMode do not change it.
	 */
	public static boolean probabilityLab = pdfMode;
	/** Build flags of the login screens that no message or setting carries yet; each stays false until one does. */
	public static boolean serviceAgreementBypassed;
	public static boolean defaultBranding;

	public static boolean isPdfMode() {
		return pdfMode;
	}

	public static boolean isProbabilityLab() {
		return probabilityLab;
	}

	public static boolean isServiceAgreementBypassed() {
		return serviceAgreementBypassed;
	}

	public static boolean isDefaultBranding() {
		return defaultBranding;
	}

	/** The probability lab's pdf request makes its own login; the home page title's flag no message or setting carries yet. */
	public static boolean loginRequired = pdfMode;
	public static boolean staticTitle;

	public static boolean isLoginRequired() {
		return loginRequired;
	}

	public static boolean useStaticTitle() {
		return staticTitle;
	}

	/** The label that paper trading screens show; no message or setting carries it yet. */
	public static String paperTradingLabel;

	public static String getPaperTradingLabel() {
		return paperTradingLabel;
	}

	/** Session flags of the login screens that no message carries yet; each stays false until one does. */
	public boolean autoReconnectRestriction;
	public boolean navMenuSuppressed;

	public boolean hasAutoReconnectRestriction() {
		return autoReconnectRestriction;
	}

	public boolean isNavMenuSuppressed() {
		return navMenuSuppressed;
	}

	/** The login session is up: the connection stands and the login went through. */
	public boolean isSessionActive() {
		return isConnected() && isLoggedIn();
	}

	public static boolean useAlternateDisclosure() {
		return AllowedFeatures.isAlternativeBranding();
	}

	/** Edition flags that no message or setting carries yet; each stays false until one does. */
	public static boolean clientAm;
	public static boolean webBroker;
	public static boolean oem;
	public static boolean marketsPageDisabled;
	public static boolean tourSuppressed;
	public static boolean demoPasswordEnabled;
	public static boolean embeddedClient;
	public static boolean faqDisabled;
	public static boolean eventContractsHidden;
	public static boolean serverOffline;
	public static boolean loginMessagesSuppressed;

	public static boolean isServerOffline() {
		return serverOffline;
	}

	public static boolean isLoginMessagesSuppressed() {
		return loginMessagesSuppressed;
	}

	public static boolean isEmbeddedClient() {
		return embeddedClient;
	}

	public static boolean isFaqDisabled() {
		return faqDisabled;
	}

	public static boolean hideEventContracts() {
		return eventContractsHidden;
	}

	public static boolean isClientAm() {
		return clientAm;
	}

	public static boolean isWebBroker() {
		return webBroker;
	}

	public static boolean isOem() {
		return oem;
	}

	/** The build is the TWS app, not one of the Impact builds. */
	public static boolean isTwsApp() {
		return !AllowedFeatures.isImpact();
	}

	public static boolean isMarketsPageDisabled() {
		return marketsPageDisabled;
	}

	public static boolean mobileTourSuppressed() {
		return tourSuppressed;
	}

	/** The kind of account the user logged in with, as the login reply's company flag tells. */
	public static String getAccountType() {
		// For example, companyFlag "X" gives "X"; a null or empty companyFlag gives accountName,
		// which may itself be null.
		return isCompanyFlagSet() ? getInstance().companyFlag : getInstance().accountName;
	}

	public long getLastLoginTime() {
		return lastLoginTime;
	}

	/** The dispatcher marks each chunk of incoming messages; the ping thread pings only after a quiet interval. */
	public void markDispatchTime( long time ) {
		// The value goes into lastLoginTime, the same field that getLastLoginTime and
		// accessGetLastLoginTime read.
		lastLoginTime = time;
	}

	public void setAccountPromptEnabled( boolean accountPromptEnabled ) {
		this.accountPromptEnabled = accountPromptEnabled;
	}

	public MessageHandler getMessageHandler() {
		return messageHandler;
	}

	public void setMessageHandler( MessageHandler messageHandler ) {
		this.messageHandler = messageHandler;
	}

	public void setSessionToken( String sessionToken, boolean reconnected ) {
		// The token and its reconnect flag are always set together, so a later call with
		// reconnected false replaces the flag from an earlier reconnect.
		this.sessionToken = sessionToken;
		sessionTokenReconnected = reconnected;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public void setSecondaryAccount( String secondaryAccount ) {
		this.secondaryAccount = secondaryAccount;
	}

	public String getSecondaryAccount() {
		return secondaryAccount;
	}

	public void setTertiaryAccount( String tertiaryAccount ) {
		this.tertiaryAccount = tertiaryAccount;
	}

	public String getTertiaryAccount() {
		return tertiaryAccount;
	}

	public void addSessionToken( String sessionToken, int localGwPort ) {
		// A null token empties the list. Any other token is appended with ";" as the separator: ""
		// then "a" gives "a", and a further "b" gives "a;b". The field starts null, so
		// resetServices, clearSessionAttributes or a null token must set it to a string before the
		// first append.
		if( sessionToken == null ) {
			sessionTokens = "";
		} else {
			if( sessionTokens.length() > 0 ) {
				sessionTokens = sessionTokens + ";";
			}
			sessionTokens = sessionTokens + sessionToken;
		}
		// The service listeners are told after every change, clears included.
		notifyServiceListeners();
	}

	public Record getRecordFor( RecordRequest request ) {
		// The sec type is applied only if the record has none yet, as createRecord decides; the
		// record gets no parent.
		return createRecord( request.getConidEx(), SecType.fromCode( request.getSecTypeCode() ), null, request.getExchange() );
	}

	public void sendAuthResponse( MobileAuthParams params ) {
		// An auth response is sent only while a LoginCommand is registered with the dispatcher;
		// the reply then reaches that login command, because the message goes with the found
		// command.
		Command handler = getLoginRequestHandler();
		if( handler != null ) {
			// PLAIN_BYTES params go out as their raw bytes; any other type goes as an auth
			// response stamped with the current clientId.
			sendMessage( params.getMessageType() == MobileAuthParams.XYZAuthMessageType.PLAIN_BYTES ? LoginMessage.plainBytes( params.getMessageBytes() )
					: LoginMessage.authResponse( clientId, params ), handler );
		}
	}

	public String requestOrderInfo( String orderId, AllocationAccount selectedAccount, OrderQueryListener callback ) {
		// Returns the request id, or null when sendMessage sent nothing or registered no handler.
		return sendMessage( OrderInfoMessage.create( orderId, selectedAccount ), new OrdersCallback( callback ) );
	}

	public UserSettings getUserSettings() {
		return userSettings;
	}

	/** Asks the contract's algo strategies (all, or the listed ones); returns the request id. */
	public String requestOrderParams( ComboContract contract, List<String> algos, boolean addDescription, boolean addParams, OrderQueryListener callback ) {
		return sendMessage( orders.OrderParamsMessage.create( contract, algos, addDescription, addParams ), new OrdersCallback( callback ) );
	}

	/** Sends the preview request; returns its id, empty when nothing was sent. */
	public String requestOrderPreview( feedback.state.OrderPreview preview, feedback.state.OrderPreviewCallbackAdapter callback ) {
		return sendMessage( preview, callback );
	}

	/** Sends the user's answer to an order message; the replies go to the callback. */
	public String submitOrderMessage( OrderMessage message, OrderCallback callback ) {
		return sendMessage( OrderSubmitMessage.fromOrder( message ), new OrderRequestAdapter( callback ) );
	}

	/** The listener gets the order updates that the server sends unasked. */
	public void registerListener( orders.OrdersCommandLight listener ) {
		// Without a dispatcher the listener is dropped without a log; it must be registered again
		// once a connection dispatches.
		FixDispatcher dispatcher = getDispatcher();
		if( dispatcher != null ) {
			dispatcher.registerProcessor( listener );
		}
	}

	public void startOrderEntry( String conidEx ) {
		// Start and stop differ only in the flag of the order entry message; no reply handler is
		// installed for either.
		sendMessage( orders.OrderEntryMessage.create( conidEx, false ), null );
	}

	public void stopOrderEntry( String conidEx ) {
		sendMessage( orders.OrderEntryMessage.create( conidEx, true ), null );
	}

	/**
	 * Subscribes the account messages of the contract's order entry; the earlier subscription is
	 * dropped first. A null listener only drops it.
	 */
	public void subscribeAccountMessages( String conidEx, AllocationAccount account, orders.OrderAccountListener listener ) {
		if( accountMessagesId != null ) {
			// Removing the old id from the dispatcher stops its replies from reaching the previous
			// listener.
			removeCommand( accountMessagesId );
			accountMessagesId = null;
		}
		if( listener != null ) {
			// This stays null when sendMessage sent nothing, so the next call has nothing to drop.
			accountMessagesId = sendMessage( orders.OrderRequest.create( conidEx, account ), new orders.AccountMessagesCommand( listener ) );
		}
	}

	/** The account's funds (buying power, available funds, funds on hold) go to the listener. */
	public void subscribeAccountFunds( AllocationAccount account, Record record, orders.OrderPlacementListener listener ) {
		// The reply to the request comes by its id; later updates come as account updates.
		FixDispatcher dispatcher = getDispatcher();
		// Only one funds command is registered at a time: the previous one is unregistered first,
		// so a single listener gets the account updates.
		if( dispatcher != null && accountFundsCommand != null ) {
			dispatcher.unregisterProcessor( accountFundsCommand );
		}
		// The command is made even without a dispatcher; sendMessage then sends nothing and
		// installs nothing for it.
		accountFundsCommand = new orders.AccountFundsCommand( listener );
		if( dispatcher != null ) {
			dispatcher.registerProcessor( accountFundsCommand );
		}
		// The trailing true asks for updates; unsubscribeAccountFunds sends the same request with
		// false and no record.
		sendMessage( orders.BuyingPowerRequest.createBuyingPower( account, record, true ), accountFundsCommand );
	}

	public void unsubscribeAccountFunds( AllocationAccount account ) {
		// The stop request is sent even when no subscription is active, and before the command is
		// unregistered, so replies that arrive in between still reach it.
		sendMessage( orders.BuyingPowerRequest.createBuyingPower( account, null, false ), null );
		FixDispatcher dispatcher = getDispatcher();
		if( dispatcher != null && accountFundsCommand != null ) {
			dispatcher.unregisterProcessor( accountFundsCommand );
		}
		accountFundsCommand = null;
	}

	public SettingsBuilder getSettingsBuilder() {
		// Created lazily; resetSettingsBuilder drops it so that the next call builds the settings
		// list again from the current allowed features.
		if( settingsBuilder == null ) {
			settingsBuilder = new SettingsBuilder();
		}
		return settingsBuilder;
	}

	public void addServiceListener( ServiceListener listener ) {
		serviceListeners.add( listener );
	}

	public Record getRecord( ComboContract conidEx ) {
		return createRecord( conidEx, null, null, null );
	}

	/** The contract's record as asked from the given source (e.g. a combo's legs position). */
	public Record getRecord( ComboContract conidEx, String dataSource ) {
		return getMarketDataManager().getOrCreateRecord( conidEx, null, dataSource );
	}

	/** The record of a combo's leg, kept under the combo and the given source. */
	public Record getRecord( ComboContract conidEx, ComboContract parentConidEx, String dataSource ) {
		return getMarketDataManager().getOrCreateRecord( conidEx, parentConidEx, dataSource );
	}

	/** A restored screen hears the snapshot already requested for the contract; nothing is sent. */
	public void attachSnapshotListener( String conidEx, final control.RecordListener listener ) {
		getSnapshotRequestManager().attach( getSnapshotRecord( conidEx ), record -> listener.onRecordChanged( record ) );
	}

	public void onContractHalted( int conId, String symbol ) {
		Integer key = conId;
		synchronized( haltedConIds ) {
			// Each call for a conId that has not been recorded is logged. The conId is recorded
			// only when an enabled listener is present, so without one repeated halts keep being
			// logged. Example: conId 42 with no symbol reaches the listener as "UNKNOWN - 42".
			if( !haltedConIds.contains( key ) ) {
				logger.err( "Contract has been halted. ConId=" + conId + ", symbol=" + BaseUtils.notNull( symbol ) );
				HaltListener listener = haltListener;
				if( listener != null && listener.isEnabled() ) {
					haltedConIds.add( key );
					listener.onHalted( !BaseUtils.isNotNull( symbol ) ? "UNKNOWN - " + conId : symbol );
				}
			}
		}
	}

	public void requestPriceProbability( ProbabilityListener callback, String requestId, long timeoutMs, List<String> args ) {
		sendMessage( PriceProbabilityRequest.create( requestId, timeoutMs, args ), new ProbabilityHandler( callback ) );
	}

	public boolean isAllocationDisplayed() {
		// Only the primary account chooser display mode is asked about.
		return canExpandAccounts( ExpandableAllocationDisplayMode.PRIMARY_CHOOSER );
	}

	public AllocationDataHolder getAllocationDataHolder() {
		return allocationDataHolder;
	}

	public final Record createRecord( ComboContract conidEx, SecType secType, ComboContract parentConidEx, String exchange ) {
		// Every getRecord variant that takes a sec type or an exchange comes through here. The
		// manager returns the kept record when there is one and makes it otherwise.
		Record record = getMarketDataManager().getOrCreateRecord( conidEx, parentConidEx, exchange );
		// An existing sec type is never overwritten, and a null or unknown one is never applied. A
		// kept record with a type keeps that type even when the caller passes another.
		if( record.getSecType() == null && !SecType.isNullOrUnknown( secType ) ) {
			record.setSecType( secType.getCode() );
		}
		return record;
	}

	public void onRedirect( String target ) {
		AuthController controller = authController;
		if( controller != null ) {
			// Without an auth controller the redirect is only logged; no connection change
			// happens.
			controller.redirect( target );
		} else {
			logger.err( String.format( "Control.onRedirect->%s failed due missing Login Listener", target ) );
		}
	}

	public void requestBulletins( BulletinsCallback callback ) {
		sendMessage( BulletinsMessage.create(), new BulletinsCommand( callback ) );
	}

	public boolean canExpandAccounts( ExpandableAllocationDisplayMode displayMode ) {
		return allocationDataHolder.canExpandAccounts( displayMode );
	}

	public boolean isWebAccessAvailable() {
		// True when the feature is enabled or a server address is known; either one is enough.
		return getAllowedFeatures().isWebAccessEnabled() || BaseUtils.isNotNull( getServerAddress() );
	}

	public Record getRecordWithSecType( ComboContract conidEx, SecType secType, String exchange ) {
		return createRecord( conidEx, secType, null, exchange );
	}

	public void onUnsupportedVersions( ValueList versions ) {
		AuthController controller = authController;
		if( controller != null ) {
			// The controller gets a new, empty MobileAuthParams, not the params of the login that
			// was refused.
			controller.handleVersions( versions, new MobileAuthParams() );
		}
	}

	public void requestReadWrite( ReadWriteRequest request ) {
		sendMessage( new ReadWriteMessage( request.getMode() ), new ReadWriteCommand( request ) );
	}

	/**
	 * Asks the server for read-only access (the read-only access controller's token request): a
	 * read-only access message with a read-only state (any state but 0, which is read-write as
	 * ReadWriteCommand reads it). The replies go to the callback as login replies. The read-only
	 * state sent (1) is a placeholder until the server's is known.
	 */
	public String sendReadOnlyRequest( LoginCallback callback ) {
		return sendMessage( new ReadWriteMessage( 1 ), new LoginCommand( callback ) );
	}

	public void setConnecting( boolean connecting ) {
		this.connecting.set( connecting );
	}

	public Analytics getAnalytics() {
		return analytics;
	}

	public AllowedFeatures getAllowedFeatures() {
		return allowedFeatures;
	}

	public AllowedFeatures getStatus() {
		return allowedFeatures;
	}

	public boolean isReadOnly() {
		return allowedFeatures.isReadOnly();
	}

	public Record getRecordOnExchange( ComboContract conidEx, String exchange ) {
		return createRecord( conidEx, null, null, exchange );
	}

	public void sendAuthData( String type, byte[] data, String signature, Integer version ) {
		// Sent with no reply handler; any answer reaches whatever the dispatcher already has
		// registered for it.
		sendMessage( LoginMessage.authData( clientId, type, data, signature, version ), null );
	}

	public String requestPortfolio( PortfolioListener callback, boolean full ) {
		// The first flag tells the message whether a callback was given; the counters wrapper gets
		// the callback, null included.
		return sendMessage( PortfolioMessage.create( callback != null, full ), new RecentQuotesCounters( callback ) );
	}

	public boolean isConnecting() {
		return connecting.get();
	}

	public final long buildLoginMask( boolean switchToRw, LoginCredentials credentials, boolean connectWithSameClientId,
			boolean secureReconnect, SessionTokenHashes hashes ) {
		String message = String.format( "Auth p mask: switchToRW=%s, connectWithSameClientID=%s, realCreds=%s",
				Boolean.valueOf( switchToRw ), Boolean.valueOf( connectWithSameClientId ), credentials );
		// With switchToRw the whole block is skipped and the mask stays 0, so a read-write switch
		// claims no token in the login mask.
		long mask = 0L;
		// The finally block logs the text collected so far and the mask even when a token call
		// throws, which shows how far the decision got.
		try {
			if( !switchToRw ) {
				XYZSessionToken sessionToken = AlertController.getCurrentToken();
				XYZSessionTokenType type = authController.getSessionTokenType();
				// A TST PIN token on a secure reconnect sets the mask to 32 by assignment, not by
				// OR. The token data then comes from the credentials when they hold a TST token,
				// and otherwise from the current session token converted to that type.
				if( type == XYZSessionTokenType.TST_PIN_TOKEN && secureReconnect ) {
					mask = 32L;
					if( credentials.hasTstToken() ) {
						hashes.addToken( type, credentials.getTokenList().getTstToken().getData() );
					} else {
						hashes.addSessionToken( AuthTokenUtilities.convertToken( sessionToken, type ) );
					}
				}
				message = message + " tstTokeType=" + type;
				boolean hasSoftToken = credentials.hasSoftToken();
				// A new client id without a soft token offers only the credentials' preferred
				// token. When there is none, the mask keeps what the TST PIN step left.
				if( !connectWithSameClientId && !hasSoftToken ) {
					LoadedTokenData preferred = credentials.getPreferredToken();
					message = message + " prefT=" + preferred;
					if( preferred != null ) {
						mask |= preferred.getType().loginCustomMaskId();
						hashes.addToken( preferred.getType(), preferred.getData() );
					}
				} else {
					LoadedTokenDataList tokens = credentials.getTokenList();
					message = message + " k=" + ( sessionToken != null ? sessionToken.getType().name() : "null" );
					// On a secure reconnect a session token that is neither permanent nor TST
					// takes precedence. The credentials' soft token is used only when there is no
					// such session token.
					if( sessionToken != null && !sessionToken.getType().isPermanentOrTstToken() && secureReconnect ) {
						mask |= sessionToken.getType().loginCustomMaskId();
						hashes.addSessionToken( sessionToken );
					} else if( hasSoftToken && secureReconnect ) {
						LoadedTokenData softToken = tokens.getSoftToken();
						mask |= softToken.getType().loginCustomMaskId();
						hashes.addToken( softToken.getType(), softToken.getData() );
					}
					boolean hasPermanentToken = credentials.hasPermanentToken();
					// The && binds first, so this reads hasPermanentToken ||
					// (connectWithSameClientId && isPermanentTokenAvailable()).
					if( hasPermanentToken || connectWithSameClientId && authController.isPermanentTokenAvailable() ) {
						XYZSessionTokenType permType = XYZSessionTokenType.PERM_TOKEN;
						mask |= permType.loginCustomMaskId();
						// Stored permanent token data is preferred; without it the current session
						// token is converted to the permanent type.
						if( hasPermanentToken ) {
							LoadedTokenData permToken = credentials.getTokenList().getPermToken();
							hashes.addToken( permToken.getType(), permToken.getData() );
						} else {
							hashes.addSessionToken( AuthTokenUtilities.convertToken( sessionToken, permType ) );
						}
					}
					boolean hasTstToken;
					// TST tokens are claimed only on a secure reconnect; otherwise hasTstToken is
					// false, for the log only.
					if( secureReconnect ) {
						hasTstToken = credentials.hasTstToken();
						LoadedTokenDataList tstTokens = credentials.getTokenList();
						LoadedTokenData tstToken = tstTokens.getTstToken();
						if( hasTstToken ) {
							mask |= tstToken.getType().loginCustomMaskId();
							hashes.addToken( tstToken.getType(), tstToken.getData() );
						} else if( authController.isTstTokenAvailable() && BaseUtils.isPresent( tstTokens ) ) {
							XYZSessionTokenType tstType = XYZSessionTokenType.TST_TOKEN;
							mask |= tstType.loginCustomMaskId();
							hashes.addSessionToken( AuthTokenUtilities.convertToken( sessionToken, tstType ) );
							hasTstToken = true;
						}
					} else {
						hasTstToken = false;
					}
					message = message + String.format( " %s %s %s 'Secure reconnect' is %s", hasPermanentToken ? "has PST" : "no PST",
							hasTstToken ? "has TST" : "no TST", hasSoftToken ? "has ST" : "no ST", secureReconnect ? "ON" : "OFF" );
				}
			}
		} finally {
			logger.log( message + " mask=" + mask, true );
		}
		return mask;
	}

	public Record getRecordForDetails( ContractDetails details ) {
		return createRecord( details.getConidEx(), SecType.fromCode( details.getSecTypeCode() ), null, null );
	}

	public void setDisconnecting( boolean disconnecting ) {
		this.disconnecting = disconnecting;
	}

	public String sendOrderChange( String orderXml, char orderAction, JSONObject mandatoryCapabilities, OrderCallback onOrderReply ) {
		// The same as sendOrderWithDetails with no source info and no gateway flag.
		return sendOrderWithDetails( orderXml, orderAction, mandatoryCapabilities, onOrderReply, null, null );
	}

	public long getPingTimeout() {
		return pingTimeout;
	}

	public AllocationAccount getFallbackAccount() {
		return fallbackAccount;
	}

	public Record getRecordByConidEx( String conidEx ) {
		// Wraps the raw conidEx in a ComboContract; no sec type or exchange is applied.
		return getRecordOnExchange( new ComboContract( conidEx ), null );
	}

	public boolean isDisconnecting() {
		return disconnecting;
	}

	public String sendOrderWithDetails( String orderXml, char orderAction, JSONObject mandatoryCapabilities, OrderCallback replyProcessor,
			SourceInfo sourceInfo, Boolean primaryViaGateway ) {
		// Returns the request id, or null when nothing was sent; replies go through the adapter to
		// replyProcessor.
		return sendMessage( OrderMessage.create( orderXml, orderAction, mandatoryCapabilities, sourceInfo, primaryViaGateway ),
				new OrderRequestAdapter( replyProcessor ) );
	}

	public void setBlocked( boolean blocked ) {
		this.blocked = blocked;
	}

	public final MarketDataCommand getScannerMarketDataCommand() {
		// Created on first use and then kept. Its status is 2, against 1 for the general market
		// data command. It is not registered through setCommand: subscribeScanner and
		// subscribeScannerByName install it as the dispatcher's scanner data processor instead.
		MarketDataCommand command = scannerMarketDataCommand;
		if( command == null ) {
			command = new MarketDataCommand( new MarketDataCallback() {
				@Override
				public void onError( String reason ) {
					logger.err( "ScannerMarketDataCommand.fail: " + reason );
				}

				@Override
				public void onResponse( MarketDataRequest response ) {
					// Scanner market data goes into the shared row group, not into the market data
					// manager.
					getRowGroup().applyUpdates( response );
				}

				@Override
				public int getStatus() {
					return 2;
				}
			} );
			scannerMarketDataCommand = command;
		}
		return command;
	}

	public void parseAndUpdatePendingAccounts( String msg ) {
		AllocationDataHolder holder = allocationDataHolder;
		if( holder != null ) {
			// parsePending returns only the accounts it changed, and each of them is announced to
			// the account update listeners by a separate posted task.
			for( AllocationAccount changed : holder.parsePending( msg ) ) {
				notifyAccountUpdated( changed );
			}
		} else {
			logger.err( "Control.parseAndUpdatePendingAccounts: no Allocation holder available." );
		}
	}

	public String requestScannerData( ScannerDetails params, ScannerResultCallback callback ) {
		// Without a dispatcher no message is sent and null is returned; the callback is not told.
		if( getDispatcher() == null ) {
			return null;
		}
		ScannerCommand scannerListener = new ScannerCommand( new ScannerCallback() {
			@Override
			public void onFail( String[] problems ) {
				callback.onFail( problems );
			}

			@Override
			public void onData( RowGroupMessage notification ) {
				// The row group is loaded before the callback runs, so the callback and any later
				// getRowGroup call see the same rows.
				getRowGroup().load( notification );
				callback.onResult( RowGroup.extractContracts( notification ) );
			}
		} );
		return sendMessage( ContractRequest.forContract( params ), scannerListener );
	}

	public final synchronized void startPinging( long sleepTime, long heartbeatTimeout, String command, boolean force ) {
		// Synchronized with trySendPingMessage. A thread starts only while connected and none is
		// running. A running thread keeps its own sleep time and timeout, and force only
		// suppresses the error log.
		if( logger.extLogEnabled() ) {
			logger.log( "startPinging: sleepTime=" + sleepTime + ", heartbeatTimeout=" + heartbeatTimeout );
		}
		if( connected ) {
			if( pingThread == null ) {
				PingThread thread = new PingThread( sleepTime, heartbeatTimeout, command );
				if( logger.extLogEnabled() ) {
					logger.log( " start ping with " + sleepTime + " delay" );
				}
				thread.start();
				pingThread = thread;
			} else if( !force ) {
				logger.err( "Can't start pinging, already pinging" );
			}
		} else {
			logger.err( "Can't start pinging, not connected" );
		}
	}

	public boolean isBlocked() {
		return blocked;
	}

	public final RowGroup getRowGroup() {
		// Created lazily; unsubscribeScanner sets the field to null, so the next scanner starts
		// with an empty group.
		RowGroup results = rowGroup;
		if( results == null ) {
			results = new RowGroup();
			rowGroup = results;
		}
		return results;
	}

	public PortfolioStore getPortfolioStore() {
		return portfolioStore;
	}

	public void subscribeScanner( ScannerDetails params, ScannerSubscriptionCallback callback ) {
		FixDispatcher dispatcher = getDispatcher();
		if( dispatcher == null ) {
			return;
		}
		// The listener reloads the shared row group on each data message and passes its items,
		// subtitle and title to the callback.
		ScannerCommand scannerListener = createScannerListener( callback );
		ContractRequest command = ContractRequest.forContract( params );
		// The scanner data processor is set before the request goes out, so streaming updates that
		// follow the reply reach the row group.
		dispatcher.setScannerDataProcessor( getScannerMarketDataCommand() );
		sendMessage( command, scannerListener );
	}

	public final void stopPinging() {
		if( logger.extLogEnabled() ) {
			logger.log( "stopPinging" );
		}
		// The field is cleared after destroy, so a later startPinging can start a new thread.
		PingThread thread = pingThread;
		if( thread != null ) {
			thread.destroy();
			pingThread = null;
		}
	}

	/** The number of the selected account; null while none is selected. */
	public String selectedAccountId() {
		AllocationAccount current = account;
		return current == null ? null : current.getAccountNumber();
	}

	public String getAlternateAccountId() {
		return alternateAccountId;
	}

	public Record getSnapshotRecord( String conidEx ) {
		return getSnapshotRequestManager().findRecord( conidEx );
	}

	public void setPortfolioStore( PortfolioStore portfolioStore ) {
		this.portfolioStore = portfolioStore;
	}

	public void subscribeScannerByName( String scannerName, ScannerSubscriptionCallback callback ) {
		FixDispatcher dispatcher = getDispatcher();
		if( dispatcher == null ) {
			return;
		}
		ScannerCommand scannerListener = createScannerListener( callback );
		// The same as subscribeScanner, except the request names the scanner instead of carrying
		// full details.
		ContractRequest command = ContractRequest.forSymbol( scannerName );
		dispatcher.setScannerDataProcessor( getScannerMarketDataCommand() );
		sendMessage( command, scannerListener );
	}

	public CloudStorage getCloudStorage() {
		return cloudStorage;
	}

	public void changeDevice() {
		// The login sets this task. cleanUp, clearSessionAttributes and resetLoginState clear it,
		// so a change-device request outside a login is only logged.
		Runnable task = changeDeviceTask;
		if( task != null ) {
			logger.log( ".changeDevice: requested 2-nd factor auth 'Change Device'", true );
			task.run();
		} else {
			logger.err( "Control.changeDevice failed due missing task" );
		}
	}

	public SnapshotRequestManager getSnapshotRequestManager() {
		// Created lazily; resetManagers drops it along with the other two managers, and the next
		// call builds a new one.
		SnapshotRequestManager manager = this.snapshotRequestManager;
		if( manager == null ) {
			manager = new SnapshotRequestManager();
			this.snapshotRequestManager = manager;
		}
		return manager;
	}

	public PdfRequestManager getRedirectInfo() {
		return redirectInfo;
	}

	public String requestInstrumentGroups( String secType, InstrumentGroupsCommand.Callback callback ) {
		return sendMessage( new InstrumentGroupsMessage( secType ), new InstrumentGroupsCommand( callback ) );
	}

	public String getCellName() {
		return cellName;
	}

	public CapabilityRegistry getCapabilityRegistry() {
		return capabilityRegistry;
	}

	public MarketDataManager getUnderlyingMarketData() {
		MarketDataManager manager = this.underlyingMarketDataManager;
		// Created lazily as an UnderlyingMarketDataManager; records marked as underlying get their
		// market data through it.
		if( manager == null ) {
			manager = new UnderlyingMarketDataManager();
			this.underlyingMarketDataManager = manager;
		}
		return manager;
	}

	public String getLastContext() {
		return lastContext;
	}

	/** Asks for the filters of a scanner, named by its settings group; the reply goes to the callback. */
	public String requestScannerFilters( String filtersGroup, FiltersHandler.FiltersCallback callback ) {
		return sendMessage( new SdSettingsBasic( filtersGroup ), new FiltersHandler( callback ) );
	}

	/** Asks for the scanner settings (the instrument columns, and the saved entries when withEntries is set); the reply goes to the callback. */
	public String loadSettings( boolean withEntries, app.store.AlertData callback ) {
		return sendMessage( app.store.ScannerSettingsMessage.create( withEntries ), new app.store.ScannerSettingsHandler( callback ) );
	}

	public void requestFilters( boolean all, FilterCallback callback ) {
		FilterCommand command = new FilterCommand( callback );
		sendMessage( FilterMessage.create( all ), command );
	}

	public String getRegionName() {
		return regionName;
	}

	public void updateLastLogin() {
		// Does nothing once loggedIn is false, so the disconnect paths call it before they clear
		// loggedIn.
		if( loggedIn ) {
			getSessionMonitor().getInactivityTimer().pause();
			lastPingTime = System.currentTimeMillis();
		}
	}

	/** The session's market data entitlement. */
	public final MarketDataSettings marketDataSettings = new MarketDataSettings();
	public StatusRequester statusRequester;

	public MarketDataSettings marketDataSettings() {
		return marketDataSettings;
	}

	public StatusRequester getStatusRequester() {
		// Created lazily and bound to this Control.
		if( statusRequester == null ) {
			statusRequester = new StatusRequester( this );
		}
		return statusRequester;
	}

	public TelemetryManager getTelemetryManager() {
		if( telemetryManager == null ) {
			telemetryManager = new TelemetryManager();
		}
		return telemetryManager;
	}

	public String getPendingUser() {
		return pendingUser;
	}

	public String getPendingNotificationId() {
		return pendingNotificationId;
	}

	public void setPendingNotificationId(String notificationId) {
		pendingNotificationId = notificationId;
	}

	public String requestInstruments( String secType, String[] groupIds, InstrumentsHandler.InstrumentsCallback callback ) {
		// A JSONException while the message is built goes to the callback's onError and gives
		// null; no message is sent.
		try {
			return sendMessage( new InstrumentsMessage( secType, groupIds ), new InstrumentsHandler( callback ) );
		} catch( JSONException e ) {
			callback.onError( "Failed to create message to send. Reason: " + e.getMessage() );
			return null;
		}
	}

	public String getFarmName() {
		return farmName;
	}

	public void setSnapshotModeAll( boolean on ) {
		// Only managers that already exist are switched; none is created, so a manager made later
		// starts in its own default mode.
		MarketDataManager manager = this.marketDataManager;
		if( manager != null ) {
			manager.setSnapshotMode( on );
		}
		MarketDataManager underlying = this.underlyingMarketDataManager;
		if( underlying != null ) {
			underlying.setSnapshotMode( on );
		}
		SnapshotRequestManager snapshots = this.snapshotRequestManager;
		if( snapshots != null ) {
			snapshots.setSnapshotMode( on );
		}
	}

	/** Replaces the user name of the credentials when a substitute user is set. */
	public final LoginCredentials applySubstituteUser( LoginCredentials credentials ) {
		// A substitute gets new credentials that carry over the password, token list and paper
		// flag; the credentials passed in are not changed.
		return substituteUser != null
				? new LoginCredentials( substituteUser, credentials.getPassword(), credentials.getTokenList(), credentials.isPaperTrading() )
				: credentials;
	}

	public final long buildXyzMask( boolean switchToRw, boolean reconnecting, boolean forceAuth, boolean xyzAuthEnabled,
			boolean hasPermToken, boolean hasTstToken, MobileAuthParams params, boolean secureReconnect ) {
		boolean authDisabled = params.isAuthDisabled();
		long mask = 0L;
		// Disabled auth short-circuits everything else and yields 0.
		if( authDisabled ) {
			return 0L;
		}
		// A read-write switch claims the tokens the controller holds: TST and permanent when
		// present, plus the soft token when SecureFeatures is on. With both tokens held and secure
		// features off the result is TST | PERM.
		if( switchToRw ) {
			if( hasTstToken ) {
				mask = XYZSessionTokenType.TST_TOKEN.xyzMaskId();
			}
			if( hasPermToken ) {
				mask |= XYZSessionTokenType.PERM_TOKEN.xyzMaskId();
			}
			return SecureFeatures.isEnabled() ? mask | XYZSessionTokenType.SOFT_TOKEN.xyzMaskId() : mask;
		}
		// A secure reconnect that must have a soft token but holds none asks for the soft token
		// alone, dropping permanent and TST.
		if( secureReconnect && params.isSoftTokenRequired() && !params.hasSoftToken() ) {
			return XYZSessionTokenType.SOFT_TOKEN.xyzMaskId();
		}
		// Parsed as (reconnecting && !forceAuth) || !xyzAuthEnabled, so a plain reconnect, or auth
		// being off, claims nothing.
		if( reconnecting && !forceAuth || !xyzAuthEnabled ) {
			return 0L;
		}
		// Otherwise the permanent token is always claimed, TST is added when held, and the soft
		// token is added when SecureFeatures is on.
		long result = XYZSessionTokenType.PERM_TOKEN.xyzMaskId();
		if( hasTstToken ) {
			result |= XYZSessionTokenType.TST_TOKEN.xyzMaskId();
		}
		return SecureFeatures.isEnabled() ? result | XYZSessionTokenType.SOFT_TOKEN.xyzMaskId() : result;
	}

	public void requestSign( VectorList data, SignCallback callback ) {
		sendMessage( SignMessage.create( data ), new SignCallbackAdapter( callback ) );
	}

	public AllocationAccount getSecondaryAccountObject() {
		return secondaryAccountObject;
	}

	/** The account SSO requests are made for: the allocation's primary account, set by the login (LoginListener.applyLogin). */
	public AllocationAccount baseSsoAccount;

	public AllocationAccount getBaseSsoAccount() {
		return baseSsoAccount;
	}

	public final void disconnectCleanup() {
		// cleanUp(false) keeps the dispatcher's registrations and the queued connect tasks; only
		// the session tracker is told in addition.
		cleanUp( false );
		SessionTracker.instance().onConnectionReset();
	}

	public void putAccountSettings( String accountName, Map<String, String> settings ) {
		perAccountSettings.put( accountName, settings );
	}

	public void requestOptionChain( String conid, SecType secType, String exchange, ChainListener callback ) {
		sendMessage( ContractSearchRequest.buildSearchRequest( conid, secType, exchange ), new PromptResponseHandler( callback ) );
	}

	public void setSecondaryAccountObject( AllocationAccount secondaryAccountObject ) {
		this.secondaryAccountObject = secondaryAccountObject;
	}

	public final void cleanUp( boolean newConnection ) {
		// Caches are cleared before the ping thread stops and the dispatcher is cleaned, so
		// nothing served after this reads data from the old connection.
		PersistentCache.clear();
		ChartCache.clear();
		stopPinging();
		// The dispatcher is cleaned only when a new connection follows.
		cleanupDispatcher( newConnection );
		sessionTag = null;
		accountLabel = null;
		userLabel = null;
		secureFlag = null;
		clearConidHalts();
		if( newConnection ) {
			connectTasks.clear();
		}
		changeDeviceTask = null;
		resumeTask = null;
		// The allocation holder is told this is a disconnect clean-up, unlike the logout clean-up
		// in clearSessionAttributes.
		allocationDataHolder.cleanUp( AllocationDataHolder.CleanUpCommand.CLEAN_ON_DISCONNECT );
		AuthController controller = authController;
		if( controller != null ) {
			// The auth controller is told last, after this Control's own state is cleared.
			controller.onDisconnect();
		}
	}

	public boolean hasPendingAccount() {
		AllocationDataHolder holder = allocationDataHolder;
		List<AllocationAccount> accounts;
		if( holder != null ) {
			accounts = holder.getAccounts();
		} else {
			accounts = null;
		}
		// An absent or empty account list gives false; otherwise the first pending account gives
		// true.
		if( !CommonUtils2.isEmpty( accounts ) ) {
			for( int i = 0; i < accounts.size(); i++ ) {
				if( accounts.get( i ).isPending() ) {
					return true;
				}
			}
		}
		return false;
	}

	public Integer getPendingSessionId() {
		return pendingSessionId;
	}

	public String requestSecTypes( SecTypesCommand.Callback callback ) {
		return sendMessage( SecTypeRequest.buildSecTypeRequest(), new SecTypesCommand( callback ) );
	}

	public void requestProductDefaults( ProductDefaultsRequest request, OrderDefaultsCallback callback ) {
		sendMessage( OrderDefaultsMessage.forProduct( request ), new OrderDefaultsCommand( callback ) );
	}

	public void clearConidHalts() {
		// Takes the same lock as onContractHalted, so a halt that arrives during the clear is
		// either cleared with the rest or recorded afterwards.
		synchronized( haltedConIds ) {
			haltedConIds.clear();
		}
	}

	public boolean isReconnecting() {
		return reconnecting;
	}

	/** Set once the feature intro of the session was shown and closed. */
	public boolean featureIntroChecked;

	public void setFeatureIntroChecked( boolean featureIntroChecked ) {
		this.featureIntroChecked = featureIntroChecked;
	}

	/** The server's copy of the MTA alert, as last received, before any local edits. */
	public alert.AlertInfo mtaAlert;

	public void storeMtaAlert( alert.AlertInfo mtaAlert ) {
		this.mtaAlert = mtaAlert;
		// A null alert parses null defaults, so conditionsModel is set to whatever
		// ConditionsModel.parse returns for no input.
		conditionsModel = defaults.ConditionsModel.parse( mtaAlert != null ? mtaAlert.getMtaDefaults() : null );
	}

	public String searchContracts( String pattern, ContractMessage.SearchBy searchBy, String secType, ChainListener callback,
			ContractMessage.SearchType searchType, String exchange, String filter ) {
		PromptResponseHandler command = new PromptResponseHandler( callback );
		return sendMessage( ContractMessage.create( pattern, false, searchBy, secType, searchType, exchange, filter ), command );
	}

	public void requestOrderDefaults( OrderDefaultsRequest request, OrderDefaultsCallback callback ) {
		sendMessage( OrderDefaultsMessage.forOrder( request ), new OrderDefaultsCommand( callback ) );
	}

	/** The connection came back and reconnect handling starts: the session counts as reconnecting. */
	public void onReconnectStarted() {
		reconnecting = true;
	}

	public void clearReconnecting() {
		reconnecting = false;
	}

	public void scheduleLoginTask( Runnable task ) {
		// authController is used without a check, so every account notification that comes through
		// here needs an auth controller set first.
		authController.scheduleTask( task );
	}

	/**
	 * Synchronized together with resetManagers, so a reset and a lazy creation do not interleave;
	 * the next call after a reset builds a new manager.
	 */
	public synchronized MarketDataManager getMarketDataManager() {
		if( marketDataManager == null ) {
			marketDataManager = new MarketDataManager();
		}
		return marketDataManager;
	}

	public void requestTrades( String exchange, String accountId, SourceInfo sourceInfo, TradeBatchListener callback ) {
		TradeBatchListenerAdapter command = new TradeBatchListenerAdapter( callback );
		// No request id is returned; the adapter passes trade batches to the callback.
		sendMessage( TradesMessage.create( exchange, accountId, sourceInfo ), command );
	}

	/** Looks up one trade by its key, with the given fields; the listener hears the trade. */
	public void requestTradeDetails( String tradeKey, String ticker, app.columnids.FlagSet fields, trade.TradeListener listener ) {
		// The adapter passes the looked-up trade to the listener; no request id is returned.
		sendMessage( trade.TradeLookupRequest.createLookup( tradeKey, ticker, fields ), new trade.TradeListenerAdapter( listener ) );
	}

	public void requestSnapshotWith( String conidEx, SnapshotCallback callback, SnapshotType type ) {
		// The snapshot type is passed through unchanged; a TIMESTAMPED type stamps the record's
		// request time in sendSnapshotRequest.
		sendSnapshotRequest( conidEx, callback, type );
	}

	public final void clearSessionAttributes( LogoutParams params ) {
		logger.log( ".clearSessionAttribs params: " + params );
		serverName = null;
		loggedIn = false;
		// Re-authentication only sets needsRefresh; a logout without it keeps the current value.
		if( params.needsReauth() ) {
			needsRefresh = true;
		}
		alternateAccountId = null;
		// keepSession keeps the selected account, the secondary account object and the allocation
		// holder's data. The fallback account, user name, tokens and portfolios are cleared in
		// every case.
		if( !params.keepSession() ) {
			account = null;
			secondaryAccountObject = null;
			allocationDataHolder.cleanUp( AllocationDataHolder.CleanUpCommand.CLEAN_ON_LOGOUT );
		}
		fallbackAccount = null;
		userName = null;
		sessionTokens = "";
		pendingUser = null;
		allowedFeatures.clear();
		timeSeriesManager.reset();
		cloudStorage = null;
		redirectTarget = null;
		contractRequestQueue.clear();
		mainPortfolio = null;
		optionExercisePortfolio = null;
		totalsPortfolio = null;
		portfolioStore = null;
		disconnecting = false;
		connecting.set( false );
		orderPending = false;
		SecureDeviceState.reset();
		ClarificationCache.getInstance().reset();
		SessionDataCache.instance().clear();
		SessionStateRegistry.instance().clear();
		changeDeviceTask = null;
		resumeTask = null;
		pendingCommand = null;
		userInfo = null;
		AppInitState.reset();
		// The session listeners are told last, once every field above has been cleared.
		SessionListeners.instance().notifyListeners( SessionListeners::onSessionReset );
	}

	public boolean isAccountChangePending() {
		return accountChangePending;
	}

	/** The action runs on every connect and disconnect until it is removed. */
	public void addListener( app.connection.logic.Action action ) {
		connectionActions.add( action );
	}

	public void removeListener( app.connection.logic.Action action ) {
		connectionActions.remove( action );
	}

	private void fireConnectionActions() {
		// Called from the connection listener after each connect and disconnect has updated this
		// Control's flags.
		for( app.connection.logic.Action action : connectionActions ) {
			action.execute();
		}
	}

	public void removeAccountListener( AccountSelectionListener listener ) {
		accountListeners.remove( listener );
		// The count is logged after removal, whether or not the listener was registered.
		logger.log( "AccountListeners count(remove):" + accountListeners.size() + ":" + listener, true );
	}

	public String requestTradesForFilter( String exchange, SecurityType secType, int days, String symbol, String side,
			long startTime, TradeBatchListener callback ) {
		TradeBatchListenerAdapter command = new TradeBatchListenerAdapter( callback );
		// Returns the request id, or null when nothing was sent.
		return sendMessage( FilteredTradesMessage.create( exchange, secType, days, symbol, side, startTime ), command );
	}

	public void requestPositions( AllocationAccount selectedAccount, Record record, OrderCallbackSink callback ) {
		// The trailing true marks this as a request for the given record; requestAccountPositions
		// sends false with no record.
		sendMessage( PositionsMessage.create( selectedAccount, record, true ), new PositionCallbackAdapter( callback ) );
	}

	public void enqueueConnectTask( ConnectionParams params ) {
		// Each call queues a new task, even for params that are already queued.
		connectTasks.add( new ConnectTask( params ) );
	}

	public void setOrderPending( boolean orderPending ) {
		this.orderPending = orderPending;
	}

	public void removeCommand( String commandId ) {
		// Without a dispatcher there is nothing to remove, and the call does nothing.
		FixDispatcher dispatcher = getDispatcher();
		if( dispatcher != null ) {
			dispatcher.removeCommand( commandId );
		}
	}

	public void resetLastPingTime() {
		// Zero stands for no ping yet; updateLastLogin stamps the current time.
		lastPingTime = 0L;
	}

	/**
	 * Drops what the previous login left before a new one is sent: its changeDevice and resume
	 * tasks (as cleanUp does) and its send time (0 until a login is sent, as the fast-drop check
	 * reads it).
	 */
	public void resetLoginState() {
		changeDeviceTask = null;
		resumeTask = null;
		loginSentTime = 0L;
	}

	/** Clears the pending flags of the session to their initial false. */
	public void resetPendingFlags() {
		accountChangePending = false;
		logoutPending = false;
		secondaryLoginPending = false;
		orderPending = false;
		pendingSecondFactor = false;
	}

	public boolean isSwitchToRw() {
		return switchToRw;
	}

	public AppConnection getConnection() {
		return connection;
	}

	public boolean isOrderPending() {
		return orderPending;
	}

	public void removeServiceListener( ServiceListener listener ) {
		serviceListeners.remove( listener );
	}

	public final synchronized void resetManagers() {
		// The managers are only dropped here; their records and subscriptions are not cancelled,
		// and the getters build new managers on demand.
		marketDataManager = null;
		underlyingMarketDataManager = null;
		snapshotRequestManager = null;
	}

	public TimeSeriesManager getTimeSeriesManager() {
		return timeSeriesManager;
	}

	public void setConnectionListener( ConnectionListener listener ) {
		connectionListener = listener;
	}

	public boolean isConnected() {
		return connected;
	}

	public final String requestAccountChange( AllocationAccount newAccount, AccountChangeCallback callback ) {
		// The account number is read without a check, so newAccount must not be null.
		return sendMessage( AccountChangeMessage.create( newAccount.getAccountNumber() ), new AccountChangeCommand( callback ) );
	}

	public final void resetServices() {
		logger.log( ".resetServices", true );
		// The service listeners hear the change even when the list was already empty.
		sessionTokens = "";
		notifyServiceListeners();
	}

	public StringList getStringList() {
		return stringList;
	}

	public void setHaltListener( HaltListener listener ) {
		haltListener = listener;
	}

	public boolean isWaitingForLogin() {
		return waitingForLogin;
	}

	public String requestAccountQuery( AllocationAccount selectedAccount, String query, AccountErrorListener callback ) {
		// The account must not be null; the forwarder passes errors to the callback.
		return sendMessage( AccountQueryMessage.create( selectedAccount.getAccountNumber(), query ), new AccountEventForwarder( callback ) );
	}

	public void resetSettingsBuilder() {
		settingsBuilder = null;
	}

	public synchronized void trySendPingMessage() {
		// Synchronized with startPinging. The ping is sent only when the thread judges the
		// connection idle, and an error is logged when not connected or no thread runs.
		if( connected ) {
			PingThread thread = pingThread;
			if( thread != null ) {
				thread.pingIfIdle();
				if( logger.extLogEnabled() ) {
					logger.log( ".trySendPingMessage done" );
				}
			} else {
				logger.err( "Can't start pinging, PingThread is null" );
			}
		} else {
			logger.err( "Can't start pinging, not connected" );
		}
	}

	/** The one alerts store of the session, made when first asked for. */
	public synchronized AlertsStorage getAlertsStorage() {
		if( alertsStorage == null ) {
			alertsStorage = new AlertsStorage();
		}
		return alertsStorage;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void requestLegsMarketData( Record record ) {
		List<Record> legs = new ArrayList<>();
		// Each leg record is kept under the combo and the combo's exchange; the legs' requests
		// then go out together with the combo's.
		for( ComboContract.ComboLeg leg : record.getContract().getLegs() ) {
			legs.add( getLegRecord( leg.contract, record.getContract(), record.getExchange() ) );
		}
		requestRecordMarketData( true, legs, record );
	}

	public void clearSubstituteUser() {
		substituteUser = null;
	}

	public UPortfolio getOrCreatePortfolio( AllocationAccount selectedAccount, UPortfolioType type ) {
		UPortfolio portfolio = getPortfolio( type );
		// The kept portfolio is reused only when it has an account equal to the selected one and
		// the same type. Example: a main portfolio for account A asked for account B is replaced
		// by a new one.
		if( portfolio == null || portfolio.getAccount() == null || !portfolio.getAccount().equals( selectedAccount ) || !portfolio.getType().equals( type ) ) {
			portfolio = new UPortfolio( selectedAccount, type );
			// A new portfolio takes the slot of its type, so any other type falls into the main
			// slot, as getPortfolio reads it.
			if( type == UPortfolioType.TOTALS_ONLY ) {
				totalsPortfolio = portfolio;
			} else if( type == UPortfolioType.OPTION_EXERCISE ) {
				optionExercisePortfolio = portfolio;
			} else {
				mainPortfolio = portfolio;
			}
		}
		return portfolio;
	}

	public StyleController getStyleController() {
		StyleController controller = styleController;
		// The first call creates the controller; each later call resets the kept one before
		// returning it, so callers always get freshly reset styles.
		if( controller == null ) {
			controller = new StyleController();
			styleController = controller;
		} else {
			controller.reset();
		}
		return controller;
	}

	public final long buildTokenMask( LoginCredentials credentials ) {
		XYZSessionToken sessionToken = AlertController.getCurrentToken();
		long mask = 0L;
		// A session token that is neither permanent nor TST claims the soft token slot; without
		// one, the credentials' soft token type is used when they hold it.
		if( sessionToken != null && !sessionToken.getType().isPermanentOrTstToken() ) {
			mask = XYZSessionTokenType.SOFT_TOKEN.xyzMaskId();
		} else if( credentials.hasSoftToken() ) {
			mask = credentials.getTokenList().getSoftToken().getType().xyzMaskId();
		}
		// Permanent and TST are added when either the credentials or the auth controller hold
		// them; authController must be set.
		if( credentials.hasPermanentToken() || authController.isPermanentTokenStored() ) {
			mask |= XYZSessionTokenType.PERM_TOKEN.xyzMaskId();
		}
		return credentials.hasTstToken() || authController.isTstTokenAvailable() ? mask | XYZSessionTokenType.TST_TOKEN.xyzMaskId() : mask;
	}

	public final void sendMarketDataRequest( AllocationAccount selectedAccount, List<MarketRequest> requests ) {
		// The account must not be null; every market data request goes to the shared command from
		// getMarketDataCommand.
		sendMessage( MarketDataRequest.create( selectedAccount.getAccountNumber(), requests ), getMarketDataCommand() );
	}

	public void setRwSwitchHandler( RwSwitchHandler handler ) {
		rwSwitchHandler = handler;
	}

	public UPortfolio getPortfolio( UPortfolioType type ) {
		// Any type other than TOTALS_ONLY and OPTION_EXERCISE reads the main portfolio.
		return type == UPortfolioType.TOTALS_ONLY ? totalsPortfolio : type == UPortfolioType.OPTION_EXERCISE ? optionExercisePortfolio : mainPortfolio;
	}

	public final ConnectionListener createConnectionListener( ConnectionParams params, Connection source ) {
		// The wrapper reads connectionListener anew on every event, so a listener set after the
		// connection started still hears later events.
		return new ConnectionListener() {
			@Override
			public void onRetry() {
				ConnectionListener listener = connectionListener;
				if( listener != null ) {
					listener.onRetry();
				}
			}

			@Override
			public void onError( String msg ) {
				ConnectionCallback callback = connectionListener;
				if( callback != null ) {
					callback.onError( msg );
				}
			}

			@Override
			public boolean isReady() {
				ConnectionListener listener = connectionListener;
				return listener != null && listener.isReady();
			}

			@Override
			public void onIdle() {
				ConnectionCallback callback = connectionListener;
				if( callback != null ) {
					callback.onIdle();
				}
			}

			@Override
			public void onConnected( long gatewayVersion, boolean tempBan ) {
				if( logger.extLogEnabled() ) {
					logger.log( ".connect.onConnected " + gatewayVersion );
				}
				// The flags are set and the dispatcher started before the app listener hears of
				// the connection, so sendMessage works inside its onConnected.
				connected = true;
				connectedTime = System.currentTimeMillis();
				// The dispatcher must be active before doSecureConnect, which reads the active
				// dispatcher to build its message.
				source.startDispatcher();
				ConnectionListener listener = connectionListener;
				if( listener != null ) {
					listener.onConnected( gatewayVersion, tempBan );
				}
				// The app's own secure connect comes first where the connection encrypts; the
				// login follows once it is ready (onSecureConnect).
				if( params.usesEncryption() ) {
					doSecureConnect();
				}
				fireConnectionActions();
			}

			@Override
			public void onDisconnected( DisconnectReason reason, Connection connection ) {
				logger.log( ".connect.onDisconnected() error=" + reason, true );
				// updateLastLogin runs while loggedIn still holds its old value; once it has been
				// cleared, the call would do nothing.
				connectedTime = Long.MAX_VALUE;
				updateLastLogin();
				if( reason.hasErrorCode() ) {
					SessionTracker.instance().onDisconnectError( reason.getErrorCode() );
				}
				getTelemetryManager().onDisconnected();
				// The old flags are saved before they are cleared, because the drop checks below
				// depend on the state before the disconnect.
				boolean wasConnected = connected;
				boolean wasLoggedIn = loggedIn;
				connected = false;
				loggedIn = false;
				if( wasConnected ) {
					AppConfig.getInstance().refreshSignal();
				}
				// Whether the dispatcher counts as ready after the disconnect depends on the auth
				// controller's session state; with no controller it is false.
				dispatcherReady = authController != null && authController.isSessionActive();
				logoutPending = false;
				disconnectCleanup();
				resetServices();
				fireConnectionActions();
				AuthController controller = authController;
				DisconnectReason result = null;
				// A quick drop after the login was sent is checked for: the connection was up, the
				// login was not answered, the login time is set, it is not a reconnect and not a
				// probe. Example: a drop 1200 ms after sending is under 2500 ms, so with xyz auth
				// on and no user action the dispatcher stops and the reason becomes null.
				if( wasConnected && !wasLoggedIn && reason.isConnectionDrop() && loginSentTime != 0L && !reconnecting && !params.isProbe() ) {
					long delta = System.currentTimeMillis() - loginSentTime;
					boolean xyzAuthEnabled = controller != null && controller.isXyzAuthEnabled();
					if( delta < 2500L && !reason.isUserInitiated() && xyzAuthEnabled ) {
						CommonUtils2.logWarning( "connection is dropped in " + delta + "ms after sending login msg" );
						MessageDispatcher dispatcher = connection.getActiveDispatcher();
						if( dispatcher != null ) {
							dispatcher.shutdown();
							reason = null;
						}
					}
				}
				// When the controller forbids reconnecting, the dispatcher is stopped. The reason
				// is passed on only if there was no dispatcher to stop, so the app listener sees
				// null otherwise.
				if( reason != null && reason.isReconnect() && controller != null && !controller.isReconnectAllowed() ) {
					logger.err( "Finish connection. Reconnect is not allowed" );
					if( !finishDispatcherConnection( connection ) ) {
						result = reason;
					}
				} else {
					result = reason;
				}
				// The connect logic hears of a dropped login only when the reason it passes on
				// still asks for a reconnect.
				if( wasConnected && !wasLoggedIn && loginSentTime != 0L && result != null && result.isReconnect() ) {
					BaseConnectLogic.getCurrentLogic().onLoginDropped();
				}
				ConnectionListener listener = connectionListener;
				if( listener != null ) {
					listener.onDisconnected( result, connection );
				}
				// Error code 4 also triggers onRetry, after the app listener has heard
				// onDisconnected.
				if( result != null && result.getErrorCode() == 4 ) {
					onRetry();
				}
			}

			@Override
			public void onUnsupportedVersions( ValueList versions ) {
				ConnectionCallback callback = connectionListener;
				if( callback != null ) {
					callback.onUnsupportedVersions( versions );
				}
			}

			/** Stops the dispatcher of the connection; returns true if there was one. */
			public final boolean finishDispatcherConnection( Connection connection ) {
				MessageDispatcher dispatcher = connection.getActiveDispatcher();
				if( dispatcher != null ) {
					dispatcher.shutdown();
				}
				return dispatcher != null;
			}

			@Override
			public void log( String msg ) {
				if( logger.extLogEnabled() ) {
					logger.log( ".connect.log " + msg );
				}
				ConnectionListener listener = connectionListener;
				if( listener != null ) {
					listener.log( msg );
				}
			}

			@Override
			public void onRedirect( String serverName ) {
				ConnectionListener listener = connectionListener;
				if( listener != null ) {
					listener.onRedirect( serverName );
				}
			}

			@Override
			public void onSecureConnect() {
				ConnectionListener listener = connectionListener;
				if( listener != null ) {
					listener.onSecureConnect();
				}
			}

			@Override
			public void onAuthError( AuthError error ) {
				ConnectionListener listener = connectionListener;
				if( listener != null ) {
					listener.onAuthError( error );
				}
			}
		};
	}

	public long getLastPingTime() {
		return lastPingTime;
	}

	public void requestMarketData( Record record ) {
		// The same as the legs form, with no legs.
		requestRecordMarketData( false, new ArrayList<>(), record );
	}

	/** The record's market data, requested for the named screen context. */
	public void requestMarketData( Record record, String context ) {
		logger.log( ".requestMarketData context=" + context + " conidEx=" + record.getConidEx() );
		requestMarketData( record );
	}

	public void runFixMessageTimer( String subscriptionId, long ms ) {
		// Without a dispatcher the timer is not started, and the call only logs.
		FixDispatcher dispatcher = getDispatcher();
		if( dispatcher != null ) {
			dispatcher.startTimeout( subscriptionId, ms );
		} else {
			logger.err( "Can't run FixmessageTimer: Dispatcher is null" );
		}
	}

	public void unsetCommand( Command command ) {
		FixDispatcher dispatcher = getDispatcher();
		if( dispatcher != null ) {
			dispatcher.unregisterProcessor( command );
		} else {
			logger.err( "Can't unset command. Dispatcher is null. command:" + command );
		}
	}

	public long getLastServerTime() {
		return lastServerTime;
	}

	public void requestMarketDataFor( List<Record> records ) {
		MarketDataManager manager = this.marketDataManager;
		// The underlying manager is created on demand, but the main manager and an account must
		// already exist. All records go out in one message, each with the requests of its own
		// manager.
		MarketDataManager underlying = getUnderlyingMarketData();
		AllocationAccount current = account;
		if( manager != null && underlying != null && current != null ) {
			List<MarketRequest> requests = new ArrayList<>();
			for( Record record : records ) {
				requests.addAll( buildRequests( false, null, record, record.isUnderlyingRecord() ? underlying : manager ) );
			}
			sendMarketDataRequest( current, requests );
		}
	}

	public void applyAlertSettings( AlertSettings settings ) {
		String strList = settings.getStringList();
		// A null list or null client settings leaves the current value. The list is split on
		// commas only, so "a,b" gives two entries.
		if( strList != null ) {
			stringList = new StringList( strList.split( "," ) );
		}
		String cs = settings.getClientSettings();
		if( cs != null ) {
			clientSettings = new ClientSettings( cs );
		}
	}

	/**
	 * Asks again for the data of the account in use: the records' market data, which is asked for
	 * that account (so the listeners subscribed without a request, as the contract details' chart,
	 * get theirs), and its positions; without an account there is nothing to ask.
	 */
	public void refreshAccount() {
		AllocationAccount account = getAccount();
		if( account != null ) {
			requestAllMarketData();
			requestAccountPositions( account );
		}
	}

	public void requestAccountPositions( AllocationAccount selectedAccount ) {
		// No record and no listener: the false flag asks for the account's positions as a whole.
		sendMessage( PositionsMessage.create( selectedAccount, null, false ), new PositionCallbackAdapter( null ) );
	}

	public OrderStatusSubscription createOrderStatusSubscription( Long orderId ) {
		return new OrderStatusSubscription( orderId );
	}

	public orders.JaltaVioSubscription createOrdersSubscription( String commandId ) {
		return new orders.JaltaVioSubscription( commandId );
	}

	public void setLastServerTime( long time ) {
		lastServerTime = time;
	}

	public final void requestRecordMarketData( boolean withLegs, List<Record> legs, Record record ) {
		MarketDataManager manager;
		// The underlying manager is created on demand, but the main manager is not. A plain record
		// gets no request before getMarketDataManager has run.
		if( record.isUnderlyingRecord() ) {
			manager = getUnderlyingMarketData();
		} else {
			manager = marketDataManager;
		}
		if( manager != null ) {
			AllocationAccount current = account;
			if( current != null ) {
				sendMarketDataRequest( current, buildRequests( withLegs, legs, record, manager ) );
			}
		}
	}

	public byte[] getClientKeyBytes() {
		return clientKeyBytes;
	}

	/**
	 * A one-off request for the contract's data: the listener hears the record once the data has
	 * arrived; a listener that names fields asks for them (held by the snapshot record).
	 */
	public void subscribeMarketData( String conidEx, final control.RecordListener listener, MarketDataAvailability availability ) {
		logger.log( ".subscribeMarketData conidEx=" + conidEx + " availability=" + availability );
		if( listener instanceof RecordSource ) {
			// A listener that is also a RecordSource is subscribed to the snapshot record before
			// the request goes out, so the reply's fields reach it.
			getSnapshotRecord( conidEx ).subscribeWithFlag( (RecordSource) listener, true );
		}
		sendSnapshotRequest( conidEx, record -> listener.onRecordChanged( record ), null );
	}

	/** Drops the snapshot requested for the contract; callbacks still waiting for it are not told. */
	public void stopSnapshot( String conidEx ) {
		SnapshotRequestManager manager = this.snapshotRequestManager;
		if( manager != null ) {
			manager.cancel( manager.findRecord( conidEx ) );
		}
	}

	/** The contracts that match the builder's fields ("h"); the group or the error goes to the listener. */
	public void fetchMassContracts( app.contract3.OrderMessageBuilder builder, app.contract3.ContractListener listener ) {
		sendMessage( app.contract3.BuilderMessage.create( builder ), new app.contract3.MassContractHandler( listener ) );
	}

	/** The holdings that can be swapped; the JSON reply goes to the listener. */
	public void requestSwapHoldings( app.contract3.ContractDetailsCallback.Listener listener ) {
		sendMessage( app.contract3.SwapHoldingsMessage.create(), new app.contract3.ContractDetailsCallback( listener ) );
	}

	/** The industries of the company search; the JSON reply goes to the listener. */
	public void requestIndustries( app.contract3.JsonCallbackAdapter.JsonListener listener ) {
		sendMessage( app.contract2.IndustriesMessage.create(), new app.contract3.JsonCallbackAdapter( listener ) );
	}

	/** The future spreads of the contract "conid@exchange"; returns the request id. */
	public String requestFutureSpreads( String conidExchange, utils.Callback<List<combo.ComboGroup>> callback ) {
		return sendMessage( combo.FutureSpreadsMessage.create( conidExchange ), new combo.FutureSpreadsCallback( callback ) );
	}

	public void requestSnapshot( String conidEx ) {
		// No callback and no type, so nothing is told when the data arrives beyond the record's
		// own listeners.
		sendSnapshotRequest( conidEx, null, null );
	}

	public OrderRequestId createOrderRequestId( String id ) {
		return new OrderRequestId( id );
	}

	public String getServerSessionId() {
		return serverSessionId;
	}

	/** The company name that a branded edition shows on its screens; no message carries it yet. */
	public String coName;

	public String getCoName() {
		return coName;
	}

	/** Hides the assistant's icon on the screens that show it; no message sets it yet. */
	public static boolean ibotIconHidden;

	public static boolean isIbotIconHidden() {
		return ibotIconHidden;
	}

	public static boolean hasCoName() {
		return BaseUtils.isNotEmpty( getInstance().getCoName() );
	}

	/** The short company name that goes with coName; no message carries it yet. */
	public String companyAlias;

	public String getCompanyAlias() {
		return companyAlias;
	}

	/** The cloud storage type, encryption key and access key; no message carries them yet. */
	public String cloudUser;
	public String cloudKey;
	public String cloudRegion;

	public String getCloudUser() {
		return cloudUser;
	}

	public String getCloudKey() {
		return cloudKey;
	}

	public String getCloudRegion() {
		return cloudRegion;
	}

	/** Flags the login reply's cloud check reads; nothing sets them yet. */
	public boolean loginStarted;
	public boolean pendingSecondFactor;
	public boolean concurrentAllowed;

	public boolean isLoginStarted() {
		return loginStarted;
	}

	public boolean isPendingSecondFactor() {
		return pendingSecondFactor;
	}

	public boolean isConcurrentAllowed() {
		return concurrentAllowed;
	}

	/** A login action run once the login reply is applied; nothing sets it yet. */
	public Runnable pendingLogin;

	public Runnable getPendingLogin() {
		return pendingLogin;
	}

	/** The primary account code the login reply names. */
	public String primaryAccountCode;

	public void setPrimaryAccountCode( String primaryAccountCode ) {
		this.primaryAccountCode = primaryAccountCode;
	}

	public String getPrimaryAccountCode() {
		return primaryAccountCode;
	}

	public void requestLegMarketData( Record record, String conidEx ) {
		AllocationAccount current = account;
		MarketDataManager manager = this.marketDataManager;
		// Nothing is sent without an account or a main manager. The single record's requests are
		// built under the given combo and sent with the extra flag set.
		if( current != null && manager != null ) {
			List<Record> records = new ArrayList<>( 1 );
			records.add( record );
			List<MarketRequest> requests = manager.buildRequests( records, new ComboContract( conidEx ) );
			sendMessage( MarketDataRequest.build( current.getAccountNumber(), requests, true ), getMarketDataCommand() );
		}
	}

	/**
	 * Switches to the account and asks the server for it. With switchBack, the current account is
	 * kept as the fallback to return to.
	 */
	public void applyAccount( AllocationAccount newAccount, boolean switchBack ) {
		if( switchBack ) {
			// The fallback is taken before the switch, even when setAccount then ignores the new
			// account.
			fallbackAccount = account;
		}
		setAccount( newAccount, true );
	}

	public void setAccount( AllocationAccount newAccount, boolean request ) {
		// A change is accepted only when an account is already set, or the session is connected
		// and logged in, and the new account differs. Before login with no account the call is
		// ignored. Equality is tested with equalObjects, so null is handled.
		if( ( account != null || connected && loggedIn ) && !BaseUtils.equalObjects( account, newAccount ) ) {
			account = newAccount;
			// The secondary account object belongs to the previous selection and is dropped.
			secondaryAccountObject = null;
			if( request ) {
				// Pending is set before the request, then cleared on failure, on confirmation, or
				// at once when nothing was sent. The listeners hear of the change only after the
				// server confirms it.
				accountChangePending = true;
				if( BaseUtils.isNull( requestAccountChange( newAccount, new AccountChangeCallback() {
					@Override
					public void onFail( String reason ) {
						accountChangePending = false;
						logger.err( "AccountChange Error: " + reason );
					}

					@Override
					public void onChanged( AccountChangeReply reply ) {
						accountChangePending = false;
						logger.log( "Account changed to: " + String.valueOf( newAccount ), true );
						notifyAccountSelected();
					}
				} ) ) ) {
					accountChangePending = false;
				}
			} else {
				logger.log( "Account changed to (no request): " + newAccount, true );
				notifyAccountSelected();
			}
		}
	}

	public void unsubscribeScanner() {
		AllocationAccount current = account;
		FixDispatcher dispatcher = getDispatcher();
		// Only an active scanner, with a row group, an account and a dispatcher, is stopped.
		if( rowGroup != null && current != null && dispatcher != null ) {
			ContractRequest command = ContractRequest.createEmpty();
			// The scanner processor is cleared before the empty request goes out, so late updates
			// are not applied to the row group that is about to be dropped.
			dispatcher.setScannerDataProcessor( null );
			sendMessage( command, getScannerMarketDataCommand() );
			rowGroup = null;
		}
	}

	public final ScannerCommand createScannerListener( ScannerSubscriptionCallback callback ) {
		return new ScannerCommand( new ScannerCallback() {
			@Override
			public void onFail( String[] problems ) {
				callback.onFail( problems );
			}

			@Override
			public void onData( RowGroupMessage notification ) {
				RowGroup results = getRowGroup();
				results.load( notification );
				callback.onUpdate( results.getItems(), results.getSubtitle(), results.getTitle() );
			}
		} );
	}

	public long getServerSessionTime() {
		return serverSessionTime;
	}

	public String requestRouting( ComboContract conidEx, List<String> exchanges, boolean isBuy, boolean directRouting, RoutingCallback callback ) {
		return sendMessage( new RoutingMessage( conidEx, exchanges, isBuy, directRouting ), new RoutingCommand( callback ) );
	}

	public void requestWebApp( WebDrivenListener callback ) {
		// Without a callback the message is still sent, but no handler waits for its reply.
		sendMessage( WebAppMessage.create(), callback != null ? new WebDrivenCommand( callback, null, null ) : null );
	}

	/** Asks for the A/B features; the listener gets their JSON reply, or the failure text. */
	public void registerWebDrivenListener( WebDrivenListener listener ) {
		sendMessage( app.connection.logic.FeaturesRequest.createFeatures(), new app.connection.logic.TransportHandler( listener ) );
	}

	public void updateServerTimeDiff( long serverTime ) {
		// The difference is server time minus local time: server 1000500 against local 1000000
		// stores +500.
		long diff = serverTimeDiff = serverTime - System.currentTimeMillis();
		logger.log( "updateServerTimeDiff=" + diff );
	}

	public void disconnect( String reason, boolean switchToRw ) {
		// Runs disconnectWith with newConnection false, so no new connection is expected and
		// queued connect tasks stay.
		disconnectWith( reason, switchToRw, false );
	}

	/**
	 * Disconnects as the params say: the logout message goes out first when asked for, and a
	 * redirect disconnects for the new connection that follows.
	 */
	public void disconnect( DisconnectParams params ) {
		// The logout message goes out only while logged in, before the connection is closed;
		// logoutInternal sends it only if its params ask.
		if( params.getSendLogoutMsg() && isLoggedIn() ) {
			logoutInternal( new LogoutParams( true, false, false, false ) );
		}
		disconnectWith( params.isRedirect() ? "redirect" : "disconnect", false, params.isRedirect() );
	}

	public void requestBondFilter( String conid, BondFilteringCommand.BondFilterCallback callback ) {
		sendMessage( BondFilterMessage.create( conid ), new BondFilteringCommand( callback ) );
	}

	public String sendFixMessage( FixMessage request, ScannerStorageHandler.ScannerStorageCallback respProcessor ) {
		return sendMessage( request, new ScannerStorageHandler( respProcessor ) );
	}

	public void completeSnapshot( String conidEx, SnapshotCallback callback ) {
		Record record = getSnapshotRecord( conidEx );
		// The callback is told through the snapshot manager with the kept record, whether or not
		// data has arrived.
		getSnapshotRequestManager().notifySnapshot( record, callback );
	}

	public final void disconnectWith( String reason, boolean switchToRw, boolean newConnection ) {
		disconnectInternal( reason, switchToRw, newConnection, true );
	}

	/** Asks for the combo that the legs make; the answer goes to the listener. */
	public String requestComboIdentifier( OptionRequest request, QuoteListener<ComboIdentifier> listener ) {
		return sendMessage( request, message -> {
			FixFieldMap map = message.getParsedMessage();
			// Read like a quote reply: an error only when the flag is present and false.
			if( FixTags.successFlag.hasIn( map ) && !FixTags.successFlag.isTrue( map ) ) {
				listener.onError( FixTags.messageText.readValue( map ) );
			} else {
				listener.onQuote( new ComboIdentifier( FixTags.PARENT_COMBO_CONIDEX.readValue( map ) ) );
			}
		} );
	}

	/** Sends the order; the server's replies go to the callback. Returns the request id. */
	public String placeOrder( OrderRequest2 request, OrderCallback callback ) {
		return sendMessage( OrderSubmitMessage.fromRequest( request ), new OrderRequestAdapter( callback ) );
	}

	/** Settings that the session may not change while read-only need a switch to read-write first. */
	public boolean needsReadWriteSwitch() {
		return allowedFeatures.isReadOnly() && allowedFeatures.isReadOnlySwitchAllowed();
	}

	public SettingsSearcher settingsSearcher() {
		// A new list is copied from the builder's settings on each call; the builder is created if
		// needed.
		return new SettingsSearcher( new ArrayList<SettingsSearcher.SearchableSetting>( getSettingsBuilder().settings() ) );
	}

	public void sendOrderAction( OrderActionMessage message, OrderActionCallback callback ) {
		sendMessage( message, new OrderActionCommand( callback ) );
	}

	public String sendWatchlistMessage( WatchlistStorageMessage request, ScannerStorageHandler.ScannerStorageCallback respProcessor ) {
		return sendMessage( request, new ScannerStorageHandler( respProcessor ) );
	}

	public void setSecondaryLoginPending( boolean secondaryLoginPending ) {
		this.secondaryLoginPending = secondaryLoginPending;
	}

	public final void disconnectInternal( String reason, boolean switchToRw, boolean newConnection, boolean secureLogout ) {
		if( logger.extLogEnabled() ) {
			logger.log( ".disconnect " + reason + " " + String.valueOf( switchToRw ) );
		}
		// Clean-up runs before the flags change, so cleanUp's auth controller call sees the
		// session as it was.
		cleanUp( newConnection );
		Connection conn;
		// The flags and the connection snapshot are taken together under loginLock. The disconnect
		// itself runs outside the lock, so its callbacks can take the lock again.
		synchronized( loginLock ) {
			updateLastLogin();
			connected = false;
			loggedIn = false;
			conn = connection;
		}
		if( conn != null ) {
			// Code 6 marks a disconnect for a new connection, and 1 a plain one.
			DisconnectReason disconnectReason = AppConnection.createError( null, reason, newConnection ? 6 : 1 );
			disconnectReason.setSecureLogout( secureLogout );
			disconnectReason.setSwitchToRw( switchToRw );
			conn.disconnect( disconnectReason );
		}
	}

	public void setFixFlag( boolean flag ) {
		FixDispatcher dispatcher = getDispatcher();
		if( dispatcher != null ) {
			dispatcher.setFixFlag( flag );
		}
	}

	public void requestEvents( EventsMessage message, EventsCallback callback ) {
		sendMessage( message, new EventsCommand( callback ) );
	}

	public String logMessageSent( String message, LoggingMessage.Severity severity ) {
		return sendMessage( LoggingMessage.create( message, null, null, severity ), null );
	}

	public boolean isSecondaryLoginPending() {
		return secondaryLoginPending;
	}

	public void onPingMissed() {
		Connection conn;
		synchronized( loginLock ) {
			conn = connection;
		}
		// A connection already destroyed is left alone; otherwise it is closed with error code 1.
		if( conn != null && !conn.isDestroyed() ) {
			conn.disconnect( AppConnection.createError( null, "ping missed", 1 ) );
		}
	}

	public void login( LoginCredentials credentials, long clientId, boolean forceAuth, boolean forceLogin, String context,
			boolean newSession, boolean restoreSession, SerialTaskRunner runner, FieldBitSet loginAttrs, boolean switchToRw,
			AuthTokenManager tokenManager, ClientFlags loginOptions, boolean silent ) {
		// Once set, this stays true for later logins; no code here clears it.
		forceLoginRequested = forceLoginRequested || forceLogin;
		AppConnection conn;
		synchronized( loginLock ) {
			conn = connection;
		}
		FixDispatcher dispatcher;
		if( conn == null ) {
			dispatcher = null;
		} else {
			dispatcher = conn.getActiveDispatcher();
		}
		// Without an active dispatcher nothing changes: no flag, task runner or client id is
		// touched.
		if( dispatcher == null ) {
			logger.err( "Unable to start login! Dispatcher not ready" );
			return;
		}
		this.taskRunner = runner;
		// A login with the stored client id that is not a new session counts as a reconnect.
		// Example: a stored id of 7, a login with 7 and newSession false reconnects, and
		// AppSession is kept unless switchToRw is set.
		boolean sameClientId = this.clientId == clientId;
		boolean isReconnecting = sameClientId && !newSession;
		reconnecting = isReconnecting;
		if( !isReconnecting || switchToRw ) {
			AppSession.reset();
		}
		this.clientId = clientId;
		// A read-write switch stays in force across reconnects until a fresh login without it.
		this.switchToRw = switchToRw || reconnecting && this.switchToRw;
		SessionTracker.instance().setSwitchToRw( this.switchToRw );
		LoginCallback loginCallback = new LoginListener( this, credentials );
		dispatcher.setLoginProcessor( loginCallback );
		PageHost host = pageHost;
		if( host != null ) {
			dispatcher.setNotifyProcessor( host.getPageModel() );
		}
		// A read-write switch from the server is applied on the task runner when there is one. The
		// handler is told only if the session was read-only before the update.
		dispatcher.setReadOnlyAccessProcessor( new ReadWriteCommand( new ReadWriteCallback() {
			@Override
			public void onRwSwitch() {
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						boolean readOnly = allowedFeatures.isReadOnly();
						logger.log( "RW switch received: RO=" + readOnly, true );
						allowedFeatures.update( AllowedFeatures.READ_WRITE );
						RwSwitchHandler handler = rwSwitchHandler;
						if( handler != null && readOnly ) {
							handler.onSwitched( false, true );
						}
					}
				};
				if( taskRunner != null ) {
					taskRunner.post( runnable );
				} else {
					runnable.run();
				}
			}
		} ) );
		LoginCommand loginCommand = new LoginCommand( loginCallback );
		String deviceTag = AppConfig.getInstance().deviceInfo;
		// Masks and the message use the substituted credentials, but the secure device check below
		// reads the caller's credentials.
		LoginCredentials effectiveCredentials = applySubstituteUser( credentials );
		AuthController controller = authController;
		boolean secureReconnect = controller != null && controller.isSecure();
		SessionTokenHashes hashes = SessionTokenHashes.create();
		// The login mask is given sameClientId, not the reconnect flag, so a new session with the
		// same id still takes the same-client-id token paths.
		long loginMask = buildLoginMask( switchToRw, effectiveCredentials, sameClientId, secureReconnect, hashes );
		long tokenMask = buildTokenMask( effectiveCredentials );
		MobileAuthParams params = new MobileAuthParams().setAuthFlags( loginMask ).setKeepTokens( tokenMask );
		// Resume params go only with a reconnect, an auth controller and token info enabled, and
		// carry the login mask with the cached tokens.
		if( controller != null && reconnecting && getAllowedFeatures().isTokenInfoEnabled() ) {
			params.setResumeParams( MobileAuthParams.buildRejoinParams( loginMask, controller.loadTokens( LoadedTokenDataList.ReadTokensMode.UseCacheTokens ) ) );
		}
		// Once enabled, the secure device state stays on; only SecureDeviceState.reset, called
		// from clearSessionAttributes, turns it off.
		if( !SecureDeviceState.isEnabled() ) {
			SecureDeviceState.setEnabled( SecureFeatures.isEnabled() && credentials.isSecureDevice() );
		}
		params.setCapability( new ClientCapability( 38, SecureFeatures.capabilities( SecureDeviceState.isEnabled() ) ) );
		params.setPublishRequest( buildXyzMask( switchToRw, reconnecting, forceAuth, controller != null && controller.isXyzAuthEnabled(),
				controller != null && controller.hasPermToken(), controller != null && controller.hasTstToken(), params, secureReconnect ) );
		if( SecureFeatures.isEnabled() ) {
			params.setSessionTokenHashes( hashes.getHashes() );
		}
		// A reconnect that is not a read-write switch and has no auth protocol is stopped. The
		// controller is told and nothing is sent, but the processors set above stay registered.
		if( !switchToRw && params.getProtocol() == null && reconnecting && controller != null ) {
			logger.log( String.format( "Control.login: stopped on reconnecting NO switchToRW, NO authentication protocol %s",
					params ), true );
			controller.onLoginStopped();
			return;
		}
		// The login callback keeps the params, so its later auth steps use the masks computed
		// here.
		loginCallback.setAuthParams( params );
		LoginMessage loginMessage = LoginMessage.create( effectiveCredentials, clientId, forceAuth, deviceTag, forceLogin, context, params,
				restoreSession, loginAttrs, switchToRw, tokenManager, loginOptions, silent );
		if( logger.extLogEnabled() ) {
			StringBuilder builder = new StringBuilder( 100 )
					.append( String.format( "Control.login: loginCommand %s available", "is" ) ).append( "; BaseDeviceInfo=" )
					.append( AppConfig.getInstance() ).append( "; deviceTag=" ).append( deviceTag ).append( "; Created loginMessage=" )
					.append( loginMessage );
			logger.log( builder.toString() );
			logger.log( "Control.login:" + params, true );
		}
		logger.log( params.toString(), true );
		conn.setContext( context );
		// The change-device and resume tasks wrap this login's callback, and cleanUp or the next
		// login replaces them.
		changeDeviceTask = () -> loginCallback.changeDevice();
		resumeTask = () -> loginCallback.resume();
		// Stamped before sending, so the fast-drop check in onDisconnected sees it even if the
		// connection drops at once.
		loginSentTime = System.currentTimeMillis();
		sendMessage( loginMessage, loginCommand );
		SessionTracker.instance().onLoginSent( forceAuth, params.getAuthFlags(), BaseUtils.isNotNull( params.getChallenge() ) );
	}

	public void requestDividends( String conid, DividendsCallback callback ) {
		// Only the loaded dividends reach the callback, through the method reference.
		sendMessage( ContractAdjustmentMessage.create( conid ), new AdjustmentHandler( callback::onDividendsLoaded ) );
	}

	public final void logoutInternal( LogoutParams params ) {
		// logoutPending is set before the message is sent, so a disconnect that follows is read as
		// part of the logout. authController must be set.
		getTelemetryManager().onLogout();
		LoginCommand command = new LoginCommand( LoginCallback.NONE );
		logoutPending = true;
		if( params.sendLogoutMessage() ) {
			sendMessage( LoginMessage.logout(), command );
		}
		authController.onLogout();
		stopPinging();
	}

	public UserAccountTypes getContractRequestQueue() {
		return contractRequestQueue;
	}

	public boolean isDispatcherReady() {
		return dispatcherReady;
	}

	public void setAuthController( AuthController authController ) {
		this.authController = authController;
		// The login flow is also the prompt host of the pages' async prompts, wizards and toasts.
		if( authController instanceof atws.shared.app.PromptHost ) {
			setPageHost( new AsyncPageHost( (atws.shared.app.PromptHost) authController ) );
		}
	}

	public void requestClarification( String conid, BelreLiaOrigin origin, long timeoutMs, OrderSide side,
			OrderType orderType, ComboContract sourceInfo, TimeInForce tif, ClarificationCallback callback ) {
		sendMessage( ClarificationRequest.create( conid, origin, timeoutMs, side, orderType, sourceInfo, tif ),
				new ClarificationCallbackBridge( callback ) );
	}

	public String sendMessage( Message2 message, Command command ) {
		boolean isConnected = connected;
		String id = null;
		// A message goes out only while connected, and while logged in unless it is a
		// PreLoginMessage. Otherwise a warning is logged and null is returned.
		if( isConnected ) {
			if( !( message instanceof PreLoginMessage ) && !loggedIn ) {
				CommonUtils2.logWarning( "Skipping sendMessage due to not logged in: " + message );
			} else {
				Connection conn;
				synchronized( loginLock ) {
					// The handler is registered under the message's response tag before the
					// message is written, so a fast reply finds it.
					FixDispatcher dispatcher = connection.getActiveDispatcher();
					if( command != null && dispatcher != null ) {
						id = message.getResponseTag();
						// without an id no reply is expected, so no callback is installed
						if( BaseUtils.isNotNull( id ) ) {
							dispatcher.registerCommand( id, command );
						}
					} else if( dispatcher == null ) {
						logger.err( "Attempt to send message before dispatching started !" );
					}
					conn = connection;
				}
				// The write happens outside loginLock, on the connection read under the lock, so a
				// slow socket does not block other users of the lock.
				conn.sendMessage( message );
			}
		} else {
			CommonUtils2.logWarning( "Unable to send message - not connected: " + message );
		}
		// The id is non-null only when a command was given, a dispatcher existed and the message
		// had a response tag.
		return id;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public final FixDispatcher getDispatcher() {
		// The connection is read under loginLock, and null is returned when there is no connection
		// or no active dispatcher.
		AppConnection conn;
		synchronized( loginLock ) {
			conn = connection;
		}
		return conn != null ? conn.getActiveDispatcher() : null;
	}

	public void onLogout( LogoutParams params ) {
		// The logout message is sent only while logged in, but the session attributes are cleared
		// in every case.
		if( isLoggedIn() ) {
			logoutInternal( params );
		}
		clearSessionAttributes( params );
		if( logger.extLogEnabled() ) {
			logger.log( "Control logged out" );
		}
	}

	public void requestClarificationSimple( String conid, ComboContract sourceInfo, ClarificationCallback callback ) {
		requestClarification( conid, null, 0L, null, null, sourceInfo, null, callback );
	}

	/** Sends the cancel request; the listener hears the server's reply or the failure. */
	public void cancelOrder( OrderErrorResponse cancel, final orders.OrderStatusListener listener ) {
		// Without a listener the cancel still goes out, but no handler waits for the reply.
		sendMessage( cancel, listener == null ? null : new request.RequestCallback() {
			@Override
			public void onResponse( app.message.MessageProxy message ) {
				listener.onOrder( new OrderErrorResponse( message ) );
			}

			@Override
			public void onError( String error ) {
				listener.onError( error );
			}
		} );
	}

	public void requestCancelOrder( String orderId ) {
		// The order id string must parse as a long; no reply handler is installed.
		sendMessage( OrderErrorResponse.create( null, Long.valueOf( orderId ), null, null ), null );
	}

	public void setUserInfo( UserInfo userInfo ) {
		this.userInfo = userInfo;
	}

	public final void cleanupDispatcher( boolean newConnection ) {
		// Only a new connection cleans the dispatcher; a plain disconnect leaves its registrations
		// in place.
		if( newConnection ) {
			FixDispatcher dispatcher = getDispatcher();
			if( logger.extLogEnabled() ) {
				logger.log( "dispatcherCleanup " + dispatcher );
			}
			if( dispatcher != null ) {
				dispatcher.cleanup();
			}
		}
	}

	public void logoutAndDisconnect( LogoutParams params ) {
		// The session is reset first, so a logout message can go out while the connection is still
		// up; the disconnect then counts as one for a new connection.
		resetSession( params );
		disconnectInternal( "logoutAndDisconnect", false, true, params.isSecureLogout() );
		if( logger.extLogEnabled() ) {
			logger.log( "disconnected" );
		}
	}

	/** Asks the rules for an order on the contract; returns the request id (to cancel it). */
	public String requestOrderRules( String conidEx, char side, org.json.JSONObject flags, OrderRulesListener callback, app.columnids.FlagSet fields, boolean outsideRth ) {
		// The request id lets a caller cancel it later with removeCommand.
		return sendMessage( RulesMessage.createForOrder( conidEx, side, flags, fields, outsideRth ), new OrderRulesResponseHandler( callback ) );
	}

	public void requestRules( String conid, OrderRulesListener callback, String exchange ) {

		// Sent by conid and exchange; no request id is returned.
		sendMessage( RulesMessage.create( conid, exchange ), new OrderRulesResponseHandler( callback ) );
	}

	public void requestCancel( String externalId ) {
		// Sent with no reply handler.
		sendMessage( CancelMessage.forExternalId( externalId ), null );
	}

	public String getDisplayName() {
		// Hiding the display name in the settings gives null, ahead of every other rule.
		if( TwsPersistentSettings.instance.isDisplayNameHidden() ) {
			return null;
		}
		String displayName;
		if( AllowedFeatures.isBrandingAllowed() && AppContext.getState().isBranded() ) {
			displayName = AndroidResources.getJoinedString( StringIds.BRAND_TITLE, "${mobileTws}" );
		} else {
			displayName = BrandText.substitute( userName );
		}
		// A null or empty brand or substituted name falls back to userName, which may itself be
		// null.
		return !BaseUtils.isNotNull( displayName ) ? userName : displayName;
	}

	public void doSecureConnect() {
		// Reads the connection field directly, so it must be called only while a connection
		// exists; sendMessage then sends the secure connect message with no handler.
		MessageDispatcher dispatcher = connection.getActiveDispatcher();
		if( dispatcher != null ) {
			sendMessage( dispatcher.secureConnectMessage(), null );
		} else {
			logger.err( "Control.doSecureConnect failed due missing Dispatcher" );
		}
	}

	public final void resetSession( LogoutParams params ) {
		onLogout( params );
		// The account data cache is always cleared; the managers are dropped only when the session
		// is not kept.
		AccountData.Cache.clear();
		if( !params.keepSession() ) {
			resetManagers();
		}
		AnalyticsCache.clear();
		if( logger.extLogEnabled() ) {
			logger.log( "Control reset state" );
		}
	}

	public void requestDisclaimerList( List<CustomString> disclaimers, DisclaimerListListener callback ) {
		sendMessage( DisclaimerCommand.fromList( disclaimers ), new CustomStringCommandHandler( callback ) );
	}

	public final void sendSnapshotRequest( String conidEx, SnapshotCallback callback, SnapshotType type ) {
		SnapshotRequestManager manager = getSnapshotRequestManager();
		Record record = getSnapshotRecord( conidEx );
		FixDispatcher dispatcher = getDispatcher();
		AllocationAccount current = account;
		// A request goes out only with a dispatcher, an account and a successful registration in
		// the snapshot manager. Otherwise a given callback is logged and completed at once.
		if( dispatcher != null && current != null && manager.register( record, callback, type ) ) {
			String accountId = current.getAccountNumber();
			// Only TIMESTAMPED requests carry the timestamp flag and stamp the record's request
			// time.
			boolean timestamped = BaseUtils.equalObjects( SnapshotType.TIMESTAMPED, type );
			MarketDataRequest message = MarketDataRequest.buildWithExtras( accountId, manager.buildRequestFor( record.getRequestId() ), timestamped, getAlternateAccountId() );
			long currentTimeMillis = System.currentTimeMillis();
			if( timestamped ) {
				record.setLastSnapshotRequestTime( currentTimeMillis );
			}
			sendMessage( message, getMarketDataCommand() );
		} else if( callback != null ) {
			logger.err( "ERROR: request snapshot skipped for conidEx=" + conidEx + ": snapshotRequestSent=" + record.getSnapshotRequestSent().get() );
			// The callback is completed from the kept record, so it gets whatever data the record
			// already holds.
			completeSnapshot( conidEx, callback );
		}
	}

	public WebDrivenMessage launchWebDrivenCommand( WebDrivenListener callback, String specs, String widgetSpecs, String urlChangeEvents, boolean sendTwsLanguage ) {
		WebDrivenMessage webDrivenCommand = WebDrivenMessage.create( specs, widgetSpecs, urlChangeEvents, sendTwsLanguage );
		// The message is returned whether or not it was sent; the handler keeps the specs and URL
		// change events.
		sendMessage( webDrivenCommand, callback != null ? new WebDrivenCommand( callback, specs, urlChangeEvents ) : null );
		return webDrivenCommand;
	}

	public boolean isLogoutPending() {
		return logoutPending;
	}

	public void requestDisclaimer( CustomString disclaimer, DisclaimerListListener callback ) {
		sendMessage( DisclaimerCommand.fromSingle( disclaimer ), new CustomStringCommandHandler( callback ) );
	}

	public String sendWatchlistMessageAsync( WatchlistStorageMessage request, ScannerStorageHandler.ScannerStorageCallback respProcessor ) {
		return sendMessage( request, new ScannerStorageHandler( respProcessor ) );
	}

	public void sendWebDrivenCommand( String specs, String widgetSpecs, String urlChangeEvents, boolean sendTwsLanguage ) {
		sendMessage( WebDrivenMessage.create( specs, widgetSpecs, urlChangeEvents, sendTwsLanguage ), null );
	}

	public final Command getLoginRequestHandler() {
		FixDispatcher dispatcher = getDispatcher();
		// Returns the registered LoginCommand, or null without a dispatcher or with none
		// registered; sendAuthResponse depends on it.
		return dispatcher != null ? (Command) dispatcher.findCommandOfType( LoginCommand.class ) : null;
	}

	public String getPendingCommand() {
		return pendingCommand;
	}

	public void requestEstimatedPrice( EstimatedPriceListener callback, String conid, long expiry ) {
		sendMessage( EstimatedPriceRequest.create( conid, expiry ), new EstimatedPriceHandler( callback ) );
	}

	public String getStoredServerName() {
		return storedServerName;
	}

	public boolean isForceLoginRequested() {
		return forceLoginRequested;
	}

	public void setPendingCommand( String pendingCommand ) {
		this.pendingCommand = pendingCommand;
	}

	public String requestOptionProbability( ProbabilityListener callback ) {
		return sendMessage( ProbabilityMessage.create(), new ProbabilityHandler( callback ) );
	}

	public String getRedirectHost() {
		return redirectHost;
	}

	public String getActiveUrl() {
		return activeUrl;
	}

	public void markWaitingForLogin() {
		waitingForLogin = true;
	}

	public CellBase getCellBase() {
		return cellBase;
	}

	public String requestLookup( String query, ChainListener callback ) {
		return sendMessage( LookupMessage.create( query ), new PromptResponseHandler( callback ) );
	}

	public String getFallbackHost() {
		return fallbackHost;
	}

	public String getSessionTag() {
		return sessionTag;
	}

	public void setDebugMode( boolean debugMode ) {
		this.debugMode = debugMode;
	}

	public void setCellBase( CellBase cellBase ) {
		this.cellBase = cellBase;
	}

	public void requestComboMarketData( List<Record> legs, ComboContract conidEx ) {
		sendMarketDataRequests( true, legs, conidEx );
	}

	public String getServerName() {
		return serverName;
	}

	public String getAccountLabel() {
		return accountLabel;
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	public ClientSettings getClientSettings() {
		// Created lazily from an empty settings string when applyAlertSettings has not set one.
		if( clientSettings == null ) {
			clientSettings = new ClientSettings( "" );
		}
		return clientSettings;
	}

	public void requestDetails( String conidEx, RecordListener callback, String fields ) {
		sendMessage( DetailsMessage.create( conidEx, fields ), new DetailsCommand( callback ) );
	}

	public long getConnectedTime() {
		return connectedTime;
	}

	public long getServerTimeDiff() {
		return serverTimeDiff;
	}

	public String getUserLabel() {
		return userLabel;
	}

	public String getRedirectTarget() {
		return redirectTarget;
	}

	public boolean isAccountConfirmed() {
		// No account counts as confirmed; only a selected pending account gives false.
		AllocationAccount current = getAccount();
		return current == null || !current.isPending();
	}

	public void requestAllMarketData() {
		// Collects every request of the main and snapshot managers; nothing is sent before the
		// main manager and an account exist.
		sendMarketDataRequests( false, null, null );
	}

	/** Stops the server's updates of every watchlist that this session subscribed to. */
	public void unsubscribeAll() {
		List<fenlemex.WatchlistItem> subscribed = new ArrayList<>();
		for( String id : atws.shared.fenlemex.WatchlistToCcpStorageMgr.getSubscribedWatchlistIds() ) {
			subscribed.addAll( atws.shared.fenlemex.WatchlistToCcpStorageMgr.findWatchlistsById( id ) );
		}
		atws.shared.fenlemex.WatchlistToCcpStorageMgr.removeLocalWatchlists( subscribed );
	}

	/** The record of the contract with the given conidEx (made if none is kept yet); null for no key. */
	public Record findContract( String conidEx ) {
		return conidEx == null ? null : getRecord( new ComboContract( conidEx ) );
	}

	public SerialTaskRunner getTaskRunner() {
		return taskRunner;
	}

	/** Its inactivity timer tells the connection listener that the session is idle after idleTimeoutMs. */
	public final SessionMonitor sessionMonitor = new SessionMonitor( () -> idleTimeoutMs, () -> {
		ConnectionCallback callback = connectionListener;
		if( callback != null ) {
			callback.onIdle();
		}
	} );

	public SessionMonitor getSessionMonitor() {
		return sessionMonitor;
	}

	public void setRedirectTarget( String redirectTarget ) {
		this.redirectTarget = redirectTarget;
	}

	public PageHost getPageHost() {
		return pageHost;
	}

	public final void sendMarketDataRequests( boolean withLegs, List<Record> legs, ComboContract conidEx ) {
		// Nothing is sent without the main manager and an account. The legs form also needs a
		// combo with legs and a non-empty leg list, and logs otherwise.
		MarketDataManager manager = this.marketDataManager;
		AllocationAccount current = account;
		if( manager != null && current != null ) {
			List<MarketRequest> requests;
			if( withLegs ) {
				if( conidEx == null || !conidEx.hasLegs() || legs.isEmpty() ) {
					logger.err( "No legs found for conidex: " + conidEx );
					return;
				}
				requests = manager.buildRequests( legs, conidEx );
			} else {
				// The collected list is extended with the snapshot manager's requests, so all
				// market data goes out in one message.
				requests = manager.collectRequests();
				requests.addAll( getSnapshotRequestManager().collectRequests() );
			}
			sendMessage( MarketDataRequest.createAlt( current.getAccountNumber(), requests ), getMarketDataCommand() );
		}
	}

	public void onAddressChanged( String serverVersion, int localGwPort ) {
		// The server version and port are not used; the service listeners are told of a change.
		notifyServiceListeners();
	}

	public int getIntervalSeconds() {
		return intervalSeconds;
	}

	public void setPageHost( PageHost pageHost ) {
		this.pageHost = pageHost;
	}

	public String requestQuote( OptionRequest request, QuoteListener<QuoteData> callback ) {
		return sendMessage( request, new QuoteResponseHandler( callback ) );
	}

	public void setCommand( Command command ) {
		// Registered as a general processor, and logged and dropped without a dispatcher.
		FixDispatcher dispatcher = getDispatcher();
		if( dispatcher != null ) {
			dispatcher.registerProcessor( command );
		} else {
			logger.err( "Can't set command. Dispatcher is null. command:" + command );
		}
	}

	public Map<String, String> getAccountSettings( String accountId ) {
		Map<String, String> settings;
		// The map of a known account id is returned as stored; an unknown or null id gives the
		// shared, immutable empty map.
		if( BaseUtils.isNotNull( accountId ) ) {
			settings = perAccountSettings.get( accountId );
		} else {
			settings = null;
		}
		return settings == null ? Collections.EMPTY_MAP : settings;
	}

	public final void notifyAccountDataChanged() {
		// The visit runs on the auth controller's task, and only listeners that are also
		// AccountDataListener hear it.
		scheduleLoginTask( new Runnable() {
			@Override
			public void run() {
				accountListeners.forEach( new ListenerList.Visitor<AccountSelectionListener>() {
					@Override
					public void visit( AccountSelectionListener listener ) {
						if( listener instanceof AccountDataListener ) {
							( (AccountDataListener) listener ).onAccountDataChanged();
						}
					}
				} );
			}
		} );
	}

	/** Asks for the strikes of the underlying (key) on the exchange: the exchange's strikes and those of every exchange. */
	public void requestStrikes( String key, SecType secType, String exchange, app.contract3.PairListener callback ) {
		sendMessage( contract.StrikesMessage.create( key, secType, exchange ), new contract.StrikesCommand( callback ) );
	}

	public void requestStrikes( OptionRequest request, StrikeListener callback ) {
		sendMessage( request, new ContractsResponseHandler( callback ) );
	}

	public void setRolloverProcessor( RolloverProcessor processor ) {
		FixDispatcher dispatcher = getDispatcher();
		if( dispatcher != null ) {
			dispatcher.setRolloverProcessor( processor );
		} else {
			logger.err( "No dispatched to set rolloverProcessor" );
		}
	}

	public Record getLegRecord( ComboContract conidEx, ComboContract parentConidEx, String exchange ) {
		return createRecord( conidEx, null, parentConidEx, exchange );
	}

	public final void notifyAccountSelected() {
		// account is read when the task runs, not when it was posted, so the listeners see the
		// latest selection. The managers are told before the listeners.
		scheduleLoginTask( new Runnable() {
			@Override
			public void run() {
				MarketDataManager manager = marketDataManager;
				if( manager != null ) {
					manager.onAccountChanged();
				}
				MarketDataManager underlying = underlyingMarketDataManager;
				if( underlying != null ) {
					underlying.onAccountChanged();
				}
				MarketDataManager snapshots = snapshotRequestManager;
				if( snapshots != null ) {
					snapshots.onAccountChanged();
				}
				accountListeners.forEach( new ListenerList.Visitor<AccountSelectionListener>() {
					@Override
					public void visit( AccountSelectionListener listener ) {
						listener.accountSelected( account );
					}
				} );
			}
		} );
	}

	public void requestExpirations( OptionRequest request, ExpirationListener callback ) {
		sendMessage( request, new ExpirationsResponseHandler( callback ) );
	}

	public void setStoredServerName( String name ) {
		// A null name leaves the stored one; the same rule holds for the redirect and fallback
		// hosts.
		if( BaseUtils.isNotNull( name ) ) {
			storedServerName = name;
		}
	}

	public Record getLegRecordByStrings( String conidEx, String parentConidEx, String exchange ) {
		return getLegRecord( new ComboContract( conidEx ), new ComboContract( parentConidEx ), exchange );
	}

	public final void notifyAccountUpdated( AllocationAccount updated ) {
		scheduleLoginTask( new Runnable() {
			@Override
			public void run() {
				accountListeners.forEach( new ListenerList.Visitor<AccountSelectionListener>() {
					@Override
					public void visit( AccountSelectionListener listener ) {
						// Only listeners that are also AccountUpdateListener hear the update, on
						// the auth controller's task.
						if( listener instanceof AccountUpdateListener ) {
							( (AccountUpdateListener) listener ).onAccountUpdated( updated );
						}
					}
				} );
			}
		} );
	}

	public String requestSnapshotChain( OptionRequest request, SnapshotListener callback ) {
		return sendMessage( request, new SnapshotResponseHandler( callback ) );
	}

	public void setRedirectHost( String host ) {
		if( BaseUtils.isNotNull( host ) ) {
			redirectHost = host;
		}
	}

	public AllocationAccount getAccount() {
		return account;
	}

	public final MarketDataCommand getMarketDataCommand() {
		// Created on first use with status 1 and registered through setCommand on that same call.
		// Without a dispatcher then, the registration is only logged and is not repeated, because
		// the command stays cached.
		MarketDataCommand command = marketDataCommand;
		if( command == null ) {
			command = new MarketDataCommand( new MarketDataCallback() {
				@Override
				public void onError( String reason ) {
					logger.err( "MarketDataCommand.fail: " + reason );
				}

				@Override
				public void onResponse( MarketDataRequest response ) {
					MarketDataManager manager = marketDataManager;
					// Replies are dropped while no main manager exists, for example just after
					// resetManagers.
					if( manager != null ) {
						manager.processMarketData( response );
					}
				}

				@Override
				public int getStatus() {
					return 1;
				}
			} );
			marketDataCommand = command;
			// it also takes the market data that the server sends unasked (updates, by server id)
			setCommand( command );
		}
		return command;
	}

	public final void notifyServiceListeners() {
		// Every registered listener hears onServicesChanged, in list order.
		serviceListeners.forEach( new ListenerList.Visitor() {
			@Override
			public void visit( Object listener ) {
				( (ServiceListener) listener ).onServicesChanged();
			}
		} );
	}

	public String requestOrderStatus( Long orderId, boolean subscribe, long timeoutMs, OrderStatusSubscriber callback ) {
		// The subscribe flag goes both into the request and into the command, which then keeps
		// handling updates.
		return sendMessage( OrderStatusMessage.newOrderStatusRequest( orderId, subscribe, timeoutMs ), new OrderStatusCommand( callback, subscribe ) );
	}

	public void setFallbackHost( String host ) {
		if( BaseUtils.isNotNull( host ) ) {
			fallbackHost = host;
		}
	}

	/** The record held for the contract key, or null; none is created. */
	public Record findRecord( String key ) {
		return key == null ? null : getMarketDataManager().recordsByKey.get( key );
	}

	public void addAccountListener( AccountSelectionListener listener ) {
		// A listener already registered is not added again, and only a real addition is logged.
		if( accountListeners.addIfAbsent( listener ) ) {
			logger.log( "AccountListeners count(add):" + accountListeners.size() + ":" + listener, true );
		}
	}

	public void addDisclaimerListener( DisclaimersListener listener ) {
		// The holder is made on first use and kept; each listener asks it for disclaimers.
		if( disclaimersHolder == null ) {
			disclaimersHolder = new PendingAccountsDisclaimersHolder();
		}
		disclaimersHolder.requestDisclaimers( listener );
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public String requestPerformance( OptionRequest request, PerformanceListener callback ) {
		return sendMessage( request, new PerformanceResponseHandler( callback ) );
	}

	public void setServerName( String name ) {
		// A null name leaves the current one, and the session tracker hears each name that is set.
		if( BaseUtils.isNotNull( name ) ) {
			serverName = name;
			SessionTracker.instance().setServerName( name );
		}
	}

	public void setSecondaryUser( String secondaryUser ) {
		this.secondaryUser = secondaryUser;
	}

	public String getSecondaryUser() {
		return secondaryUser;
	}

	public void setServerBuild( String serverBuild ) {
		this.serverBuild = serverBuild;
	}

	public String getServerBuild() {
		return serverBuild;
	}

	/** The watermark the server sent on login, shown over the screens; empty for none. */
	public String watermarkText() {
		return watermarkText;
	}

	public void setWatermarkText( String watermarkText ) {
		this.watermarkText = watermarkText;
	}

	/** A text shown in place of the watermark; no message carries it yet. */
	public String watermarkOverrideText;

	public String watermarkOverrideText() {
		return watermarkOverrideText;
	}

	/** No message carries it yet. */
	public boolean paxosActive;

	public boolean isPaxosActive() {
		return paxosActive;
	}

	/** The id of the notification log that the FYI screen was opened for. */
	public String logId;

	public void setLogId( String logId ) {
		this.logId = logId;
	}

	/** The account settings text of the accounts reply, kept as the server sent it. */
	public String accountSettingsText;

	public void setAccountSettings( String settings ) {
		accountSettingsText = settings;
	}

	/** The bulletins and notifications holder of the login screens. */
	public BulletinsHolder bulletinsHolder;

	public void setBulletinsHolder( BulletinsHolder bulletinsHolder ) {
		this.bulletinsHolder = bulletinsHolder;
	}

	/** Told when the login completes. */
	public LoginCompletionListener loginCompletionListener;

	public void setLoginCompletionListener( LoginCompletionListener listener ) {
		loginCompletionListener = listener;
	}

	/**
	 * The login has finished: the login completion listener is told, with the summary screen for
	 * a pending secondary (trading) login, and a notice of the login (the trading login's or the
	 * plain one's, as NotificationMessage.ofLogin words them).
	 */
	public void completeLogin() {
		LoginCompletionListener listener = loginCompletionListener;
		// Without a listener the completion goes unreported.
		if( listener != null ) {
			listener.onLoginCompleted( secondaryLoginPending, true );
		}
	}

	/** What the app shows of the current login; taken again from this Control when a login completes. */
	public final LoginInfo loginInfo = new LoginInfo( this );

	public LoginInfo getLoginInfo() {
		return loginInfo;
	}

	/** Whether the CCP cloud (FenleMex) keeps this session's watchlists and scanners. */
	public final FenleMexConfig fenleMexConfig = new FenleMexConfig( this );

	public FenleMexConfig getFenleMexConfig() {
		return fenleMexConfig;
	}

	/**
	 * Readies this Control for a login to a new session: what the previous login left is dropped
	 * (as resetLoginState does), and the previous session's pending account change, logout and
	 * order flags are cleared.
	 */
	public void prepareLogin() {
		resetLoginState();
		accountChangePending = false;
		logoutPending = false;
		orderPending = false;
	}

	/** The last reply latency of each server, by server name. */
	public final Map<String, Long> pingLatencies = new ConcurrentHashMap<>();

	public void recordPingLatency( String server, long latency ) {
		pingLatencies.put( server, latency );
	}

	/** The BBO exchange lists (code to name) by their key; no message fills them yet. */
	public final Map<String, Map<String, String>> bboExchanges = new ConcurrentHashMap<>();

	public Map<String, String> getBboExchanges( String key ) {
		return bboExchanges.get( key );
	}

	/** The logo URL of the white-labeled brand that the server sent on login; null for none. */
	public String whiteLabelLogoUrl;

	public String getWhiteLabelLogoUrl() {
		return whiteLabelLogoUrl;
	}

	public void setWhiteLabelLogoUrl( String whiteLabelLogoUrl ) {
		this.whiteLabelLogoUrl = whiteLabelLogoUrl;
	}

	/** The SSO base URL that the server sent on login; null for none. */
	public String ssoBaseUrl;

	public String getSsoBaseUrl() {
		return ssoBaseUrl;
	}

	public void setSsoBaseUrl( String ssoBaseUrl ) {
		this.ssoBaseUrl = ssoBaseUrl;
	}

	public void setDefaultAccount( String defaultAccount ) {
		this.defaultAccount = defaultAccount;
	}

	public String getDefaultAccount() {
		return defaultAccount;
	}

	/** The default conditions of a new market alert: the stored MTA alert's (storeMtaAlert); null until one carries them. */
	public defaults.ConditionsModel conditionsModel;

	public defaults.ConditionsModel getConditionsModel() {
		return conditionsModel;
	}

	public static String getSecretKeyValue() {
		return "<SECRET_KEY>";
	}

	public static String getSeedValue() {
		return "<SEED>";
	}

	public void onServerChanged( String serverName ) {}

	/**
	 * A queued connection attempt: execute clears the session and retires any previous connection,
	 * and perform opens the new one with these params.
	 */
	public class ConnectTask extends QueuedTask {
		public AppConnection previousConnection;
		public final ConnectionParams params;

		public ConnectTask( ConnectionParams params ) {
			this.params = params;
		}

		@Override
		public void execute() {
			// The service list is emptied before the old connection is looked at.
			resetServices();
			AppConnection existing;
			synchronized( loginLock ) {
				logoutPending = false;
				existing = connection;
				// The old connection's flags are cleared under loginLock and it is kept as
				// previousConnection, so perform can pass it to the new one.
				if( existing != null ) {
					logger.log( "Existing connection clean up new connection:" + params, true );
					connected = false;
					loggedIn = false;
					previousConnection = existing;
				}
			}
			if( existing != null ) {
				// the new connection is created once the old one is destroyed
				existing.destroy( new Connection.DestroyCallback( () -> proceed() ) );
				// Clean-up runs right after destroy is asked for, and may finish before the
				// destroy callback proceeds.
				disconnectCleanup();
			} else {
				proceed();
			}
		}

		@Override
		public void perform() {
			synchronized( loginLock ) {
				logger.log( "Control. Creating new connection:" + params, true );
				// The connection is created and started under loginLock, and only then stored, so
				// readers see either the old connection or a started new one.
				AppConnection newConnection = new AppConnection( params, previousConnection, true );
				newConnection.startConnection( createConnectionListener( params, newConnection ) );
				connection = newConnection;
			}
		}
	}

	/** The auth monitoring of the session; its timeout tracker restarts the connection's auth timeout. */
	public final AuthMonitor authMonitor = new AuthMonitor( this );

	public AuthMonitor authMonitor() {
		return authMonitor;
	}

	/** The auth state kept between the auth steps (the saved platinum/SDSA challenge). */
	public final AuthSession authSession = new AuthSession( this );

	public AuthSession authSession() {
		return authSession;
	}

	/**
	 * An auth error that the connection status reports: it is logged and the auth controller takes
	 * it as a failed login (without the login's auth params, which this Control does not keep).
	 */
	public void onAuthError( AuthError error ) {
		logger.err( "Auth error: " + error );
		AuthController controller = authController;
		if( controller != null ) {
			// The controller gets null as the login's auth params.
			controller.onLoginFailed( error, null );
		}
	}

	/** The data of the selected account (of no account while none is selected). */
	public AccountData accountData() {
		// With no account selected, the cache is asked for the null id.
		return AccountData.Cache.get( selectedAccountId() );
	}

	public final MenuController menuController = new MenuController();

	public MenuController getMenuController() {
		return menuController;
	}

	/** Whether the session's data is loaded; cleared so that reloadData fetches it again. */
	public volatile boolean dataLoaded;

	public void setDataLoaded( boolean dataLoaded ) {
		this.dataLoaded = dataLoaded;
	}

	/**
	 * Fetches the session's data again unless it is loaded: the market data of every record, the
	 * positions of the account in use, and the shown page and account listeners are refreshed.
	 */
	public void reloadData() {
		// The flag is set first, so a second call while the reload runs does nothing.
		if( !dataLoaded ) {
			dataLoaded = true;
			requestAllMarketData();
			refreshAccount();
			refreshAll();
		}
	}

	/** Refreshes the page shown (when one is attached and active) and tells the account listeners that the data changed. */
	public void refreshAll() {
		PageHost host = pageHost;
		// Only a page host that reports itself active is refreshed; the account data listeners are
		// told in every case.
		if( host != null && host.isActive() ) {
			host.refresh();
		}
		notifyAccountDataChanged();
	}

	/** Set while a refresh of the shown data waits to be applied. */
	public volatile boolean pendingRefresh;

	public void setPendingRefresh( boolean pendingRefresh ) {
		this.pendingRefresh = pendingRefresh;
	}

	/** Applies the refresh of the shown data now: market data again and the shown page; nothing stays pending. */
	public void applyPendingRefresh() {
		// The flag is cleared first; the refresh then runs whether or not one was pending.
		pendingRefresh = false;
		requestAllMarketData();
		refreshAll();
	}

	public final ContractSearch contractSearch = new ContractSearch( this );

	public ContractSearch getContractSearch() {
		return contractSearch;
	}

	public final Preferences preferences = new Preferences();

	public Preferences getPreferences() {
		return preferences;
	}

	/** A plain stand-in for ads tracking: it records nothing to a server. */
	public final AdsTracker adsTracker = new AdsTracker();

	public AdsTracker getAdsTracker() {
		return adsTracker;
	}

	/** The field values the server reported subscribed, by server id (MarketDataManager.parseAndSubscribe). */
	public final Map<String, Map<String, String>> serverSubscriptions = new ConcurrentHashMap<>();

	public void addSubscription( String serverId, Map<String, String> fieldValues ) {
		// A null id or map is ignored, so nothing is stored under null.
		if( serverId != null && fieldValues != null ) {
			serverSubscriptions.put( serverId, fieldValues );
		}
	}

	/** Drops what is kept under the server key: its reported field subscription and the command its replies go to. */
	public void unsubscribeByKey( String key ) {
		if( key == null ) {
			// A null key does nothing; otherwise the reported fields and the dispatcher's command
			// for the key are both dropped.
			return;
		}
		serverSubscriptions.remove( key );
		removeCommand( key );
	}

	/** The underlying of each contract that became subscribed, by conid. */
	public final Map<Integer, String> subscribedContracts = new ConcurrentHashMap<>();

	/** A record's contract became subscribed (RecordBase.applyFlags): it is logged and kept with its underlying. */
	public void onContractSubscribed( int conId, String underlying ) {
		logger.log( "Contract subscribed. ConId=" + conId + ", underlying=" + BaseUtils.notNull( underlying ), true );
		// A null underlying is stored as BaseUtils.notNull turns it, and a later subscription of
		// the same conid replaces it.
		subscribedContracts.put( conId, BaseUtils.notNull( underlying ) );
	}

	/** The home page settings the login reply carries. */
	public final HomeSettings homeSettings = new HomeSettings();

	public static HomeSettings getHomeSettings( Control control ) {
		return control.homeSettings;
	}

	public final FyiProcessor fyiProcessor = new FyiProcessor();

	public FyiProcessor getFyiProcessor() {
		return fyiProcessor;
	}

	/** The session token hashes of the session; a login reply clears them. */
	public final SessionTokenHashes sessionHashes = SessionTokenHashes.create();

	public static SessionTokenHashes getSessionHashes( Control control ) {
		return control.sessionHashes;
	}

	/**
	 * Brings the settings that hang on the session's allowed features up to date once a login is
	 * applied: the settings list is built again and the lite flags are stored.
	 */
	public void updateAllSettings() {
		resetSettingsBuilder();
		// The persistent settings instance may still be null, and then only the settings list is
		// reset.
		if( TwsPersistentSettings.instance != null ) {
			TwsPersistentSettings.instance.updateLiteFlags();
		}
	}

	/** State of the authenticated session that a new authentication starts without. */
	public final SessionState sessionState = new SessionState();

	public SessionState getSessionState() {
		return sessionState;
	}

	/** The trading platform's own switches (the post-order status screen). */
	public final Platform platform = new Platform();

	public Platform getPlatform() {
		return platform;
	}
}
