/*
 * Connects the native homepage screen to the homepage web app and relays data between them.
 * startSession resets any earlier SSO state and builds a HomepageUrlLogic with a new
 * TelemetryTracker. It then requests SSO and the page load, registers a WebDrivenCommand with
 * Control, and adds listeners to CqeManager and TorviTecManager; onUnsubscribe removes each of
 * these again. Incoming web-app messages pass through formatMessage and handleCustomMessage, while
 * outgoing state such as pending tasks and recurring-investment flags goes through
 * dispatchMessage. Scroll requests wait until the web app reports the target section, and
 * TelemetryTracker reports slow loads once both the mount time and the feature threshold are
 * known.
 */
package atws.activity.homepage;

import android.annotation.SuppressLint;
import android.app.Activity;

import atws.activity.base.BaseActivity;
import atws.activity.contractdetails.EnableTradeSso;
import atws.activity.crypto.IHomePageNavigationActivity;
import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.WebappConfigureMenuState;
import atws.activity.melneno.restapiwebapp.InitialDataRestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.quotes.QuotePageType;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;
import atws.shared.torvitec.RecurringInvListener;
import atws.shared.torvitec.TorviTecManager;
import atws.shared.util.BaseUIUtil;
import atws.shared.web.WebRequestParams;

import account.AccountRefreshListener;

import fenlemex.WatchlistItem;

import common.BaseUtils;

import control.Control;

import app.quote2.QuoteResponseParser;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArraySet;

import app.connection.logic.HeartbeatMessage;

import app.handler.MessageListener;
import commands.Command;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.remote.CqeManager;
import app.remote.SimpleResult;

import ssoserver.RestWebAppSsoParamsMgr;

import app.message.MessageProxy;

import utils.AppConfig;
import utils.BaseUrlBuilder;
import utils.CommonUtils2;
import utils.FeaturesHelper;
import utils.StringUtils;

import melneno.DownloadPayload;
import melneno.HandshakePayload;
import melneno.RestWebAppDescriptor;
import melneno.RestWebAppType;
import melneno.WebDrivenCommand;

public class HomepageSubscription extends WebDrivenSubscription<BaseActivity> {

    /**
     * Returned by getExtraFields as the action names this subscription declares; the unmodifiable
     * wrapper means callers cannot change it.
     */
    public static final List<String> SUPPORTED_ACTIONS = Collections.unmodifiableList(Arrays.asList(
            "get_fyis",
            "get_accounts",
            "get_quote",
            "get_market_updates",
            "get_top_positions",
            "get_market_indices",
            "get_top_news",
            "get_top_portfolio_news",
            "get_wl_list",
            "save_settings_remote",
            "load_settings_remote",
            "get_crypto_watchlist")
    );

    /**
     * Built by createWebDrivenCommand during startSession and registered with Control;
     * onUnsubscribe unsets the same instance.
     */
    public WebDrivenCommand webDrivenCommand;
    /**
     * Header button ids added by notifyConfigDone and removed by flushPendingActions; the
     * copy-on-write set lets a flush iterate while other threads add ids.
     */
    public final Set<String> pendingActions = new CopyOnWriteArraySet<>();

    /**
     * Holds the title passed to SubscriptionCallbacks.onTitle and is returned by getCurrentUrl; it
     * stays empty until the first native header arrives.
     */
    public String currentUrl = "";
    public final SubscriptionCallbacks callbacks = new SubscriptionCallbacks();
    /**
     * Replaced by a new tracker on each startSession that finds a config and stays null before
     * that, so every use checks for null.
     */
    public TelemetryTracker telemetry;

    /**
     * These listeners are kept as fields so onUnsubscribe can pass the same instances to the
     * remove calls that startSession passed to the add calls.
     */
    public final CqeManager.Listener pendingTasksListener = this::refreshPendingTasksIfLoaded;
    public final AccountRefreshListener accountRefreshListener = this::runCheckStates;
    public final RecurringInvListener recurringInvListener = this::finishIfActive;
    /**
     * Stays null until a startSession finds a homepage config; while it is null,
     * handleWebAppAction returns false.
     */
    public RestWebAppUrlLogic webAppUrlLogic;
    /**
     * Sections the web app has reported as ready to scroll to; formatMessage adds to it and
     * onUnsubscribe clears it.
     */
    public final Set<IHomePageNavigationActivity.HomepageSection> scrollableSections = new ConcurrentSkipListSet<>();
    /**
     * Only the latest unsatisfied scroll request is kept, so a second request overwrites the
     * first.
     */
    public IHomePageNavigationActivity.HomepageSection pendingSection;

    public HomepageSubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public List<String> getExtraFields() {
        // Returns the supported action list instead of the parent's fields; the SuppressLint
        // annotation silences the missing super call lint check.
        return SUPPORTED_ACTIONS;
    }

    @Override
    public void startHandshake() {
        super.startHandshake();

        if (telemetry != null) {
            telemetry.onJsInjected();
        }
    }

    /**
     * Adds {"HOME":{"WLIDS":[...]}} to the handshake, listing the conids of WATCHLIST-type
     * watchlists. Entries whose conid fails BaseUtils.isNotNull are skipped, so three watchlists
     * with the middle one lacking a conid give two ids.
     */
    @Override
    public HandshakePayload getHandshakePayload() {
        return new HandshakePayload(getProtocolVersion(), null) {
            @Override
            public void addPayloadFields(JSONObject payload) throws JSONException {
                List<WatchlistItem> watchlistsList = WatchlistToCcpStorageMgr.getWatchlistsOfType(QuotePageType.WATCHLIST);
                JSONArray watchlistIds = new JSONArray();
                for (WatchlistItem watchlistItem : watchlistsList) {
                    if (BaseUtils.isNotNull(watchlistItem.getConid())) {
                        watchlistIds.put(watchlistItem.getConid());
                    }
                }
                JSONObject homeSettings = new JSONObject();
                homeSettings.put("WLIDS", watchlistIds);
                payload.put("HOME", homeSettings);
            }
        };
    }

    @Override
    public String loggerName() {
        return "HomepageSubscription";
    }

    /**
     * The SSO validation check runs first, so a failing SSO action stops the session before the
     * other actions are matched. native_header is parsed on the UI thread, and pending tasks open
     * once the UI is ready. This always returns null, so no reply goes back to the web app.
     */
    @Override
    public String handleCustomMessage(JSONObject data, String action) {
        if (handleWebAppAction(action)) {
            stopSession();
        } else if (BaseUtils.equalStrings("native_header", action)) {
            runOnUi(() -> handleNativeHeader(data));
        } else if ("open_pending_tasks".equals(action)) {
            BaseUIUtil.runWhenReady(HomepageSubscription::openPendingTasks);
        } else if ("add_trading_permission".equals(action)) {
            runAddTradingPermission(data);
        } else {
            getLogger().warning(".preProcessCustomSentData unknown action '" + action + "': " + data.toString());
        }
        return null;
    }

    public boolean handleWebAppAction(String action) {
        if (webAppUrlLogic == null) {
            return false;
        }
        return webAppUrlLogic.handleSsoValidationFailed(action, currentConsumer());
    }

    private void handleNativeHeader(JSONObject data) {
        callbacks.parseResponse(data);
    }

    /**
     * Opens the link carried in the current CqeManager status message.
     */
    public static void openPendingTasks() {
        CqeManager cqeManager = CqeManager.getInstance();
        cqeManager.openLink(cqeManager.getStatus().getMessage());
    }

    /**
     * Captures the host activity now; if no activity is attached, the request is dropped without a
     * log.
     */
    public final void runAddTradingPermission(JSONObject data) {
        Activity host = activity();
        if (host != null) {
            BaseTwsPlatform.post(() -> handleAddTradingPermission(data, host));
        }
    }

    /**
     * Expects {"data":{"secType":...}}. A missing "data" object throws and is logged, and an
     * absent secType makes optString return an empty string, which takes the error branch. For
     * example, {"data":{"secType":"OPT"}} opens the enable-trade flow with sectype=OPT.
     */
    public static void handleAddTradingPermission(JSONObject data, Activity host) {
        try {
            String secType = data.getJSONObject("data").optString("secType");
            if (BaseUtils.isNotNull(secType)) {
                Map<String, String> addTradingPermissionParams = new HashMap<>();
                addTradingPermissionParams.put("sectype", secType);
                EnableTradeSso.openEnableTrade(host, addTradingPermissionParams);
            } else {
                CommonUtils2.logErrorMessage("secType was not provided for add_trading_permission action");
            }
        } catch (JSONException e) {
            CommonUtils2.logErrorWithCause("Error during parsing add_trading_permission action.", e);
        }
    }

    /**
     * Needs a "P" object and a "T" string; if either is missing, the catch returns null. Only type
     * BT (case-insensitive) yields text, namely the payload itself. A BT payload without "action"
     * also throws here and returns null. Every successful BT message triggers
     * recheckDelayedScroll, not only crypto_watchlist.
     */
    @Override
    public String formatMessage(JSONObject message) {
        try {
            JSONObject ret = null;
            JSONObject payload = message.getJSONObject("P");
            String messageType = message.getString("T");
            if (getLogger().extLogEnabled()) {
                getLogger().log(String.format(".preProcessReceivedData: type=%s (data=%s)", messageType, StringUtils.replaceLiteral(message.toString(), BaseUrlBuilder.currentAccountKey())));
            }
            if (CommonUtils2.equalsIgnoreCaseNullable(messageType, "BT")) {
                ret = payload;
                if (payload.getString("action").equals("crypto_watchlist")) {
                    scrollableSections.add(IHomePageNavigationActivity.HomepageSection.CryptoWatchlist);
                }
                recheckDelayedScroll();
            }

            if (ret != null) {
                return ret.toString();
            }
        } catch (JSONException e) {
            getLogger().err(".preProcessReceivedData" + e.getMessage());
        }
        return null;
    }

    @Override
    public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.HOMEPAGE;
    }

    /**
     * Pushes the pending-task state only when the CqeManager status is valid, but resends the
     * recurring-investment flag on every resume.
     */
    @Override
    public void onResumeRefresh() {
        super.onResumeRefresh();
        if (CqeManager.getInstance().getStatus().isValid()) {
            sendPendingTasksChanged();
        }
        setTorviTecFeature();
    }

    @Override
    public boolean canSubscribe() {
        // Refuses to subscribe until a consumer is attached, whatever the parent allows.
        return hasConsumer() && super.canSubscribe();
    }

    /**
     * Messages are skipped until the host page has loaded; onResumeRefresh sends the state again
     * later.
     */
    private void refreshPendingTasksIfLoaded() {
        WebDrivenHost host = currentConsumer();
        if (host != null && host.pageLoaded()) {
            sendPendingTasksChanged();
        }
    }

    /**
     * Account refreshes before the handshake are ignored, because the web app is not ready to
     * receive messages yet.
     */
    private void runCheckStates() {
        if (isHandshakeSent()) {
            setTorviTecFeature();
        }
    }

    private void finishIfActive() {
        if (isHandshakeSent()) {
            sendTorviTecUpdated();
        }
    }

    /**
     * Reverses each registration made in startSession and clears the scroll state, so a later
     * session does not act on sections reported by this one.
     */
    @Override
    public void onUnsubscribe() {
        CqeManager.getInstance().removeListener(pendingTasksListener);
        TorviTecManager.getInstance().removeAccountListener(accountRefreshListener);
        TorviTecManager.getInstance().removeListener(recurringInvListener);
        Control.getInstance().unsetCommand(webDrivenCommand);
        if (webAppUrlLogic != null) {
            webAppUrlLogic.resetSso();
        }
        pendingSection = null;
        scrollableSections.clear();
        super.onUnsubscribe();
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    @Override
    public DownloadPayload createSessionParams() {
        return null;
    }

    /**
     * The old SSO is reset before a new logic object replaces it. The telemetry tracker must exist
     * before HomepageUrlLogic, which reports SSO timing to it, and updateSessionId must run before
     * createWebDrivenCommand, which reads getSessionId. Without a descriptor or config nothing
     * loads, but the listeners are still added.
     */
    @Override
    public void startSession() {
        if (webAppUrlLogic != null) {
            webAppUrlLogic.resetSso();
        }
        RestWebAppDescriptor homepageWebApp = getHomepageWebApp();
        WebRequestParams config = homepageWebApp != null ? homepageWebApp.getConfig() : null;
        if (config != null) {
            telemetry = new TelemetryTracker();
            telemetry.onStartLoad(config.getBaseUrl());
            signedOn.set(false);
            webAppUrlLogic = new HomepageUrlLogic(this, RestWebAppType.HOMEPAGE, telemetry);
            webAppUrlLogic.requestSsoAndLoad();
            updateSessionId();
            createWebDrivenCommand();
            Control.getInstance().setCommand(webDrivenCommand);
            FeaturesHelper.getInstance().whenFeaturesReady(this::onFeaturesReady);
        }
        CqeManager.getInstance().addListener(pendingTasksListener);
        TorviTecManager.getInstance().addAccountListener(accountRefreshListener);
        TorviTecManager.getInstance().addListener(recurringInvListener);
    }

    /**
     * The command carries the subscription listener, the current session id and the HOMEPAGE type
     * code from getCommandType.
     */
    public final WebDrivenCommand createWebDrivenCommand() {
        webDrivenCommand = new WebDrivenCommand(getListener(), getSessionId(), getCommandType().type());
        return webDrivenCommand;
    }

    @Override
    public String getWebAppName() {
        return null;
    }

    public final RestWebAppDescriptor getHomepageWebApp() {
        return RestWebAppDescriptor.getDescriptor(RestWebAppType.HOMEPAGE);
    }

    /**
     * Always returns true; with no consumer attached, the error is only logged and not shown.
     */
    @Override
    public boolean showMessage(int errorCode, String message) {
        WebDrivenHost ctrl = currentConsumer();
        if (ctrl == null) {
            getLogger().err(".errorHandle: no consumer found");
            return true;
        }
        WebDrivenHost.showLoadResult(errorCode, message, ctrl);
        return true;
    }

    @Override
    public void onTelemetry(JSONObject data) {
        // Only telemetry events whose "a" field is "mounted" are used; all others are ignored.
        if (data != null && BaseUtils.equalStrings("mounted", data.optString("a")) && telemetry != null) {
            telemetry.onMounted();
        }
    }

    @Override
    public void setUrl(String url) {
        // When the configure menu is open during navigation, it is closed and its header buttons
        // are removed so they do not carry over to the new page.
        super.setUrl(url);
        if (getAttachHelper().isOpen()) {
            getAttachHelper().requestState(WebappConfigureMenuState.CLOSED);
            callbacks.flushPendingActions();
        }
    }

    /**
     * Sends at once if the web app already reported the section; otherwise the section is parked
     * for recheckDelayedScroll. It synchronizes with that method so a report cannot slip in
     * between the check and the store.
     */
    public synchronized void scrollToSection(IHomePageNavigationActivity.HomepageSection section) {
        if (scrollableSections.contains(section)) {
            getLogger().debug(".scrollToSection " + section.name());
            sendToWebApp2(section.action());
        } else {
            pendingSection = section;
        }
    }

    private void onFeaturesReady() {
        if (telemetry != null) {
            telemetry.onFeaturesReceived();
        }
    }

    // Measures the homepage webapp load time and reports it once it exceeds the feature-driven threshold.
    public class TelemetryTracker {

        // Integer.MAX_VALUE: threshold not known yet; -1: debug mode, always report.
        public int threshold = Integer.MAX_VALUE;
        /**
         * Ensures at most one report per tracker; each session's new tracker starts unsent.
         */
        public boolean telemetrySent;
        public long loadStartTimestamp;
        /**
         * Zero means the web app has not mounted yet, and sendTelemetryIfNeeded waits in that
         * state.
         */
        public long mountedTimestamp;
        public String webAppUrl;
        public long heartbeatTimestamp;

        /**
         * Only logs and records an analytics event; the timestamp is not stored or used in the
         * load time.
         */
        public void onJsInjected() {
            long jsInjectedTimestamp = System.currentTimeMillis();
            getLogger().debug("TI: onJsInjected jsInjectedTimestamp=" + jsInjectedTimestamp);
            Control.getInstance().getAnalytics().logEvent("HomepageWebapp", "JavaScript injection");
        }

        public void onStartLoad(String loadUrl) {
            // Start point for the loadingTime computed in sendTelemetryIfNeeded.
            loadStartTimestamp = System.currentTimeMillis();
            getLogger().debug("TI: onStartLoad loadUrl=" + loadUrl + "; startTimestamp=" + loadStartTimestamp);
            Control.getInstance().getAnalytics().logEvent("HomepageWebapp", "sso authorization");
        }

        public void onSsoAuthorization(String ssoAuthUrl) {
            // Stored so the final report can include the URL that was opened.
            webAppUrl = ssoAuthUrl;
            long ssoAuthTimestamp = System.currentTimeMillis();
            getLogger().debug("TI: onSsoAuthorization webAppUrl=" + webAppUrl + "; ssoAuthTimestamp=" + ssoAuthTimestamp);
            Control.getInstance().getAnalytics().logEvent("HomepageWebapp", "open url: " + webAppUrl);
        }

        /**
         * The mount and the feature results can arrive in either order; both call
         * sendTelemetryIfNeeded, so the report goes out on whichever comes second.
         */
        public void onMounted() {
            mountedTimestamp = System.currentTimeMillis();
            getLogger().debug("TI: onMounted mountedTimestamp=" + mountedTimestamp);
            sendTelemetryIfNeeded();
        }

        /**
         * Debug mode wins and reports every load. Otherwise the threshold is set only with
         * permission and a non-null, nonzero value, so permission with 3000 gives threshold 3000.
         * Without these, the threshold stays Integer.MAX_VALUE and nothing is ever sent.
         */
        public void onFeaturesReceived() {
            FeaturesHelper featuresHelper = FeaturesHelper.getInstance();
            boolean debugEnabled = featuresHelper.isHomepageDebug();
            boolean hasThresholdPermission = featuresHelper.isHomepageThresholdAllowed();
            Integer thresholdFeature = featuresHelper.getHomepageThreshold();
            getLogger().debug("TI: onFeaturesReceived homepageDebug=" + debugEnabled + "; hasThreshold=" + hasThresholdPermission + "; thresholdValue=" + thresholdFeature);
            if (debugEnabled) {
                threshold = -1;
            } else if (hasThresholdPermission && thresholdFeature != null && thresholdFeature != 0) {
                threshold = thresholdFeature;
            }
            sendTelemetryIfNeeded();
        }

        /**
         * For a start of 1000 and a mount at 5500, loadingTime is 4500, which is sent with
         * threshold 3000 but not with 5000. With debug's -1, any non-negative time is sent. The
         * method is synchronized and sets the flag before sending, so the two triggers cannot both
         * send.
         */
        public final synchronized void sendTelemetryIfNeeded() {
            long loadingTime = mountedTimestamp - loadStartTimestamp;
            getLogger().debug("TI: sendTelemetryIfNeeded sent=" + telemetrySent + "; mountedTimestamp=" + mountedTimestamp + "; threshold=" + threshold + "; loadingTime=" + loadingTime);
            if (telemetrySent || mountedTimestamp == 0 || threshold == Integer.MAX_VALUE || loadingTime <= threshold) {
                return;
            }
            telemetrySent = true;
            heartbeatTimestamp = System.currentTimeMillis();
            getLogger().debug("TI:   send HeartbeatMessage heartbeatTimestamp=" + heartbeatTimestamp);
            HeartbeatMessage message = HeartbeatMessage.createHeartbeat();
            Control.getInstance().sendMessage(message, new Command() {
                @Override
                public void onMessage(MessageProxy proxy) {
                    onHeartbeatReceived();
                }
            });
        }

        /**
         * Measures the heartbeat round trip from heartbeatTimestamp and logs a report of the form
         * signal=...|heartbeat=120|webapp_url=...; any exception is caught so a failure cannot
         * escape the message callback.
         */
        public void onHeartbeatReceived() {
            try {
                long heartbeat = System.currentTimeMillis() - heartbeatTimestamp;
                getLogger().debug("TI: onHeartbeatReceived heartbeat=" + heartbeat);

                AppConfig appConfig = AppConfig.getInstance();
                appConfig.refreshSignal();
                String signalReport = "signal=" + appConfig.getSignal() + "|heartbeat=" + heartbeat + "|webapp_url=" + webAppUrl;
                getLogger().debug("TI: REPORT: " + signalReport);
                Control.getInstance().getAnalytics().logEvent("HomepageWebapp", signalReport);
            } catch (Exception e) {
                getLogger().err("onHeartbeatReceived error: " + e, e);
            }
        }
    }

    /**
     * URL logic for the homepage that passes null as the third parent argument and feeds SSO
     * timing into the session's tracker.
     */
    public static class HomepageUrlLogic extends InitialDataRestWebAppUrlLogic {
        public final TelemetryTracker telemetry;

        public HomepageUrlLogic(RestWebAppUrlLogic.WebAppContainer container, RestWebAppType type, TelemetryTracker telemetry) {
            super(container, type, null);
            this.telemetry = telemetry;
        }

        @Override
        public boolean shouldApplyInitialData() {
            // Initial data is applied only when WebDrivenHost.isReutersSsoDisallowed returns true.
            return WebDrivenHost.isReutersSsoDisallowed();
        }

        @Override
        public StringBuilder composeUrl(RestWebAppSsoParamsMgr.SsoParams ssoParams) throws RestWebAppUrlLogic.URLComposeException {
            // allowConfigure is added only when configure is an allowed feature, while
            // supportsMarketsPage is added on every composed URL.
            StringBuilder sb = super.composeUrl(ssoParams);
            if (Control.getInstance().getAllowedFeatures().isConfigureAllowed()) {
                BaseUrlBuilder.appendBooleanParam(sb, "allowConfigure", Boolean.TRUE);
            }
            BaseUrlBuilder.appendBooleanParam(sb, "supportsMarketsPage", Boolean.TRUE);
            return sb;
        }

        @Override
        public void onSsoParams(RestWebAppSsoParamsMgr.SsoParams ssoParams, boolean resolvingContract) {
            // Records the SSO time and base URL before the parent continues with the load.
            telemetry.onSsoAuthorization(getBaseUrl());
            super.onSsoParams(ssoParams, resolvingContract);
        }

        @Override
        public String loggerName() {
            return "HomepageUrlLogic";
        }
    }

    /**
     * Parses native_header data on the UI thread and turns it into header buttons, configure-menu
     * state and the stored title.
     */
    public class SubscriptionCallbacks extends QuoteResponseParser {
        @Override
        public void onConfigPage(Boolean status) {
            // A null status counts as false, which closes the menu.
            getAttachHelper().requestState(
                    CommonUtils2.booleanOrDefault(status, false)
                            ? WebappConfigureMenuState.HOME_SHORTCUTS
                            : WebappConfigureMenuState.CLOSED);
        }

        /**
         * The empty, missing and start callbacks all clear the buttons added earlier, so stale
         * config buttons do not stay in the header.
         */
        @Override
        public void onRightEmpty() {
            flushPendingActions();
        }

        @Override
        public void onRightMissing() {
            flushPendingActions();
        }

        @Override
        public void onRightItem(String button, String title, String eventName) {
            // Only the COD_CONFIG_DONE button is added; any other right item is ignored.
            if ("COD_CONFIG_DONE".equals(button)) {
                notifyConfigDone(button, title, eventName);
            }
        }

        @Override
        public void onRightStart() {
            flushPendingActions();
        }

        @Override
        public void onTitle(String title) {
            currentUrl = title;
        }

        /**
         * The id is recorded so the next flush can remove the button it just added.
         */
        public final void notifyConfigDone(String button, String title, String eventName) {
            addHeaderButton(title, button, eventName);
            pendingActions.add(button);
        }

        public void flushPendingActions() {
            removeHeaderActions(pendingActions);
            pendingActions.clear();
        }
    }

    /**
     * The section action is sent after 500 ms, and the pending section is cleared at once so later
     * BT messages do not send it again.
     */
    public synchronized void recheckDelayedScroll() {
        if (pendingSection != null && scrollableSections.contains(pendingSection)) {
            final String action = pendingSection.action();
            getLogger().debug(".recheckDelayedScroll sending delayed message to webapp " + action);
            runDelayed(() -> sendAction(action), 500L);
            pendingSection = null;
        }
    }

    private void sendAction(String action) {
        sendToWebApp2(action);
    }

    /**
     * Sends {"action":"has_pending_tasks","data":{"flag":false}}, or with flag true it adds
     * "button" from the status details and "message" from its title.
     */
    public final void sendPendingTasksChanged() {
        SimpleResult msg = CqeManager.getInstance().getStatus();
        boolean hasPendingTask = msg.isValid();
        try {
            JSONObject data = new JSONObject().put("flag", hasPendingTask);
            if (hasPendingTask) {
                data.put("button", msg.getDetails()).put("message", msg.getTitle());
            }
            dispatchMessage(new JSONObject().put("action", "has_pending_tasks").put("data", data));
        } catch (JSONException e) {
            getLogger().err(".sendPendingTasksChangedMessage Pending task parsing error occurred.", e);
        }
    }

    /**
     * Only eligible accounts get set_recurring_investment_feature with torviTecAllowed true; for
     * ineligible accounts nothing is sent, so no false value ever reaches the web app.
     */
    public final void setTorviTecFeature() {
        if (TorviTecManager.getInstance().isCurrentAccountEligible()) {
            try {
                JSONObject data = new JSONObject().put("torviTecAllowed", true);
                dispatchMessage(new JSONObject().put("action", "set_recurring_investment_feature").put("data", data));
            } catch (JSONException e) {
                getLogger().err(".setTorviTecFeature json error occurred.", e);
            }
        }
    }

    /**
     * Sends a bare torviTecUpdated action without data, and only for eligible accounts.
     */
    public final void sendTorviTecUpdated() {
        if (TorviTecManager.getInstance().isCurrentAccountEligible()) {
            try {
                dispatchMessage(new JSONObject().put("action", "torviTecUpdated"));
            } catch (JSONException e) {
                getLogger().err(".setTorviTecFeature json error occurred.", e);
            }
        }
    }
}
