/*
 * Receives the login protocol's callbacks for one set of credentials and forwards most of them to
 * the control's auth controller. The pending SDSA token state is cleared after errors, failures,
 * retry timeouts and each login result. A login result is handled on the control's dispatcher when
 * one exists: received allocations are applied, and the login is applied at once if the previous
 * primary account is still present. Otherwise a PendingLoginTask waits 1500 ms on a daemon timer,
 * unless an allocation update carrying that account applies it early. Allocation messages go to
 * one of two runnables, chosen by the allocation mode tag.
 */
package control;

import account.AllocationAccount;
import account.AllocationDataHolder;
import account.AllocationDetailsHolder;
import atws.shared.app.BaseClient;
import atws.shared.chart.ChartAdapter;
import atws.shared.persistent.CdSection;
import atws.shared.persistent.TwsPersistentSettings;
import auth.AuthToken;
import app.chart.model.CapabilityRegistry;
import app.cloud.CloudStorage;
import com.connection.auth2.AlertController;
import com.connection.auth2.AuthenticationHandler2;
import com.connection.auth2.AuthenticationMessageSWTK;
import com.connection.auth2.AuthTokenSelectProcessor;
import com.connection.auth2.ChallengeProcessor;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.PlatinumProcessor;
import com.connection.auth2.PromptProcessor;
import com.connection.auth2.SessionCoding;
import com.connection.auth2.SessionTokenHashes;
import com.connection.auth2.TokenInfo;
import com.connection.auth2.TokenMask;
import com.connection.auth2.XYZSessionToken;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.auth2.AuthTokenUtilities;
import app.fix.FixMessageBase;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;
import app.locale.BrandSubstitutions;
import login.AuthController;
import login.LoginCredentials;
import login.LoginListenerBase;
import login.LoginRequestBuilder;
import login.LoginResult;
import login.ReadOnlySwitcher;
import app.message.MessageProxy;
import app.handler.MessageListener;
import app.text.tags.FixTags;
import app.text.AuthError;
import common.BaseUtils;
import utils.AppConfig;
import utils.AppSession;
import utils.CommonUtils2;

public class LoginListener extends LoginListenerBase {

    public LoginListener(Control control, LoginCredentials credentials) {
        this.control = control;
        this.credentials = credentials;
    }

    /**
     * The login waiting for its previously selected account. handleLoginMessage sets it,
     * FaAllocationUpdateRunnable reads it through getPendingTask, and clearPending nulls it.
     */
    public PendingLoginTask pendingTask;
    public final Control control;
    public final LoginCredentials credentials;

    /**
     * Timer that fires the pending task after 1500 ms; clearPending cancels and nulls it before
     * handleLoginMessage creates a new one.
     */
    public Timer snoozeTimer;

    public static PendingLoginTask getPendingTask(LoginListener listener) {
        return listener.pendingTask;
    }

    /**
     * Produces a soft token from a TST token when publishing was requested.
     */
    public final XYZSessionToken produceStFromTst(XYZSessionToken nativeToken) {
        if (nativeToken != null && nativeToken.getType().isTstToken()) {
            MobileAuthParams authReq = getAuthParams();
            // A null auth params object counts as a publish request, so with no params known the
            // soft token is still derived.
            if (authReq == null || authReq.hasPublishRequest()) {
                // The derivation input is the server URL followed by the soft-token hardware-info
                // suffix.
                XYZSessionToken ret = nativeToken.deriveToken(AppConfig.getInstance().getServerUrl()
                        + XYZSessionTokenType.SOFT_TOKEN.hardwareInfoSuffix());
                if (ret != null) {
                    if( AlertController.isDebugEnabled() )
                        Control.accessGetLogger(control).log(String.format("Produced ST on TST: originalToken=%s newToken=%s", nativeToken, ret), true);
                    return ret;
                }
                Control.accessGetLogger(control).err("Control.produceStFromTst: failed to Produced ST on TST");
            } else {
                Control.accessGetLogger(control).err("Control.produceStFromTst skipped since was no request to publish. MobileAuthParams:" + authReq);
            }
        }

        // Null also covers a null token or a non-TST token; callers then keep the token they had.
        return null;
    }

    @Override
    public void onAuthParams(String authParams, Map<String, String> params, String fallbackUrl, Integer nauFallbackPort) {
        Control.setSeamlessPassed(control, 0);
        if (AppSession.isDemo()) {
            // in demo mode the third field is forced to "1" and the fifth to "0"
            String[] parts = authParams.split(";");
            // Rewrites only when the third field is not already "1"; for example "a;b;0;d;9"
            // becomes "a;b;1;d;0".
            if (!BaseUtils.equalStrings(parts[2], "1")) {
                parts[2] = "1";
                parts[4] = "0";
                String newAuthParams = Arrays.stream(parts).collect(Collectors.joining(";"));
                CommonUtils2.logWarning(String.format("Control.authParams->simulation: replaced auth params \"%s\" by \"%s\"", authParams, newAuthParams));
                authParams = newAuthParams;
            }
        }
        // The base class and a new LoginAuthentication both receive the possibly rewritten params,
        // and the latter starts the protocol with them.
        super.onAuthParams(authParams, params, fallbackUrl, nauFallbackPort);
        new LoginAuthentication(this).start(authParams, params);
    }

    @Override
    public void onError(AuthError error) {
        // Each failure is logged and reported to the auth controller with the current auth params
        // before the pending token state is cleared.
        super.onError(error);
        Control.accessGetLogger(control).err(error);
        Control.accessGetAuthController(control).onLoginFailed(error, getAuthParams());
        resetAuthState();
    }

    @Override
    public void onSslRequired() {
        onError(ApiError.NSE_SSL_REQUIRED);
    }

    @Override
    public void onPlatinum(PlatinumProcessor processor) {
        // Records the platinum id and the current time as the pending token only when SDSA is
        // among the offered methods. The first match ends the scan, and resetAuthState clears both
        // values later.
        List<AuthToken> list = processor.getMethods();
        if (list != null) {
            for (AuthToken t : list) {
                if (t.equals(AuthToken.SDSA)) {
                    String accountId = processor.getPlatinumId();
                    Control.accessGetLogger(control).err("save last sdsa challenge: " + accountId);
                    Control.setPendingToken(control, accountId);
                    Control.setPendingTime(control, System.currentTimeMillis());
                    break;
                }
            }
        }
        Control.accessGetAuthController(control).onPlatinum(processor);
    }

    @Override
    public void onChallenge(ChallengeProcessor processor) {
        Control.accessGetAuthController(control).onSecondFactorToken(processor);
    }

    /** Starts the authentication again, so the user picks another second-factor device. */
    @Override
    public void changeDevice() {
        Control.accessGetAuthController(control).startLogin(null, getAuthParams());
    }

    @Override
    public void resume() {
        Control.accessGetAuthController(control).resume();
    }

    @Override
    public LoginCredentials getCredentials() {
        // Credentials pass through the control's substitute-user step before the protocol uses
        // them.
        return Control.accessApplySubstituteUser(control, credentials);
    }

    /**
     * A previous pending task is cancelled and cleared first, so its timer cannot later apply an
     * outdated login result.
     */
    private void handleLoginMessage(LoginResult loginMessage) {
        if (pendingTask != null) {
            pendingTask.cancel();
            pendingTask.clearPending();
        }
        pendingTask = new PendingLoginTask(loginMessage);
        // True when there was no primary account before, or when the existing one is among the new
        // allocations, so nothing needs waiting for.
        if( applyAllocationsAndCheckSelected(loginMessage.getAllocationData(), loginMessage.getLastSelectedAccount(), pendingTask) ) {
            pendingTask.applyLogin();
        } else {
            // While the login waits, FA users get subscriptions to models and groups/profiles
            // scheduled.
            if (control.getAllowedFeatures().isFaUser()) {
                Control.accessGetAuthController(control).scheduleTask(new ModelsRefreshRunnable(this));
            }

            // A daemon timer does not keep the JVM alive. After 1500 ms the task runs unless an
            // allocation update containing the account cancels and applies it first.
            snoozeTimer = new Timer("Previously selected account snooze", true);
            snoozeTimer.schedule(pendingTask,1500);
        }
    }


    /**
     * Holds one login result until it is applied, either at once, by the snooze timer, or early by
     * FaAllocationUpdateRunnable. As an inner class it clears the listener's pendingTask and
     * snoozeTimer itself.
     */
    public class PendingLoginTask extends TimerTask {
        public final LoginResult loginMessage;
        /**
         * Both flags are captured before applyLogin updates allowed features, so applyLogin can
         * detect a read-only or read-write change carried by the login result.
         */
        public final boolean switchAllowed;
        public final boolean startedReadWrite;
        public List<AllocationAccount> accounts;

        /**
         * Construction already unregisters the CdSection listener, resets ChartAdapter state, sets
         * the suppress time and refreshes the lite flags, whether or not the login is later
         * applied.
         */
        public PendingLoginTask(LoginResult loginMessage) {
            this.loginMessage = loginMessage;
            switchAllowed = Control.accessGetAllowedFeatures(control).isReadOnlySwitchAllowed();
            startedReadWrite = !Control.accessGetAllowedFeatures(control).isReadOnly();
            CdSection.unregisterListener();
            ChartAdapter.resetState();
            Control.accessGetAllowedFeatures(control).setRaltaRaSuppressTime(loginMessage.getRaltaRaSuppressTime());
            TwsPersistentSettings.instance.updateLiteFlags();
        }

        /**
         * Called only when a previous account list existed; otherwise accounts stays null and
         * applyLogin notifies no account.
         */
        public void setChangedAccounts(List<AllocationAccount> accounts) {
            this.accounts = accounts;
        }

        /**
         * Nulls the listener's pendingTask and cancels its snoozeTimer, whichever task they
         * currently belong to.
         */
        public final void clearPending() {
            pendingTask = null;

            if( snoozeTimer != null ) {
                snoozeTimer.cancel();
                snoozeTimer = null;
            }
        }

        /**
         * Allowed features are updated first, because the restoring check, the cloud check and the
         * read-only comparison below all read the updated values.
         */
        public void applyLogin() {
            Control.accessGetAllowedFeatures(control).update(loginMessage.getAllowedFeatures());
            Control.accessSetPendingUser(control, loginMessage.getPredefinedContracts());
            String tokenName = loginMessage.getTokenName();
            if (BaseUtils.isNotEmpty(tokenName)) {
                // The refresh of the named token is handed to ControlExecutor.runAsync rather than
                // run inline, and its boolean result is ignored here.
                ControlExecutor.runAsync(() -> runTokenUpdate(tokenName));
            }

            if (accounts != null) {
                for (AllocationAccount account : accounts) {
                    control.notifyAccountUpdated(account);
                }
            }

            // The control's pending login runnable runs only when allowed features are not in the
            // restoring state.
            Runnable login = !control.getAllowedFeatures().isRestoring()? control.getPendingLogin() : null;
            if (login != null) {
                login.run();
            }

            Control.accessNotifyAccountDataChanged(control);
            Control.setSeamlessPassed(control, 0);
            Control.accessSetLoggedIn(control, true);
            Control.setPaused(control, false);
            control.setPrimaryAccountCode(loginMessage.getPrimaryAccountCode());
            control.baseSsoAccount = AllocationDataHolder.findAccountInAllocations(loginMessage.getPrimaryAccountCode());
            control.setSecondaryUser(loginMessage.getSecondaryUser());
            control.setWatermarkText(loginMessage.getWaterMark());
            control.setWhiteLabelLogoUrl(loginMessage.getLogoUrl());
            control.setSsoBaseUrl(loginMessage.getSsoBaseUrl());
            control.setServerBuild(loginMessage.getServerBuild());
            TwsPersistentSettings.instance.setServerBuildAndRev(loginMessage.getServerBuild());
            Control.accessSetUserName(control, loginMessage.getUsername());
            Control.accessSetCapabilityRegistry(control, new CapabilityRegistry(loginMessage.getCapabilities()));
            Control.setFullName(control, loginMessage.getFullName());
            Control.setEnabledFlag(control, loginMessage.getEnabledFlag());
            // Seconds become milliseconds: a 30 s keep-alive is stored as 30000. The int product
            // wraps past 2,147,483 seconds.
            Control.setKeepAlive(control, loginMessage.getKeepAliveSeconds() * 1000);
            Control.setIdleTimeout(control, loginMessage.getIdleTimeoutSeconds() * 1000);
            int sessionTimeout = loginMessage.getSessionTimeoutSeconds();
            // A zero or negative session timeout leaves the previous value in place.
            if (sessionTimeout > 0) {
                Control.setSessionTimeout(control, sessionTimeout * 1000);
            }
            Control.setClientId(control, loginMessage.getClientId());
            Control.setAccountOverview(control, Control.getHeartbeatHost(control), Control.getSessionPrefix(control), "HB", Control.getBrowser(control));
            Control.setRegistration(control, loginMessage.getRegistration());
            Control.accessSetServerSessionId(control, loginMessage.getServerId());
            Control.setNewUser(control, loginMessage.getNewUser());
            Control.setCompanyFlag(control, loginMessage.getCompanyFlag());
            // Brand substitutions always get a non-empty company name. The warning is skipped only
            // for a custom brand without the company flag.
            if (BaseUtils.isNotEmpty(control.getCoName())) {
                if (!Control.isCustomBrand() || Control.isCompanyFlagSet()) {
                    CommonUtils2.logWarning("Unexpected company name sent on logon: " + control.getCoName());
                }
                BrandSubstitutions.setCompanyName(control.getCoName(), control.getCompanyAlias());
            }
            Control.setTradingFlag(control, loginMessage.getTradingFlag());
            // Order state from any earlier session is reset for this login.
            Control.accessGetConnection(control).getOrders().reset();

            Control.getHomeSettings(control).apply(loginMessage.getHomeSettings());
            // The substituted credentials drive the demo, free and cloud checks. The session and
            // temp tokens below are stored on the original credentials object.
            LoginCredentials loginCredentials = Control.accessApplySubstituteUser(control, credentials);

            String sessionTokenStr = loginMessage.getSessionToken();
            if (BaseUtils.isNotEmpty(sessionTokenStr)) {
                credentials.setSessionToken(sessionTokenStr);
                // Credentials are persisted only when the login result carried a session token.
                saveCredentials();
            }

            // If the current token is a TST token and publishing was requested or no auth params
            // exist, it is replaced by a soft token derived from it.
            XYZSessionToken pendingToken = produceStFromTst(AlertController.getCurrentToken());
            if (pendingToken != null) {
                AlertController.replaceToken(pendingToken);
            }

            String tempToken = loginMessage.getTempToken();
            if (BaseUtils.isNotEmpty(tempToken)) {
                credentials.setTempToken(tempToken);
            }

            // Cloud storage and the account code, name and flag are set only for cloud-enabled,
            // non-demo, non-free logins not marked as started. Paper accounts qualify only while a
            // second factor is pending.
            if (Control.accessGetAllowedFeatures(control).isCloudEnabled() &&
                    !control.isLoginStarted() &&
                    !loginCredentials.isDemo()
                    && !loginCredentials.isFree()
                    && (!AppConfig.getInstance().isPaperAccount() || control.isPendingSecondFactor())
            ) {
                Control.setAccountCode(control, loginMessage.getAccountCode());
                Control.setAccountName(control, loginMessage.getAccountName());
                Control.setAccountFlag(control, loginMessage.getAccountFlag());
                Control.accessSetCloudStorage(control, CloudStorage.create(loginCredentials.getUsername(), control.getCloudUser(), control.getCloudKey(), control.getCloudRegion()));
            }
            control.getFyiProcessor().onLogin();
            LoginTelemetryManager.getInstance().markLoginSent();
            Control.setBiometry(control, false);
            Control.setScreenReaderOn(control, false);
            // Compares the read-only state captured at construction with the one just updated from
            // the login result. Only a change in either direction calls the switcher, and only
            // when switching is allowed.
            if (switchAllowed) {
                ReadOnlySwitcher rosw = Control.getReadOnlySwitcher(control);
                if (startedReadWrite && Control.accessGetAllowedFeatures(control).isReadOnly()) {
                    Control.accessGetLogger(control).log("RO switch received via login msg", true);
                    if (rosw != null) {
                        rosw.setReadOnly(true, true);
                    }
                } else if (!startedReadWrite && !Control.accessGetAllowedFeatures(control).isReadOnly()) {
                    Control.accessGetLogger(control).log("RW switch received via login msg", true);
                    if (rosw != null) {
                        rosw.setReadOnly(false, false);
                    }
                }
            }
            // Session hashes from earlier logins are cleared before the new hash value is stored.
            Control.getSessionHashes(control).clear();
            Control.setHashValue(control, loginMessage.getHashValue());
            Control.setBrowserInfo(control, loginMessage.getBrowserInfo());
            Control.setRestartRequired(control, false);
            Control.setSessionFlags(control, loginMessage.getSessionFlags());
            TwsPersistentSettings.instance.setPaperTrading(loginMessage.getPaperTrading());

            control.updateAllSettings();
            // clearPending runs before mobile authentication starts, so a later allocation update
            // no longer finds this task through getPendingTask.
            clearPending();
            Control.accessGetAuthController(control).startMobileAuth(loginMessage, LoginListener.this.getAuthParams());
        }

        private void runTokenUpdate(String tokenName) {
            updateTokenOnResumeIfNeededOrLogoutIfFailed(tokenName);
        }

        /**
         * Loads the persisted tokens and refreshes the one named by tokenName. Every failure sets
         * an error text: no stored tokens, an unknown name, a missing token, or a coding
         * exception. The error is reported to the auth controller when one exists, and true is
         * returned only when no error text was set.
         */
        public final boolean updateTokenOnResumeIfNeededOrLogoutIfFailed(String tokenName) {
            Control.accessGetLogger(control).log("updateTokenOnResumeIfNeededOrLogoutIfFailed:" + tokenName, true);
            String error = null;
            AuthController authController = Control.accessGetAuthController(control);

            Map<XYZSessionTokenType, LoadedTokenData> stored = authController != null ? authController.loadTokens(LoadedTokenDataList.ReadTokensMode.ReadTokensFromPersistence) : null;
            if (!BaseUtils.isEmptyMap(stored)) {
                XYZSessionTokenType type = XYZSessionTokenType.byName(tokenName);
                if (null != type) {
                    LoadedTokenData newToken = stored.get(type);
                    if (null != newToken) {
                        try {
                            AlertController.refreshKonResume(newToken);
                        } catch (SessionCoding.CodingException e) {
                            Control.accessGetLogger(control).err("Control.onLogin", e);
                            error = String.format("failed to set %s", tokenName);
                        }
                    } else {
                        error = String.format("token %s not found", tokenName);
                    }
                } else {
                    error = String.format("token %s is unknown", tokenName);
                }
            } else {
                error = "available tokens list is empty";
            }

            if (BaseUtils.isNotEmpty(error) && authController != null) {
                authController.onAuthError(error, LoginListener.this.getAuthParams());
            }

            return BaseUtils.isEmpty(error);
        }

        @Override
        public void run() {
            if (control.getDispatcher() != null) {
                control.getDispatcher().runLater(new PendingLoginRunnable(this));
            } else {
                this.applyLogin();
            }
        }
    };

    @Override
    public void onAuthParamsUpdate(final String authParams, final Map<String, String> params) {
        if (Control.isSeamlessAuth(control)) {
            long seamlessElapsed = BaseClient.getSeamlessElapsed();
            // An auth params update coming more than the seamless timeout after seamless auth
            // sends the user back to the login screen.
            if (seamlessElapsed > Control.getSeamlessTimeout()) {
                Control.accessGetLogger(control).log("collapse to the login screen. " + seamlessElapsed + "ms passed from seamless auth", true);
                onError(HintTransitions.SEAMLESS_AUTH_EXPIRED);
                return;
            }
        }
        // When not seamless, or still within the seamless timeout, the base class handles the
        // update.
        super.onAuthParamsUpdate(authParams, params);
    }

    @Override
    public void onWrongPassword(MobileAuthParams authRequestInfo) {
        if (credentials.isDemo() || credentials.isFree()) {
            // username/password errors are ignored for free and demo
            CommonUtils2.logWarning("wrongPassword but user is DEMO or FREE - ignoring");
        } else {
            AuthenticationHandler2.AuthConfig authConfig = null;
            if (authRequestInfo != null) {
                authConfig = authRequestInfo.getProtocol();
            }
            // This default is refined from the protocol config: a lock takes priority, then a
            // token mask exactly equal to the secondary or the primary code. A mask equal to
            // neither keeps the default.
            AuthError transition = ErrorReason.INVALID_USER_OR_PWD;
            if (authConfig != null) {
                int flags = authConfig.getTokenMask();
                if (authConfig.isLocked()) {
                    transition = HintTransitions.LOCKED;
                } else if (flags == TokenMask.SECONDARY.getCode()) {
                    transition = HintTransitions.SECONDARY_TOKEN_FAILED;
                } else if (flags == TokenMask.PRIMARY.getCode()) {
                    transition = HintTransitions.PRIMARY_TOKEN_FAILED;
                }
            }
            onError(transition);
        }
    }

    @Override
    public String getServerUrl() {
        return AppConfig.getInstance().getServerUrl();
    }

    @Override
    public boolean isConcurrentAllowed() {
        return control.isConcurrentAllowed();
    }

    @Override
    public LoadedTokenDataList loadTokens() {
        return Control.accessGetAuthController(control).loadTokens(LoadedTokenDataList.ReadTokensMode.ReadTokensFromPersistence);
    }

    @Override
    public void onTokenInfo(TokenInfo info) {
        Control.accessGetAuthController(control).onTokenInfo(info);
    }

    @Override
    public void onAuthPrompt(PromptProcessor processor) {
        Control.accessGetAuthController(control).onAuthProcessor(processor);
    }

    /**
     * The session's token can come without the authentication protocol's steps (no auth params, so
     * no handler of this login yet): a handler of this login is made current to hold it.
     */
    @Override
    public void onSessionData(String clientVersion, byte[] sessionTokenData, Integer sessionTokenType, String serverInfo) {
        if (AlertController.current.get() == AlertController.NULL_HANDLER) {
            new AlertController(new LoginAuthentication(this), true, app.text.Log2.getDelegate());
        }
        super.onSessionData(clientVersion, sessionTokenData, sessionTokenType, serverInfo);
    }

    @Override
    public void onAuthenticated() {
        // Session-state orders are cleared before the auth controller learns of the
        // authentication.
        Control.getInstance().getSessionState().getOrders().clear();
        Control.accessGetAuthController(control).onAuthenticated();
    }

    @Override
    public void onLogin(LoginResult loginMessage) {
        String tokenName = loginMessage.getTokenName();
        // Telemetry records the available and selected token masks only when both a preferred
        // token and a token name exist. An unknown name or no current token counts as 0.
        if (BaseUtils.isNotEmpty(getAuthParams().getPreferredToken()) && BaseUtils.isNotEmpty(tokenName)) {
            XYZSessionTokenType type = XYZSessionTokenType.byName(tokenName);
            long selected = type != null ? type.xyzMaskId() : 0;
            XYZSessionToken autoSelectId = AlertController.getCurrentToken();
            long available = autoSelectId != null ? autoSelectId.getType().xyzMaskId() : 0;
            LoginTelemetryManager.getInstance().addLoginMessageRespAsync(available, selected);
        } else {
            LoginTelemetryManager.getInstance().sendLoginMessageResp();
        }

        // The login result is handled on the dispatcher when one exists, otherwise synchronously
        // on the caller's thread.
        Runnable runnable = () -> handleLoginMessage(loginMessage);
        if (control.getDispatcher() != null) {
            control.getDispatcher().runLater(runnable);
        } else {
            runnable.run();
        }

        // resetAuthState runs right after the hand-off, not after the login is applied.
        resetAuthState();
    }

    @Override
    public void onAllocationMessage(MessageProxy message) {
        Runnable runnable;
        // A non-empty allocation mode tag marks a details message, which is applied straight from
        // the message. Otherwise a whole AllocationDataHolder is parsed here, on the caller's
        // thread, before being applied.
        if (!BaseUtils.isEmpty(FixTags.ALLOCATION_MODE.readFrom2(message.getParsedMessage()))) {
            runnable = new AllocationDetailsRunnable(this, message);
        } else {
            AllocationDataHolder holder = new AllocationDataHolder(message);
            runnable = new FaAllocationUpdateRunnable(this, holder);
        }
        if (control.getDispatcher() != null) {
            control.getDispatcher().runLater(runnable);
        } else {
            runnable.run();
        }
    }

    @Override
    public void onAuthCancelled() {
        Control.accessGetAuthController(control).onAuthCancelled();
    }

    @Override
    public void sendLogin() {
        commands.Command listener = control.getLoginRequestHandler();
        LoginTelemetryManager.getInstance().sendNsFixStart();
        MobileAuthParams mobileAuthParams = getAuthParams();

        XYZSessionToken orig = AlertController.getCurrentToken();
        // A soft token derived from a TST token replaces the original, so the hashes below are
        // computed from it.
        XYZSessionToken newToken = produceStFromTst(orig);
        if (newToken != null) {
            orig = newToken;
        }

        String sessionHash = null;
        // Hashes are sent only when a token exists and the FIX version supports them; otherwise
        // the request carries a null hash.
        if (orig != null && FixMessageBase.isVersionSupported()) {
            long publishRequest = getAuthParams().getPublishRequest();
            SessionTokenHashes sessionTokenHashes = SessionTokenHashes.create();
            // publishRequest is a bit mask, and each token type whose bit is set adds one
            // converted copy of orig. For example, a mask with the soft and perm bits yields two
            // hashes.
            if ((publishRequest & XYZSessionTokenType.SOFT_TOKEN.xyzMaskId()) > 0) {
                sessionTokenHashes.addSessionToken(AuthTokenUtilities.convertToken(orig, XYZSessionTokenType.SOFT_TOKEN));
            }
            if ((publishRequest & XYZSessionTokenType.PERM_TOKEN.xyzMaskId()) > 0) {
                sessionTokenHashes.addSessionToken(AuthTokenUtilities.convertToken(orig, XYZSessionTokenType.PERM_TOKEN));
            }
            if ((publishRequest & XYZSessionTokenType.TST_TOKEN.xyzMaskId()) > 0) {
                sessionTokenHashes.addSessionToken(AuthTokenUtilities.convertToken(orig, XYZSessionTokenType.TST_TOKEN));
            }
            sessionHash = sessionTokenHashes.toHashString();
        }

        control.sendMessage(LoginRequestBuilder.buildLoginRequest(mobileAuthParams, sessionHash), listener);
    }

    @Override
    public void onRetryTimeout(long timeout) {
        Control.accessGetAuthController(control).onRetryTimeout(timeout);
        resetAuthState();
    }

    @Override
    public void onTokenSelect(AuthTokenSelectProcessor p) {
        Control.accessGetAuthController(control).onTokenSelect(p);
    }

    @Override
    public void onRedirect(String zone) {
        if (Control.accessGetLogger(control).extLogEnabled())
            Control.accessGetLogger(control).log("redirect: host/port=" + zone);
        Control.accessGetAuthController(control).redirect(zone);
    }

    @Override
    public void onWaitTimeout(int timeout) {
        Control.accessGetAuthController(control).onWaitTimeout(timeout);
    }

    @Override
    public void onHostOverride(String url) {
        Control.setHostOverride(control, url);
    }

    /**
     * Clears the pending SDSA token and its timestamp recorded by onPlatinum.
     */
    public final void resetAuthState() {
        Control.setPendingToken(control, null);
        Control.setPendingTime(control, 0);
    }

    @Override
    public void onAuthFailed(String msg) {
        // The failure is reported and forwarded, then the pending token state is cleared, as in
        // onError.
        reportAuthError("Auth error while k set:");
        Control.accessGetAuthController(control).onAuthError(msg, getAuthParams());
        resetAuthState();
    }
    
    @Override
    public void onAuthConfig(AuthenticationHandler2.AuthConfig authConfig) {
        Control.accessGetAuthController(control).onAuthConfig(authConfig);
    }

    @Override
    public void onSwtkChallenge(ChallengeProcessor challenge, AuthenticationMessageSWTK.SwtkTokenInfo sti) {
        Control.accessGetAuthController(control).sendAuthMessage(challenge, sti);
    }

    @Override
    public boolean isAuthPending() {
        return Control.accessGetAuthController(control).isAuthPending();
    }

    @Override
    public void onCompetition(String competitorMsg) {
        Control.accessGetLogger(control).log("Allow competition: " + control.isConcurrentAllowed(), true);
        // A competing session is forwarded to the controller only when concurrency is allowed;
        // otherwise this session ends with a concurrent-disconnect error.
        if (control.isConcurrentAllowed()) {
            Control.accessGetAuthController(control).onCompetition(competitorMsg);
        } else {
            Control.accessGetLogger(control).err("Concurrent it the middle of app session detected! Closing session.");
            onError(ErrorReason.DISCONNECTED_CONCURRENT);
        }
    }

    /**
     * Applies received allocations to the control's holder and reports whether the login can
     * proceed now. The previous ACCOUNT allocation's accounts are copied before the update, so the
     * comparison below uses the pre-update list.
     */
    public final boolean applyAllocationsAndCheckSelected(AllocationDataHolder holder, String lastSelectedAccountName, PendingLoginTask pendingLoginTask) {
        List<AllocationDetailsHolder> accountsPrevious = Control.accessGetAllocationDataHolder(control).getAllocationsOfType(AllocationDetailsHolder.AllocationType.ACCOUNT);
        List<AllocationAccount> previous = CommonUtils2.isEmptyCollection(accountsPrevious)
                ? null
                : new ArrayList<>(accountsPrevious.get(0).getAccounts());
        // apply received allocation details
        Control.accessGetAllocationDataHolder(control).update(holder);
        // select primary account if required
        boolean selectedFound = true;
        // With no primary account yet, the holder's default is selected and the result stays true.
        // Otherwise the result is whether the existing primary account is among the new accounts.
        AllocationAccount currentSelected = Control.getPrimaryAccount(control);
        if (currentSelected == null) {
            Control.selectPrimaryAccount(control, Control.accessGetAllocationDataHolder(control).getDefaultAccount());
        } else {
            selectedFound = Control.accessGetAllocationDataHolder(control).getAccounts().indexOf(Control.getPrimaryAccount(control)) >= 0;
            if (!selectedFound) {
                CommonUtils2.logWarning("Previously selected account [" + Control.getPrimaryAccount(control) + "] is not arrived in new account list. Maybe it will arrive later.");
            }
        }
        // select the last chosen account by its name
        if (BaseUtils.isNotEmpty(lastSelectedAccountName)) {
            // The last chosen account, found by name, is set after the check, so it does not
            // change the returned value.
            control.setAccount(AllocationDataHolder.findAccount(lastSelectedAccountName, AllocationDetailsHolder.SearchBy.NAME), false);
        }

        // collect accounts whose state differs from the previous allocation
        if (!CommonUtils2.isEmptyCollection(previous)) {
            List<AllocationAccount> changedAccounts = new ArrayList<>();
            List<AllocationAccount> current = holder.getAccounts();
            // Counts as changed only when an account is in both lists, matched by indexOf, and its
            // pending flag differs. New or removed accounts are not reported. For example, an
            // account that was pending before and is not now gets notified in applyLogin.
            for (int i = 0; i < current.size(); i++) {
                AllocationAccount currentAccount = current.get(i);
                int idx = previous.indexOf(currentAccount);
                AllocationAccount samePrevious = idx >= 0
                        ? previous.get(idx)
                        : null;
                if (samePrevious != null && samePrevious.isPending() != currentAccount.isPending()) {
                    changedAccounts.add(currentAccount);
                }
            }
            pendingLoginTask.setChangedAccounts(changedAccounts);
        }

        return selectedFound;
    }
}
