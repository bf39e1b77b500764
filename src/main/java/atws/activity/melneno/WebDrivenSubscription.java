/*
 * Connects a web app shown in a host's WebView to a server-side web-driven session and to native
 * screens. onSubscribe starts a session with a fresh id and an INITIAL download, the first "DL"
 * reply is stored as a file or URL and loaded into the host, and later server messages are
 * formatted and passed to the page. Messages from the page enter through send and wait in
 * pendingJson until a host exists and, for apps that talk to iServer, until handleHandshake sees
 * the first "HS" or "IN" message. preProcessSentData then either handles each message natively or
 * wraps it for the server. Server messages that arrive with no host wait in pendingMessages until
 * setConsumer replays them, and market data the page asks for is served by one
 * WebAppRecordListener per Record.
 */
package atws.activity.melneno;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import account.AllocationAccount;


import atws.activity.base.BaseActivity;
import atws.activity.base.BaseActivityDelegate;
import atws.activity.base.BackPressHandler;
import atws.activity.base.ToolbarHost;
import atws.activity.calendar.CalendarActivity;
import atws.activity.performancedetails.PerformanceDetailsBottomSheetDialogFragment;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.app.R;
import atws.app.TwsApp;
import atws.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment;
import atws.impact.dialogs.openaccount.ImpactNonClientOpenAccountBottomSheetDialog;
import atws.impact.options.ImpactOptionChainSubscription;
import atws.impact.options.details.ImpactOptionDetailBottomSheetFragment;
import atws.impact.promo.ImpactPromoWebAppType;
import atws.shared.account.oe2.Oe2AccountBottomSheetDialogFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.activity.orders.OrderActionBase;
import atws.shared.app.Analytics;
import atws.shared.app.BackgroundWorker;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;
import atws.shared.orders.swap.SwapBottomSheetDialogFragment;
import atws.shared.orderstrades.OrdersTradesPageType;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.component.PrivacyModeAware;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.MobileTool;
import atws.shared.util.OrdersTradesIntentBuilder;
import atws.shared.util.RequestCodes;
import atws.shared.util.ThemeUtils;
import atws.shared.util.TwsLinkUtil;
import atws.shared.web.DynamicWebAppParams;
import atws.shared.web.WebRequestParams;
import atws.shared.web.WebViewScripts;

import column.WebAppColumnsDescriptorWrapper;

import com.google.android.material.snackbar.Snackbar;

import utils.CommonUtils2;
import app.text.Logger;

import app.contract3.ComboContract;
import app.contract3.ContractDetails;
import app.contract3.ContractDetailsLauncher;
import app.contract3.SecType;

import app.orders.Contract;

import control.AllowedFeatures;
import control.Control;
import control.LoginTelemetryManager;
import control.MktDataChangeSet;
import control.OrderSide;
import control.Record;
import control.RecordSource;
import control.SubscriptionSet;

import app.platform.ClientController;
import app.platform.SubscriptionManager;

import app.dialog.ButtonSelectionDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import app.columnids.FlagSet;
import app.columnids.MarketField;

import app.message.FixMessage;
import app.message.MessageProxy;

import app.bottomsheet.OptionsUserCapabilitiesHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import atws.shared.app.BaseClient;
import app.navigation.AppPlatformHolder;
import app.navigation.Reloadable;

import contract.item.QuotePersistentItem;

import app.quotes2.QuotesSubscription;

import app.resources.AndroidResources;

import ssoserver.SsoAction;
import app.alerts.DialogActions;
import app.alerts.SsoAuthenticator;


import utils.AppSession;
import utils.Base64Codec;
import utils.FlaggedValue;
import utils.StringUtils;
import utils.TelemetryLogger;
import utils.PairData;

import app.watchlist.sync.WatchlistManager;

import melneno.DownloadFileInfo;
import melneno.DownloadPayload;
import melneno.HandshakePayload;
import melneno.WebAppUrl;
import melneno.WebDrivenCommand;
import melneno.WebDrivenHttpTask;
import melneno.WebDrivenListener;

/**
 * Subclasses supply the web app name, the handshake payload, the command type and how server
 * payloads are formatted for the page. The empty or constant-returning methods below are hooks
 * they may override, such as handleCustomMessage for any action this class does not recognise, or
 * getExtraFields for more actions that go to the server wrapped.
 */
public abstract class WebDrivenSubscription<T extends BaseActivity> extends StateDialogSubscription<T> implements RestWebAppUrlLogic.WebAppContainer, Reloadable {

    // List of parameters to update while privacy mode changes
    public static final List<DynamicWebAppParams> privacyModeParams = Collections.singletonList(DynamicWebAppParams.PRIVACY_MODE);

    // List of attributes that should be skipped in the analytics if received in the JSON from webapp
    public static final List<String> telemetryExcludedKeys = Arrays.asList("t", "sstm", "wa_session", "ibtelemetry", "kochava");

    /**
     * The host that currently shows the web app, or null while no fragment is bound. Most paths
     * read it once into a local so that a detach between the check and the use cannot turn it
     * null, and queue or drop their data when it is null.
     */
    public WebDrivenHost consumer;

    /**
     * Built with this subscription as its argument; beforeSubscriptionBind hands it each fragment
     * that binds.
     */
    public final ConfigureMenuController attachHelper = new ConfigureMenuController(this);

    /**
     * Server messages that arrived while no host was bound, kept in arrival order and drained by
     * setConsumer once a host is set; startSession empties it so nothing from an earlier session
     * is replayed.
     */
    public ConcurrentLinkedQueue<QueuedMessage> pendingMessages = new ConcurrentLinkedQueue<>();

    /**
     * Messages from the page that sendMessage could not send yet. flushPendingMessages drains it
     * on bind, on resume refresh and on the first sign-on.
     */
    public ConcurrentLinkedQueue<JSONObject> pendingJson = new ConcurrentLinkedQueue<>();

    /**
     * startSession sets INITIAL and the next "DL" message resets it to NONE. While it is not NONE,
     * server messages of any other type are only logged and never reach the page.
     */
    public DownloadType downloadType = DownloadType.NONE;

    /**
     * Error dialog state; onMessage hands it the text of any transmission failure so the user sees
     * it.
     */
    public final StateDialogSubscription<T>.ErrorDialogState dataHolder;

    /**
     * Set by each send from the page, before parsing, and cleared by sendBackPress; isInProgress
     * reports it.
     */
    public final AtomicBoolean inProgress = new AtomicBoolean();

    /**
     * Lets sendHandshake send the handshake only once per session; clearSignOn, reached through
     * stopSession, resets it.
     */
    public final AtomicBoolean handshakeSent = new AtomicBoolean(false);

    /**
     * Set by handleHandshake on the first "HS" or "IN" message and cleared by startSession and
     * stopSession. While false, sendMessage holds back messages from apps that talk to iServer,
     * and isSessionActive reports false.
     */
    public final AtomicBoolean signedOn = new AtomicBoolean(false);

    /**
     * The listener given to launchWebDrivenCommand in startSession; getListener exposes the same
     * instance.
     */
    public final WebDrivenListener transmissionListener;

    /**
     * Local broadcast action that, once registerPrivacyReceiver has run, makes the page's privacy
     * mode value refresh.
     */
    public final IntentFilter privacyFilter = new IntentFilter("atws.PRIVACY_MODE_ACTION");

    // session id of the web driven connection
    public String sessionId;

    // Optional client version
    public Integer version;

    /**
     * Snapshot of the dynamic web app parameters. onSubscribe takes it first, and
     * updatePrivacyParams compares the current values against it so only changed parameters go to
     * the page.
     */
    public Map<DynamicWebAppParams, Object> privacyParams;

    /**
     * Keeps registerPrivacyReceiver and unregisterPrivacyReceiver from registering twice or
     * unregistering a receiver that is not registered.
     */
    public boolean receiverRegistered;

    public BroadcastReceiver privacyReceiver;

    /**
     * One market data listener per Record, created lazily by prepareRecordForSubscribe. It
     * outlives unbinding, so onSubscribe can subscribe the same listeners again.
     */
    public Map<Record, WebAppRecordListener> recordListeners;

    /**
     * Header button labels by code name. Insertion order is kept so that setAllCustomParams
     * restores buttons in the order they were first added.
     */
    public final Map<String, String> toolViewLabels = new LinkedHashMap<>();

    /**
     * Icon codes by the same code names as toolViewLabels; both maps are changed together.
     */
    public final Map<String, String> toolViewCodes = new LinkedHashMap<>();

    /**
     * Base URL of the web app; a non-empty value lets setConsumer load it once a host binds while
     * subscribed.
     */
    public String url;

    /**
     * Built by setAppInfo on bind and passed with each web app telemetry event when a user session
     * exists.
     */
    public String appInfo;

    /**
     * The single outstanding HTTP request made for the page; it is cleared on result, on timeout
     * and on unsubscribe.
     */
    public WebDrivenHttpTask httpTask;

    /**
     * Created on first use through createUrlTask and reused for each later URL open.
     */
    public UrlTask urlTask;

    /**
     * Created on first use and reused; its url field holds a link type, not an address.
     */
    public SsoUrlTask ssoTask;

    /**
     * The last prompt dialog shown, returned by getDialog.
     */
    public ButtonSelectionDialog promptDialog;

    /**
     * A web app URL waiting for a host. While it is set, canSendToWebApp returns false, so the
     * base URL is not loaded over it.
     */
    public WebAppUrl pendingLoad;

    public AllocationAccount account;

    /**
     * Subscriptions built with NULL_KEY are not registered with the SubscriptionManager; every
     * other key registers this instance.
     */
    public WebDrivenSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
        if (!BaseSubscription.SubscriptionKey.NULL_KEY.equals(key)) {
            app.platform.SubscriptionManager.setSubscription(this);
        }
        // Passing true to ErrorDialogState is a choice of the base class whose meaning is not
        // shown here.
        dataHolder = new ErrorDialogState(true);
        transmissionListener = new IServerDataReceiver();
    }

    public abstract String getWebAppName();

    public abstract HandshakePayload getHandshakePayload();

    public abstract WebDrivenCommand.Type getCommandType();

    public abstract String formatMessage(JSONObject payload);

    /** The page file of the web app; null when it has none. */
    public String getPageFileName() {
        return null;
    }

    public void onCleanup() {
    }

    /** A server subscription key that the web app opened. */
    public void addSubscriptionKey(String subscriptionKey) {
    }

    public void removeSubscriptionKey(String subscriptionKey) {
    }

    /** New data (a URL or text) for the web app, with its disclaimer. */
    public void onDataUpdate(String data, String disclaimer) {
    }

    public String getUrl() {
        return url;
    }

    /**
     * Changing the URL makes every market data listener send a full snapshot again, since a new
     * page has none of the earlier values.
     */
    public void setUrl(String url) {
        this.url = url;
        resetRecordListeners();
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    /**
     * Returns the same controller instance for the whole life of the subscription.
     */
    public ConfigureMenuController getAttachHelper() {
        return attachHelper;
    }

    @Override
    public boolean loadWebView(WebAppUrl webAppUrl) {
        // Routes the host's load request through loadWebapp, so a URL that arrives with no host is
        // kept in pendingLoad.
        return loadWebapp(webAppUrl, consumer);
    }

    /**
     * Pushes changes of one Record to the page as "md" messages. fields is the merged field set it
     * subscribed with, and columnNames maps fix tags to the field ids the page uses.
     */
    public class WebAppRecordListener implements RecordSource {

        /**
         * False until the first JSON is built, and reset by setUrl and resetRecordListeners so
         * that a new page gets a full snapshot.
         */
        public final AtomicBoolean firstUpdate = new AtomicBoolean(false);

        public final FlagSet fields;

        public final Map<Integer, String> columnNames;

        public WebAppRecordListener(FlagSet fields, Map<Integer, String> columnNames) {
            this.fields = fields;
            this.columnNames = columnNames;
        }

        @Override
        public FlagSet getContract() {
            return fields;
        }

        @Override
        public void onUpdate(Record record, MktDataChangeSet changes) {
            // Takes one snapshot of the host so a detach on another thread cannot null it between
            // the check and the send. Updates with no host are dropped, not queued.
            WebDrivenHost consumer = WebDrivenSubscription.this.consumer;
            if (consumer != null) {
                try {
                    consumer.sendToWebApp(buildRecordJson(record, changes));
                } catch (JSONException e) {
                    CommonUtils2.logErrorMessage(
                            "WebDrivenSubscription.WebAppRecordListener.onRecordChanged can't pass data into webapp due JSON error: " + e.getMessage());
                }
            }
        }

        /**
         * Builds {"action":"md","data":{"contracts":[{"id":conidEx,"fields":{...}}]}} with exactly
         * one contract. It adds "invalid":true when the second underlying in the contract details
         * is "-".
         */
        public final String buildRecordJson(Record record, MktDataChangeSet changes) throws JSONException {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("action", "md");

            JSONObject jsData = new JSONObject();
            jsonObj.put("data", jsData);

            JSONArray jsContracts = new JSONArray();
            jsData.put("contracts", jsContracts);

            JSONObject jsRecord = new JSONObject();
            jsContracts.put(jsRecord);

            jsRecord.put("id", record.getConidEx());

            ContractDetails contractDetails = record.getContractDetails();
            if (contractDetails != null && CommonUtils2.equalObjects(contractDetails.getUnderlying2(), "-")) {
                jsRecord.put("invalid", true);
            }

            JSONObject jsFields = new JSONObject();
            jsRecord.put("fields", jsFields);

            // the first update sends a full snapshot, the following ones only the changed fields
            if (!firstUpdate.getAndSet(true) || changes == null || changes.size() <= 0) {
                // Full snapshot: each web app field id is looked up to its fix tag and read from
                // the record, and fields with empty values are left out.
                WebAppColumnsDescriptorWrapper cdw = WebAppColumnsDescriptorWrapper.getInstance();
                for (Map.Entry<Integer, String> entry : columnNames.entrySet()) {
                    WebAppColumnsDescriptorWrapper.FieldDescriptor fd = cdw.getField(entry.getValue());
                    String value = record.getFieldValue(fd.getFixTag());
                    if (CommonUtils2.isNotEmpty(value)) {
                        jsFields.put(fd.getId(), value);
                    }
                }
            } else {
                // Delta: only columns this listener maps to a field id are sent, using the first
                // value of each changed pair as a string; nulls are skipped.
                for (Integer colId : changes.getColumnIds()) {
                    String colName = columnNames.get(colId);
                    if (CommonUtils2.isNotEmpty(colName)) {
                        PairData<Object, Object> pair = changes.findPair(colId);
                        if (pair != null) {
                            Object value = pair.getValOne();
                            if (value != null) {
                                jsFields.put(colName, value.toString());
                            }
                        }
                    }
                }
            }
            return jsonObj.toString();
        }

        /**
         * Makes the next update a full snapshot without removing the subscription.
         */
        public void resetFirstUpdate() {
            firstUpdate.set(false);
        }
    }

    /**
     * INITIAL hands the received files to queueFileDownload, which loads the web app; SIMPLE hands
     * them to processFileList; NONE means no download is awaited.
     */
    public enum DownloadType {
        INITIAL, SIMPLE, NONE
    }

    /**
     * Hook for files from a SIMPLE download; by default they are ignored.
     */
    public void processFileList(JSONArray files, WebDrivenHost host) {
    }

    public String getProtocolVersion() {
        // Default protocol "1". It goes into the session download payload and, parsed as an
        // integer, into the "V" field of wrapped server messages, so an override must return a
        // decimal string.
        return "1";
    }

    /**
     * Passed through unchanged with every launch and command sent for this session.
     */
    public boolean usesLegacyDelivery() {
        return false;
    }

    public List<String> getFilterList() {
        // Filter list put into the session download payload; null by default.
        return null;
    }

    /**
     * Receives transmission errors and JSON messages of this session from the server. A message
     * either completes an awaited download or is dispatched to the page, and is then logged.
     */
    public class IServerDataReceiver implements WebDrivenListener {

        public IServerDataReceiver() {
        }

        @Override
        public void onMessage(String errMsg) {
            // The error text is both logged and shown to the user through the error dialog state.
            getLogger().log("Web driven transmission failed because of " + errMsg, true);
            dataHolder.showMessage(errMsg);
        }

        @Override
        public void onJsonMessage(JSONObject jsonData, MessageProxy msg) {
            try {
                // Every message needs a "T" type. Without it the JSONException is caught below and
                // the message is dropped.
                String messageType = jsonData.getString("T");
                if (downloadType != DownloadType.NONE) {
                    if (messageType.equals("DL")) {
                        JSONObject jsPayload = jsonData.getJSONObject("P");
                        if (downloadType == DownloadType.INITIAL) {
                            WebDrivenHost consumer = WebDrivenSubscription.this.consumer;
                            if (consumer != null) {
                                handleInitialDownload(jsPayload, consumer);
                            } else {
                                // No host yet: the download payload waits in pendingMessages and
                                // setConsumer processes it on bind, so the download state can move
                                // to NONE now.
                                pendingMessages.offer(new QueuedMessage(MsgType.INITIAL_FILE_DOWNLOAD, jsPayload));
                            }
                            downloadType = DownloadType.NONE;
                            getLogger().log("IServerInitialDownloadProcessor.onReceiveData Initial files received", WebDrivenFragment.DEBUG_WEB_APPS);
                        } else if (downloadType == DownloadType.SIMPLE) {
                            WebDrivenHost consumer = WebDrivenSubscription.this.consumer;
                            if (consumer != null) {
                                handleFileDownload(jsPayload, consumer);
                            } else {
                                pendingMessages.offer(new QueuedMessage(MsgType.FILE_DOWNLOAD, jsPayload));
                            }
                            downloadType = DownloadType.NONE;
                            getLogger().log("IServerInitialDownloadProcessor.onReceiveData Files received", WebDrivenFragment.DEBUG_WEB_APPS);
                        }
                    }
                } else {
                    // Normal traffic goes to the page, or into pendingMessages when no host is
                    // bound.
                    dispatchMessage(jsonData);
                    if (Control.isVerboseLogging()) {
                        getLogger().log("IServerInitialDownloadProcessor.onReceiveData Web driven receive data", WebDrivenFragment.DEBUG_WEB_APPS);
                    }
                }

                // The logging below runs after the message was handled. For "DL" it reads the
                // first file's name, so a payload with an empty "FL" array raises a JSONException
                // that is only logged.
                if (messageType.equals("DL")) {
                    if (Control.isVerboseLogging()) {
                        getLogger().log("IServerInitialDownloadProcessor.onReceiveData " + jsonData.toString(), WebDrivenFragment.DEBUG_WEB_APPS);
                    } else {
                        JSONObject jsPayload = jsonData.getJSONObject("P");
                        JSONArray jsFiles = jsPayload.getJSONArray("FL");
                        JSONObject jsFile = jsFiles.getJSONObject(0);
                        String fileName = jsFile.getString("FN");
                        getLogger().log("IServerInitialDownloadProcessor.onReceiveData File download received: " + fileName, WebDrivenFragment.DEBUG_WEB_APPS);
                    }
                } else if (jsonData.has("P") && isMarketDataMessage(jsonData)) {
                    logReceivedData(jsonData, msg, true);
                } else if (CommonUtils2.equalsIgnoreCaseNullable(messageType, "BT")) {
                    logReceivedData(jsonData, msg, true);
                } else {
                    logReceivedData(jsonData, msg, false);
                }
            } catch (JSONException e) {
                CommonUtils2.logErrorWithCause("onReceiveData error " + e, e);
            }
        }

        public final void logReceivedData(JSONObject jsonData, MessageProxy msg, boolean logOnVerboseLevel) {
            if (logOnVerboseLevel && Control.isVerboseLogging() || !logOnVerboseLevel) {
                boolean decrypted = msg != null && msg.isFlagged();
                String receiveString = decrypted ? "[DECRYPTED]:" : "";
                String strToLog;
                if (FixMessage.LOG_DECRYPTED && decrypted) {
                    strToLog = msg.getMessage();
                } else {
                    strToLog = jsonData.toString();
                }
                getLogger().log(receiveString + BaseUIUtil.buildTaggedMessage(strToLog), WebDrivenFragment.DEBUG_WEB_APPS);
            }
        }
    }

    /**
     * The WebView and the loading indicators are shown as opposites; the progress bar is optional
     * on a host and is only toggled when present.
     */
    public static void showWebView(boolean visible, WebDrivenHost host) {
        BaseUIUtil.setVisible(host.webView(), visible);
        BaseUIUtil.setVisible(host.loadingText(), !visible);
        BaseUIUtil.setVisible(host.loadingSign(), !visible);
        ProgressBar progressBar = host.loadingProgressBar();
        if (progressBar != null) {
            BaseUIUtil.setVisible(progressBar, !visible);
        }
    }

    public boolean isInProgress() {
        return inProgress.get();
    }

    public boolean isSignedOn() {
        return signedOn.get();
    }

    @Override
    public final void onSubscribe() {
        // Privacy parameters are snapshotted before the session starts so that later comparisons
        // have a baseline; with no activity, the application context supplies them.
        Activity act = activity();
        privacyParams = DynamicWebAppParams.asMap(act != null ? act : TwsApp.getInstance());
        // The client version from any earlier session is dropped before the new one starts.
        version = null;
        startSession();
        // Listeners kept from before the last unsubscribe are subscribed again and their market
        // data requested.
        refreshRecordListeners();
    }

    @Override
    public void onUnsubscribe() {
        // Sends "OFF" with the current session id before the id can change.
        stopSession();
        if (httpTask != null) {
            httpTask.cancel(true);
            httpTask = null;
        }
        // Hands the server a WebDrivenCommand with this session's id and the same listener, after
        // the session was closed.
        sendWebDrivenStartup();
        // Each listener is unsubscribed, and records whose unsubscribe succeeded are passed to
        // requestMarketDataFor again.
        updateRecords(true);
    }

    @Override
    public void destroyForActivity(T act) {
        // The host and privacy receiver are released before the base class tears down the activity
        // state.
        detachFragment();
        unregisterReceiverIfAny();
        super.destroyForActivity(act);
    }

    @Override
    public boolean isLoggedIn() {
        return false;
    }

    /**
     * The UI counts as ready only when a host is bound and that host has a WebView.
     */
    public boolean isUiReady() {
        return consumer != null && consumer.webView() != null;
    }

    @Override
    public void beforeBind(T act) {
        // Order matters: app info first, then any waiting web app URL is loaded, then the privacy
        // value is refreshed.
        super.beforeBind(act);
        setAppInfo(act);
        loadPendingWebapp();
        refreshWebViewIfVisible(act);
    }

    @Override
    public void beforeSubscriptionBind(BaseActivityDelegate fragment) {
        // Every bound fragment is given to the menu controller, whether or not it is a web app
        // host.
        attachHelper.observeFragment(fragment);
        if (fragment instanceof WebDrivenHost) {
            WebDrivenHost consumer = (WebDrivenHost) fragment;
            // Setting the host first replays pending server messages and lets loadPendingWebapp
            // below reach the host instead of queueing again.
            setConsumer(consumer);
            setAppInfo(fragment.getActivity());
            // Restores header buttons recorded before the fragment was recreated.
            setAllCustomParams();
            registerPrivacyReceiver();
            Activity act = fragment.getActivity();
            if (act instanceof PrivacyModeAware) {
                refreshWebViewIfVisible((PrivacyModeAware) act);
            }
            loadPendingWebapp();
            WebView wv = consumer.webView();
            // Privacy changes are only pushed into a page that has finished loading; before that
            // the page reads the current values itself.
            if (wv != null && consumer.pageLoaded()) {
                updatePrivacyParams(wv);
            }
        }
        // Finally sends page messages that waited for a host; those still blocked by sign-on are
        // queued again.
        flushPendingMessages();
    }

    @Override
    public void onUnbindSubscription(BaseActivityDelegate fragment) {
        detachFragment();
    }

    @Override
    public void onFragmentDestroyed(BaseActivityDelegate fragment) {
        detachFragment();
        unregisterReceiverIfAny();
        super.onFragmentDestroyed(fragment);
    }

    public final void detachFragment() {
        // With no host, incoming server messages are queued and outgoing page messages are held
        // back.
        setConsumer(null);
        unregisterPrivacyReceiver();
    }

    public final boolean hasPrivacyModeSupport() {
        // Only a WebDrivenFragment can turn privacy mode support on; any other fragment, or none,
        // means no support.
        BaseActivityDelegate fragment = getFragment();
        if (fragment instanceof WebDrivenFragment) {
            return ((WebDrivenFragment) fragment).privacyModeSupport();
        }
        return false;
    }

    /**
     * Also reached from handleHandshake on the first sign-on, which is how messages held for the
     * sign-on finally go out.
     */
    public void onResumeRefresh() {
        if (hasPrivacyModeSupport()) {
            Activity activity = activity();
            if (activity instanceof PrivacyModeAware) {
                refreshWebViewIfVisible((PrivacyModeAware) activity);
            }
        }
        flushPendingMessages();
    }

    // Sends the messages which were queued while the web app was not ready
    public final void flushPendingMessages() {
        if (!pendingJson.isEmpty()) {
            // The queue is copied and cleared first because sendMessage puts still-blocked
            // messages back into pendingJson; draining the live queue would loop on them.
            Queue<JSONObject> pending = new ConcurrentLinkedQueue<>(pendingJson);
            pendingJson.clear();
            while (!pending.isEmpty()) {
                sendMessage(pending.poll());
            }
        }
    }

    public final boolean isMarketDataMessage(JSONObject jsonData) throws JSONException {
        // Requires "P" to be an object; the caller checks that "P" exists first.
        return jsonData.getJSONObject("P").has("data") && jsonData.getJSONObject("P").getJSONObject("data").has("market_data");
    }

    public final void handleFileDownload(JSONObject jsPayload, WebDrivenHost consumer) throws JSONException {
        // Simple downloads only pass the "FL" file array to the processFileList hook.
        processFileList(jsPayload.getJSONArray("FL"), consumer);
    }

    public void queueFileDownload(JSONArray files, WebDrivenHost consumer) {
        // Loading is posted to the platform rather than run on the receiving thread; the boolean
        // result of processFileArray is not used.
        BaseTwsPlatform.post(new Runnable() {
            @Override
            public void run() {
                processFileArray(files, consumer);
            }
        });
    }

    public final boolean processFileArray(JSONArray files, WebDrivenHost consumer) {
        // Cases: no host returns false; an empty list loads the app's stored URL; a list holding a
        // file named after the app stores it and loads it; a list without such a file loads
        // nothing and still returns true; malformed JSON returns false.
        if (consumer == null) {
            return false;
        }
        try {
            if (files.length() != 0) {
                for (int i = 0; i < files.length(); i++) {
                    JSONObject jsFile = files.getJSONObject(i);
                    if (jsFile.getString("FN").equals(getWebAppName())) {
                        String contentUrl = storeFileAndGetKey(jsFile);
                        loadWebapp(new WebAppUrl(contentUrl), consumer);
                        return true;
                    }
                }
                return true;
            }
            // An empty file list loads the copy already in SharedPersistentStorage for this app
            // name.
            loadWebapp(new WebAppUrl(SharedPersistentStorage.getInstance().getWebAppUrl(getWebAppName())), consumer);
            return true;
        } catch (JSONException e) {
            CommonUtils2.logMessageWithFlag(e.getMessage(), true);
            return false;
        }
    }

    public boolean loadWebapp(WebAppUrl content, WebDrivenHost consumer) {
        // With no host the URL replaces any earlier pending one, so only the latest waits for the
        // UI.
        if (consumer == null) {
            pendingLoad = content;
            getLogger().log(".loadWebapp. Webapp will be loaded when UI will be ready");
            return false;
        }
        consumer.loadWebViewData(content);
        return true;
    }

    public final void loadPendingWebapp() {
        // The field is cleared after the load call, so this is meant for moments when a host is
        // already set.
        WebAppUrl pending = pendingLoad;
        if (pending != null) {
            loadWebView(pending);
            pendingLoad = null;
        }
    }

    // Structure is used to pass the data to the consumer for processing
    public class QueuedMessage {

        public JSONObject payload;

        public MsgType type;

        public QueuedMessage(MsgType type, JSONObject payload) {
            this.payload = payload;
            this.type = type;
        }

        public JSONObject getPayload() {
            return payload;
        }

        public MsgType getType() {
            return type;
        }
    }

    /**
     * INITIAL_FILE_DOWNLOAD and FILE_DOWNLOAD replay download payloads; SIMPLE replays a normal
     * message through deliverToWebApp.
     */
    public enum MsgType {
        INITIAL_FILE_DOWNLOAD, FILE_DOWNLOAD, SIMPLE
    }

    public final String storeFileAndGetKey(JSONObject file) throws JSONException {
        // "FN" is required. When file data "FD" is present it is base64-decoded and saved under
        // the name with its "FV" version; without it the URL of the already stored file is
        // returned.
        String fileName = file.getString("FN");
        if (file.has("FD")) {
            String fileVersion = file.getString("FV");
            String webAppSource = Base64Codec.decode(file.getString("FD"));
            SharedPersistentStorage.getInstance().saveWebAppFile(fileName, fileVersion, webAppSource);
        }
        return SharedPersistentStorage.getInstance().getWebAppUrl(fileName);
    }

    public void sendInitialData(WebDrivenHost consumer, String baseUrl) {
        // Loads the base URL through loadWebView, which uses the current host.
        loadWebView(new WebAppUrl(baseUrl));
    }

    public void setConsumer(WebDrivenHost consumer) {
        // The field is set before the replay, so code run during the replay already sees the new
        // host.
        this.consumer = consumer;
        if (consumer != null) {
            // Replays queued server messages in arrival order. A malformed one is logged and
            // skipped so that it cannot block the rest.
            while (!pendingMessages.isEmpty()) {
                QueuedMessage data = pendingMessages.poll();
                try {
                    switch (data.getType()) {
                        case INITIAL_FILE_DOWNLOAD:
                            handleInitialDownload(data.getPayload(), consumer);
                            break;
                        case FILE_DOWNLOAD:
                            handleFileDownload(data.getPayload(), consumer);
                            break;
                        case SIMPLE:
                            deliverToWebApp(data.getPayload(), consumer);
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    CommonUtils2.logMessageWithFlag("Consuming message failed: " + e.getMessage(), true);
                }
            }
            // After the replay, the base URL is loaded if the host can take it, the URL is
            // non-empty and the subscription is subscribed.
            String baseUrl = getUrl();
            if (shouldSendInitialMessage(consumer, baseUrl)) {
                sendInitialData(consumer, baseUrl);
            }
        }
    }

    public WebDrivenHost currentConsumer() {
        return consumer;
    }

    public boolean shouldSendInitialMessage(WebDrivenHost consumer, String baseUrl) {
        return canSendToWebApp(consumer) && CommonUtils2.isNotEmpty(baseUrl) && isSubscribed();
    }

    public boolean canSendToWebApp(WebDrivenHost consumer) {
        // A waiting pendingLoad blocks this so the base URL does not replace a web app still to be
        // loaded.
        return consumer != null && pendingLoad == null;
    }

    public void deliverToWebApp(JSONObject jsonObj, WebDrivenHost host) {
        // The sign-on check runs before formatting, so signedOn is set before the page sees the
        // first "HS" or "IN" message.
        handleHandshake(jsonObj);
        host.sendToWebApp(formatMessage(jsonObj));
    }

    /**
     * Server-side entry for normal messages: direct delivery with a host, otherwise queued as
     * SIMPLE for setConsumer.
     */
    public void dispatchMessage(JSONObject jsonData) {
        WebDrivenHost consumer = this.consumer;
        if (consumer != null) {
            deliverToWebApp(jsonData, consumer);
        } else {
            pendingMessages.offer(new QueuedMessage(MsgType.SIMPLE, jsonData));
        }
    }

    /**
     * Entry point for text sent by the page. Telemetry is handled here and not forwarded; other
     * JSON goes to sendMessage, and text that is not JSON is only logged.
     */
    public void send(String data) {
        inProgress.set(true);
        try {
            JSONObject jsonData = new JSONObject(data);
            if (handleTelemetry(jsonData)) {
                return;
            }
            sendMessage(jsonData);
        } catch (JSONException e) {
            CommonUtils2.logMessageWithFlag(e.getMessage(), true);
        }
    }

    public final boolean handleTelemetry(JSONObject jsonData) {
        // Returns true for every "web_app_telemetry" action, so such messages never reach the
        // server through sendMessage.
        if (!"web_app_telemetry".equals(jsonData.optString("action"))) {
            return false;
        }
        JSONObject data = jsonData.optJSONObject("data");
        onTelemetry(data);
        // With neither flag, or with ibtelemetry set, the event goes to the telemetry manager
        // while a user session exists, otherwise to TelemetryLogger; the other flag alone routes
        // it only to Analytics, and with both set it goes both ways.
        boolean ibTelemetry = data != null && data.optBoolean("ibtelemetry", false);
        boolean kochava = data != null && data.optBoolean("kochava", false);
        if (kochava) {
            sendTelemetryToAnalytics(data);
        }
        if (ibTelemetry || !kochava) {
            if (BaseClient.getInstance().getUserSession() != null) {
                Control.getInstance().getTelemetryManager().onWebAppEvent(appInfo, data);
            } else {
                sendTelemetry(data);
            }
        }
        return true;
    }

    public final void sendTelemetryToAnalytics(JSONObject data) {
        // Copies every key not in telemetryExcludedKeys as a string. For example
        // {"page":"x","t":5} becomes {page=x}, since "t" is excluded; optString also turns numbers
        // into text.
        Map<String, String> params = new HashMap<>();
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!telemetryExcludedKeys.contains(key)) {
                params.put(key, data.optString(key));
            }
        }
        Analytics.logAnalyticsEvent(Analytics.Event.WEBAPP_TELEMETRY, params);
    }

    public final void sendTelemetry(JSONObject data) {
        TelemetryLogger.getInstance().logTelemetry(data, "WebApp");
    }

    public final void sendMessage(JSONObject jsonData) {
        WebDrivenHost consumer = this.consumer;
        // messages wait for the sign on when the web app talks to iServer
        boolean mustQueue = consumer == null || (consumer.webappType().iServerInteraction() && !isSignedOn());
        // The "sso_validation_failed" action bypasses the queue, so it is sent even with no host
        // or before sign-on.
        if (mustQueue && !"sso_validation_failed".equals(jsonData.optString("action"))) {
            pendingJson.offer(jsonData);
            getLogger().debug(".send message queued: " + jsonData.toString());
            return;
        }

        // preProcessSentData returns null or empty for actions handled natively, and then nothing
        // goes to the server.
        String validated = jsonData == null ? null : preProcessSentData(jsonData);
        if (CommonUtils2.isNotEmpty(validated)) {
            Control.getInstance().sendWebDrivenCommand(sessionId, validated, getCommandType().type(), usesLegacyDelivery());
        }
    }

    public MobileTool.ToolContext createLinkSource(List<String> displayRules, String title) {
        // The display rules may be null; TitledSource hands them on unchanged.
        return new TitledSource(title, displayRules);
    }

    /**
     * Link context handed to link and SSO opening; it exposes this subscription together with the
     * title and display rules.
     */
    public class TitledSource implements MobileTool.ToolContext {

        public final String title;

        public final List<String> items;

        public TitledSource(String title, List<String> items) {
            this.title = title;
            this.items = items;
        }

        @Override
        public List<String> getDisplayRules() {
            return items;
        }

        @Override
        public BaseSubscription<?> getSubscription() {
            return WebDrivenSubscription.this;
        }

        @Override
        public String getTitle() {
            return title;
        }
    }

    /**
     * @param jsData - message received from iServer.
     * @return - payload of an iServer "BT" message with an "iserver_" action, otherwise null.
     */
    public String preProcessReceivedData(JSONObject jsData) {
        // Missing "P", "T" or "action" keys are logged and the result is null, the same as for any
        // message that does not match.
        try {
            JSONObject jsPayload = jsData.getJSONObject("P");
            String type = jsData.getString("T");
            String action = jsPayload.getString("action");
            if (CommonUtils2.isNotEmpty(type) && "BT".equals(type) && CommonUtils2.isNotEmpty(action) && action.startsWith("iserver_")) {
                return jsPayload.toString();
            }
        } catch (JSONException e) {
            getLogger().err(".preProcessReceivedData something went wrong with object from iServer message. Object: " + jsData);
        }
        return null;
    }

    /**
     * @param jsData - message passed from web app to the native side.
     * @return - message that should be sent to iServer or null.
     */
    public final String preProcessSentData(JSONObject jsData) {
        // A missing "action" makes getString throw; the JSONException is logged below and nothing
        // is sent.
        try {
            JSONObject jsonObj = new JSONObject();
            String action = jsData.getString("action");
            // some actions are passed to iServer wrapped only
            if (CommonUtils2.equalsIgnoreCaseNullable(action, "get_watchlist")
                    || CommonUtils2.nullToEmpty(action).startsWith("iserver_")
                    || getExtraFields().contains(action)) {
                // Example: {"action":"get_watchlist"} goes out as
                // {"P":{"action":"get_watchlist"},"T":"IN","V":1} with the default protocol.
                return wrapIServerMessage(jsData);
            }
            JSONObject data = jsData.optJSONObject("data");
            // When an "open_login" message carries a credential, only the action is logged so that
            // the credential stays out of the log.
            if (CommonUtils2.equalObjects(action, "open_login") && data != null && CommonUtils2.isNotEmpty(data.optString("credential"))) {
                CommonUtils2.logDebug("preProcessSentData action=" + action + "; data with credentials");
            } else {
                CommonUtils2.logDebug("preProcessSentData action=" + action + "; data=" + jsData);
            }
            // "user_input", "user_msg_input" and "clientStarted" match exactly and with case,
            // while actionEquals below also ignores case and underscores.
            if (action.equals("user_input")) {
                // Sent as {"T":"IN","P":original message}.
                buildUserInput(jsonObj, jsData);
                return jsonObj.toString();
            } else if (action.equals("user_msg_input")) {
                buildUserInput(jsonObj, jsData);
                return jsonObj.toString();
            } else if (action.equals("clientStarted")) {
                // Sent as {"T":"AT","P":{"CT":data}}, with an empty "P" when there is no data.
                prepareClientStarted(jsonObj, jsData);
                return jsonObj.toString();
            } else if (actionEquals(action, "url-open")) {
                // Opening a URL is native only; falling through to the end returns null, so
                // nothing is sent.
                processUrlOpen(jsData);
            } else if (actionEquals(action, "save_settings_local")) {
                return saveSettings(jsData);
            } else if (actionEquals(action, "get_settings_local")) {
                // Stored settings are answered straight to the page as a "get_settings_local"
                // message and never go to the server.
                String data2 = getStoredSettings();
                if (CommonUtils2.isNotEmpty(data2)) {
                    JSONObject jsMessage = new JSONObject();
                    jsMessage.put("action", "get_settings_local");
                    jsMessage.put("data", new JSONObject(data2));
                    WebDrivenHost host = currentConsumer();
                    if (host != null) {
                        host.sendToWebApp(jsMessage.toString());
                    }
                }
                return null;
            } else if (actionEquals(action, "trade_contract")) {
                // A missing "data" object makes processTradeContract fail with a null dereference
                // rather than a logged error.
                processTradeContract(action, data);
            } else if (actionEquals(action, "quote_details")
                    || actionEquals(action, "open_quote_details")) {
                processShowQuote(data);
            } else if (actionEquals(action, "add_to_watchlist")) {
                if (data != null) {
                    // Accepts either an array of conidEx strings or a single string, which is
                    // wrapped into a one-element array.
                    JSONArray conidExArray = data.optJSONArray("conidEx");
                    String conidEx = conidExArray == null ? data.optString("conidEx") : null;
                    if (CommonUtils2.isNotEmpty(conidEx)) {
                        conidExArray = new JSONArray();
                        conidExArray.put(conidEx);
                    }
                    if (conidExArray == null) {
                        getLogger().err(String.format(".preProcessSentData: '%s' failed due ConidEx missing (data=%s)", action, data));
                    } else {
                        addToWatchlist(conidExArray);
                    }
                } else {
                    getLogger().err(String.format(".preProcessSentData: '%s' failed due Data missing (%s)", action, data));
                }
            } else if (CommonUtils2.equalObjects(action, "open_news")) {
                if (data != null) {
                    String newsId = data.optString("newsId");
                    String conidEx = data.optString("conidEx");
                    String title = data.optString("title");
                    String context = data.optString("context", null);
                    String from = data.optString("from", null);
                    if (CommonUtils2.isEmpty(title)) {
                        title = AndroidResources.getString(R.string.NEWS_DETAILS);
                        getLogger().err("News title not found. Using default. Full message: " + jsData);
                    }
                    // A news id is required; without it nothing opens and nothing is sent. A
                    // missing title only falls back to the default label.
                    if (CommonUtils2.isEmpty(newsId)) {
                        getLogger().err("RestWebAppSectionSubscription.preProcessCustomSentData incomplete data: " + jsData);
                        return null;
                    }
                    WebRequestParams params = new WebRequestParams();
                    params.setRelUrl("view/" + newsId);
                    params.setContext(!CommonUtils2.isNotEmpty(context) ? null : context);
                    params.setFrom(!CommonUtils2.isNotEmpty(from) ? null : from);
                    params.setNewsArticleId(newsId);
                    // The conid is taken from the conidEx through ComboContract; an empty conidEx
                    // leaves it null.
                    params.setConid(CommonUtils2.isNotEmpty(conidEx) ? Integer.valueOf(new ComboContract(conidEx).getConId()) : null);
                    params.setTitle(title);
                    new NewsDetailsTask(params).startAction();
                }
            } else if (CommonUtils2.equalObjects(action, "back")) {
                return handleBackAction(jsData);
            } else if (CommonUtils2.equalObjects(action, "openCalendar")) {
                // The calendar opens only when AllowedFeatures permits it; otherwise the request
                // is just logged.
                if (Control.getInstance().getAllowedFeatures().isCalendar()) {
                    openCalendar(data);
                } else {
                    getLogger().err("openCalendar action arrived from WebApp to native, but Calendar is not allowed by AllowedFeatures.");
                }
                return null;
            } else if (CommonUtils2.equalObjects(action, "swap_contract")) {
                return processSwapContract(data);
            } else if (CommonUtils2.equalObjects(action, "subscribe_md")) {
                return subscribeMarketData(data);
            } else if (CommonUtils2.equalObjects(action, "scroll_to_top")) {
                return scrollWebAppToTop();
            } else if (CommonUtils2.equalObjects(action, "complete_application")) {
                completeApplication();
            } else if (CommonUtils2.equalObjects(action, "close_webview")) {
                closeWebView();
            } else if (CommonUtils2.equalObjects(action, "account_deposit")) {
                requestSsoUrlAsync("account_deposit");
            } else if (CommonUtils2.equalObjects(action, "account_withdraw")) {
                requestSsoUrlAsync("account_withdraw");
            } else if (CommonUtils2.equalObjects(action, "account_details")) {
                openAccountPageAsync();
            } else if (CommonUtils2.equalObjects(action, "open_impact_settings")) {
                openImpactSettingsAsync();
            } else if (CommonUtils2.equalObjects(action, "open_email")) {
                openEmailClientAsync();
            } else if (CommonUtils2.equalObjects(action, "hot_news_results")) {
                handleHotNews(data);
            } else if (CommonUtils2.equalObjects(action, "open_account_selector")) {
                openAccountChooserAsync();
            } else if (CommonUtils2.equalObjects(action, "open_transaction_history")) {
                openTransactionHistoryAsync(data);
            } else if (CommonUtils2.equalObjects(action, "share_intent")) {
                shareIntent(data);
            } else if ("fx_convert".equals(action)) {
                // The activity is cast to BaseActivity, and the conversion screen starts only when
                // one exists.
                BaseActivity baseActivity = (BaseActivity) activity();
                if (baseActivity != null) {
                    RoRwSwitchLogic.startActivityWithResult(baseActivity, AppPlatformHolder.getIntentFactory().createIntent(baseActivity), RequestCodes.FX_CONVERSION);
                }
            } else if (CommonUtils2.equalObjects(action, "open_account")) {
                openNonClientAccountDialogAsync();
            } else if (CommonUtils2.equalObjects(action, "user_input_on") || CommonUtils2.equalObjects(action, "user_input_off")) {
                onUserAction(action, data);
            } else if (actionEquals(action, "slide_up")) {
                processSlideUp(data);
            } else if (actionEquals(action, "present_toast")) {
                showSnackBar(data);
            } else {
                // Any action not matched above goes to the subclass hook, whose return value
                // becomes the server message.
                return handleCustomMessage(jsData, action);
            }
        } catch (JSONException e) {
            CommonUtils2.logMessageWithFlag(e.getMessage(), true);
        }
        return null;
    }

    public final void processSlideUp(JSONObject data) {
        // The side is read from the "action" key of the data, and the source defaults to
        // "OptionsWizard".
        String conidEx = data.optString("conidEx");
        String secType = data.optString("secType");
        OrderSide action = OrderSide.fromCode(data.optString("action"));
        String source = data.optString("source", "OptionsWizard");

        if (!CommonUtils2.isNotEmpty(conidEx)) {
            getLogger().err(String.format(".slide up action: show option chain detail failed due ConidEx missing (data=%s)", data));
            return;
        }
        getLogger().log(String.format(".slide up action: option chain detail will be opened for ConidEx: %s and SecType: %s", conidEx, secType));
        BaseActivity baseActivity = (BaseActivity) activity();
        if (baseActivity != null) {
            // The detail sheet is shown on the UI thread because this is reached from the page
            // message path.
            baseActivity.runOnUiThread(() -> openOptionDetails(baseActivity, conidEx, action, source, secType));
        }
    }

    private void openOptionDetails(BaseActivity act, String conidEx, OrderSide action, String source, String secType) {
        FragmentManager fragmentManager = act.getSupportFragmentManager();
        // Priority: the option chain sheet for Impact, else the performance details sheet if that
        // feature is on, else the contract details screen.
        if (AllowedFeatures.isImpact()) {
            showOptionChain(fragmentManager, conidEx, action, source);
        } else if (AllowedFeatures.isPerformanceDetails()) {
            PerformanceDetailsBottomSheetDialogFragment.show(conidEx, fragmentManager);
        } else {
            showQuoteDetails(conidEx, secType);
        }
    }

    public final void showOptionChain(FragmentManager fragmentManager, String conidEx, OrderSide orderSide, String source) {
        // A conidEx with legs opens the multi-leg sheet. A sell side selects SELL mode and any
        // other side BUY.
        boolean shouldOpenMultileg = !new ComboContract(conidEx).getLegs().isEmpty();
        ImpactOptionChainSubscription.Mode mode = orderSide.isSell() ? ImpactOptionChainSubscription.Mode.SELL : ImpactOptionChainSubscription.Mode.BUY;
        ImpactOptionDetailBottomSheetFragment fragment = shouldOpenMultileg ?
                ImpactOptionDetailBottomSheetFragment.newMultiLegInstance(mode, conidEx, source) :
                ImpactOptionDetailBottomSheetFragment.newSingleLegInstance(mode, conidEx, null, source);
        fragment.show(fragmentManager, ImpactOptionDetailBottomSheetFragment.TAG);
    }

    public final void setAppInfo(Activity activity) {
        // The activity only gates the call; the app info itself does not come from it.
        if (activity != null) {
            appInfo = LoginTelemetryManager.buildAppInfo();
        }
    }

    /**
     * Executes the http request
     *
     * @param requestString - string containing key value pairs: url, method, user_agent, requestID, referer, timeout
     */
    public void performHttpRequest(String requestString) {
        try {
            // "url", "method" and "timeout" are required, and a missing one means no request.
            // "user_agent", "requestID" and "referer" are optional and stay null when absent.
            JSONObject jData = new JSONObject(requestString);
            final String url = jData.getString("url");
            final String method = jData.getString("method");
            final String userAgent = jData.has("user_agent") ? jData.getString("user_agent") : null;
            final String requestId = jData.has("requestID") ? jData.getString("requestID") : null;
            final String referer = jData.has("referer") ? jData.getString("referer") : null;
            final int timeout = jData.getInt("timeout");
            // The new task replaces the field, so cancellation on timeout or on unsubscribe acts
            // on the newest request.
            httpTask = new WebDrivenHttpTask();
            // The timeout is used as milliseconds both for this delayed cancel and for the task
            // itself. new Handler() binds to the calling thread's Looper, so this must run on a
            // thread that has one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (httpTask != null && !httpTask.isCancelled()) {
                        httpTask.cancel(true);
                        httpTask = null;
                    }
                }
            }, timeout);
            WebDrivenHttpTask.HttpRequestParams params = new WebDrivenHttpTask.HttpRequestParams() {
                @Override
                public String getUrl() {
                    return url;
                }

                @Override
                public String getMethod() {
                    return method;
                }

                @Override
                public void onResult(int responseCode, String message, String requestId) {
                    // Only a successful result reaches the page; errors and cancellations are
                    // logged and the page gets no reply.
                    sendHttpResponse(responseCode, message, requestId);
                    httpTask = null;
                }

                @Override
                public void onCancel() {
                    CommonUtils2.logMessage("WebDrivenSubscription. Request cancelled for URL: " + url);
                }

                @Override
                public void onError(int responseCode, String message, String requestId) {
                    CommonUtils2.logWarning("WebDrivenSubscription. Request cancelled for URL: " + url + " responseCode: " + responseCode + " message: " + message);
                }

                @Override
                public String getUserAgent() {
                    return userAgent;
                }

                @Override
                public String getTag() {
                    return requestId;
                }

                @Override
                public String getReferer() {
                    return referer;
                }

                @Override
                public int getTimeout() {
                    return timeout;
                }

                @Override
                public String toString() {
                    return "HttpRequester: url=" + url + " method=" + method + " userAgent=" + userAgent + " requestId=" + requestId + " referer=" + referer + " timeout=" + timeout;
                }
            };
            CommonUtils2.logMessageWithFlag("Sending http request: " + params, WebDrivenFragment.DEBUG_WEB_APPS);
            httpTask.execute(params);
        } catch (JSONException e) {
            CommonUtils2.logMessageWithFlag(e.getMessage(), true);
        }
    }

    public final void sendHttpResponse(int responseCode, String message, String requestId) {
        // Example reply: {"status":200,"responseText":"...","requestID":"r1"}; "requestID" is left
        // out when null. With no host bound the reply is dropped.
        JSONObject jsObj = new JSONObject();
        CommonUtils2.logMessageWithFlag("Received http request: code=" + responseCode + " requestId=" + requestId + " message=" + message, WebDrivenFragment.DEBUG_WEB_APPS);
        try {
            jsObj.put("status", responseCode);
            jsObj.put("responseText", message);
            if (requestId != null) {
                jsObj.put("requestID", requestId);
            }
            WebDrivenHost consumer = this.consumer;
            if (consumer != null) {
                consumer.sendHttpResponseToWebApp(jsObj.toString());
            }
        } catch (JSONException e) {
            CommonUtils2.logMessageWithFlag(e.getMessage(), true);
        }
    }

    public String getStorageKey() {
        // For command type T and app name N the key is "web_app_T_N", so each app keeps separate
        // local settings.
        return "web_app_" + getCommandType().type() + "_" + getWebAppName();
    }

    public String saveSettings(JSONObject jsonData) throws JSONException {
        String key = getStorageKey();
        if (CommonUtils2.isNotEmpty(key)) {
            // Only the "data" object is stored, and a message without it throws JSONException.
            // null is returned so nothing goes to the server.
            TwsPersistentSettings.instance.setSetting(key, jsonData.getJSONObject("data").toString());
        }
        return null;
    }

    public String getStoredSettings() {
        String key = getStorageKey();
        // Returns null when nothing is stored; the same value is put into the handshake by
        // sendHandshake.
        if (CommonUtils2.isNotEmpty(key)) {
            return TwsPersistentSettings.instance.getSetting(key, null);
        }
        return null;
    }

    public String wrapIServerMessage(JSONObject jsData) throws JSONException {
        // Wraps the page message as "P" with type "IN", adding "V" as an integer when the protocol
        // version is not empty.
        JSONObject jsMessage = new JSONObject();
        jsMessage.put("P", jsData);
        jsMessage.put("T", "IN");
        String protocol = getProtocolVersion();
        if (CommonUtils2.isNotEmpty(protocol)) {
            jsMessage.put("V", Integer.parseInt(protocol));
        }
        return jsMessage.toString();
    }

    public void buildUserInput(JSONObject jsonData, JSONObject jsData) throws JSONException {
        jsonData.put("T", "IN");
        jsonData.put("P", jsData);
    }

    public void prepareClientStarted(JSONObject jsonObj, JSONObject jsData) throws JSONException {
        // Type "AT" marks the client start; the page's "data" object travels as "CT" inside "P".
        jsonObj.put("T", "AT");
        JSONObject data = jsData.optJSONObject("data");
        JSONObject jsP = new JSONObject();
        if (data != null) {
            jsP.put("CT", data);
        }
        jsonObj.put("P", jsP);
    }

    /**
     * Subscribes the market data as it was requested by the WebApp.
     *
     * @param jsData - message with fields that should be subscribed and conids affected
     * @return null
     */
    public String subscribeMarketData(JSONObject jsData) {
        Activity act = activity();
        // Without an activity there is no UI thread to register records on, so the request is
        // dropped.
        if (act == null) {
            getLogger().err(".subscribeForMarketData Can't subscribe for market data. Activity is null");
            return null;
        }
        try {
            JSONArray jsFields = jsData.getJSONArray("fields");

            // CONIDEX is always requested so that each update can be matched to a contract;
            // columnNames maps each known fix tag to the page's field id.
            final FlagSet columns = new FlagSet();
            columns.add(MarketField.CONIDEX);
            final Map<Integer, String> columnNames = new HashMap<>();

            for (int i = 0; i < jsFields.length(); i++) {
                String fieldName = jsFields.getString(i);

                WebAppColumnsDescriptorWrapper.FieldDescriptor fd = WebAppColumnsDescriptorWrapper.getInstance().getField(fieldName);
                if (fd != null) {
                    columns.add(fd.getFixTag());
                    columnNames.put(fd.getFixTag(), fd.getId());
                } else {
                    // Field ids missing from the descriptor are left out and logged; the rest are
                    // still requested.
                    getLogger().err(".subscribeForMarketData field with id " + fieldName + " will not be requested from iServer. It was not found in columns.json");
                }
            }

            // if no fields verified and set do not subscribe at all
            if (columns.getItems().size() > 0) {

                // create conidex set from array
                JSONArray jsContracts = jsData.getJSONArray("contracts");
                Set<String> conidExs = new HashSet<>();
                for (int i = 0; i < jsContracts.length(); i++) {
                    String conidEx = jsContracts.optString(i);
                    if (CommonUtils2.isNotEmpty(conidEx)) {
                        conidExs.add(conidEx);
                    } else {
                        getLogger().err(".subscribeForMarketData contract conidEx missed");
                    }
                }

                // Counts empty entries as well as repeats. For ["1","1","2"] the set holds 2 ids
                // and 1 is reported; for ["1",""] the missing one is also counted as a duplicate.
                int dups = jsContracts.length() - conidExs.size();
                if (dups > 0) {
                    getLogger().warning(".subscribeForMarketData " + dups + " conid duplicates has been removed");
                }

                // Records are created and subscribed on the UI thread.
                act.runOnUiThread(() -> addMarketDataRecords(conidExs, columns, columnNames));
            }
        } catch (JSONException e) {
            getLogger().err(".subscribeForMarketData failed due JSON error", e);
        }
        return null;
    }

    private void addMarketDataRecords(Set<String> conidExs, FlagSet columnSet, Map<Integer, String> columnNames) {
        // All accepted records go to the server in one request; records that already had enough
        // fields return null and are left out.
        List<Record> records = new ArrayList<>();
        for (String conidEx : conidExs) {
            Record rec = prepareRecordForSubscribe(conidEx, columnSet, columnNames);
            if (rec != null) {
                records.add(rec);
            }
        }

        if (records.size() > 0) {
            Control.getInstance().requestMarketDataFor(records);
        }
    }

    public final Record prepareRecordForSubscribe(String conidEx, FlagSet columns, Map<Integer, String> columnNames) {
        Record rec = getRecordForConid(conidEx);
        // Subclasses may adjust the record before the listener is chosen.
        applyRecordParams(rec, columns);

        if (recordListeners == null) {
            recordListeners = new HashMap<>();
            getLogger().log(".prepareRecordForSubscribe new collection for market data subscriptions has been created");
        }
        WebAppRecordListener listener = recordListeners.get(rec);

        // Example: a listener on {CONIDEX, LAST} and a request for {CONIDEX, BID} give {CONIDEX,
        // BID, LAST}, which differs, so the old listener is dropped and a new one subscribes. A
        // repeat request for {CONIDEX, LAST} only resends a snapshot.
        FlagSet unproxed = new FlagSet().merge(columns);
        if (listener != null) {
            FlagSet prevFields = listener.getContract();
            unproxed.merge(prevFields);
            // When the merged field set grows, the old listener is dropped and a fresh one
            // subscribes to send a full snapshot. When it is unchanged, only a snapshot of the existing
            // listener is pushed and no new subscription is made.
            if (MarketField.fieldIdsDiffer(prevFields, unproxed)) {
                rec.unsubscribeWithFlag(listener, true);
            } else {
                listener.onUpdate(rec, null);
                return null;
            }
        }

        // The new listener keeps the merged fields but only this request's column names.
        listener = new WebAppRecordListener(unproxed, columnNames);
        recordListeners.put(rec, listener);

        // A record is returned only if the subscription succeeds, so the caller requests data just
        // for those.
        return rec.subscribeWithFlag(listener, true) ? rec : null;
    }

    /**
     * Hook to adjust the record before subscribing; the field set passed is the requested one.
     */
    public void applyRecordParams(Record record, FlagSet unproxed) {
        // does nothing by default
    }

    /**
     * @return {@code Record} object representing the contract with given conidEx.
     */
    public Record getRecordForConid(String conidEx) {
        // With ContractDetailsLauncher enabled the record is looked up with exchange "0";
        // otherwise with null.
        return Control.getInstance().getRecordOnExchange(new ComboContract(conidEx), ContractDetailsLauncher.isEnabled() ? "0" : null);
    }

    /**
     * Resets the first update of all record listeners, so the full snapshot will be sent to the WebApp again.
     */
    public final void resetRecordListeners() {
        // Read into a local because the map is created lazily and may still be null.
        Map<Record, WebAppRecordListener> listeners = recordListeners;
        if (listeners != null) {
            listeners.forEach((rec, lis) -> releaseRecordListener(rec, lis));
        }
    }

    public static void releaseRecordListener(Record rec, WebDrivenSubscription.WebAppRecordListener lis) {
        // Only the snapshot flag is reset; the listener stays subscribed.
        lis.resetFirstUpdate();
    }

    public void refreshRecordListeners() {
        // Re-subscribes each kept listener; records that accept the subscription are requested
        // together in one batch.
        if (recordListeners != null) {
            List<Record> records = new ArrayList<>();
            for (Record rec : recordListeners.keySet()) {
                RecordSource listener = recordListeners.get(rec);
                if (listener != null && rec.subscribeWithFlag(listener, true)) {
                    records.add(rec);
                }
            }
            if (!records.isEmpty()) {
                Control.getInstance().requestMarketDataFor(records);
            }
        }
    }

    public void updateRecords(boolean addExisting) {
        // Unsubscribes each listener. With addExisting true, records whose unsubscribe succeeded
        // are passed to requestMarketDataFor; with false nothing is requested. The map itself is
        // kept.
        if (recordListeners != null) {
            List<Record> records = new ArrayList<>();
            for (Record rec : recordListeners.keySet()) {
                RecordSource listener = recordListeners.get(rec);
                if (listener != null && rec.unsubscribeWithFlag(listener, true) && addExisting) {
                    records.add(rec);
                }
            }
            if (addExisting && !records.isEmpty()) {
                Control.getInstance().requestMarketDataFor(records);
            }
        }
    }

    /**
     * Open contract details screen
     *
     * @param conidEx - String representation of conidEx string
     * @param secType - String representation of secType string
     */
    public void showQuoteDetails(String conidEx, String secType) {
        // The activity must be a FragmentActivity; with none, the request is logged and dropped.
        FragmentActivity fragmentActivity = (FragmentActivity) activity();
        if (fragmentActivity == null) {
            CommonUtils2.logErrorMessage(String.format("WebDrivenSubscription.showQuoteDetails can't open new contract details screen for ConidEx: %s and SecType: %s. activity is null", conidEx, secType));
            return;
        }
        // The launcher runs on the UI thread with a fresh progress state.
        fragmentActivity.runOnUiThread(() -> openQuoteDetails(fragmentActivity, conidEx, secType));
    }

    private void openQuoteDetails(FragmentActivity fragmentActivity, String conidEx, String secType) {
        new ContractDetailsLauncher().open(new ActionProgressState(), fragmentActivity, conidEx, secType);
    }

    public JSONObject buildEventMessage(String requestId, String event, String dataStr) {
        // Example: ("r1","done","ok") builds
        // {"action":"done","data":{"requestID":"r1","status":"ok"}}; empty id or status keys are
        // left out.
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("action", event);
            JSONObject jsData = new JSONObject();
            if (CommonUtils2.isNotEmpty(requestId)) {
                jsData.put("requestID", requestId);
            }
            if (CommonUtils2.isNotEmpty(dataStr)) {
                jsData.put("status", dataStr);
            }
            jsonObj.put("data", jsData);
            return jsonObj;
        } catch (JSONException e) {
            CommonUtils2.logErrorMessage(e.getMessage());
            return null;
        }
    }

    public BackPressMessage createBackPressMessage() {
        // Builds {"action":"back","data":{}}; null only if the JSON cannot be built.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("action", "back");
            jsonObj.put("data", new JSONObject());
            return new BackPressMessage(jsonObj.toString());
        } catch (JSONException e) {
            CommonUtils2.logErrorWithCause("WebDrivenSubscription.backPressMessage: " + e, e);
            return null;
        }
    }

    // Passes the back press message to the running webapp
    public BackPressMessage sendBackPress() {
        BackPressMessage backPress = createBackPressMessage();
        if (backPress == null) {
            return null;
        }
        // The back press ends any in-progress state even when no host can take it.
        inProgress.set(false);
        WebDrivenHost host = currentConsumer();
        if (host != null) {
            // Returns the message only when it reached the page; null tells the caller nothing was
            // delivered.
            host.sendToWebApp(backPress.getMessage());
            return backPress;
        }
        CommonUtils2.logWarning("WebDrivenSubscription.sendBackPressToWebApp no consumer: sendBackPressToWebApp ignored");
        return null;
    }

    public String handleBackAction(JSONObject jsData) throws JSONException {
        // A missing "data" object throws; only "exit":true finishes the screen, with the optional
        // message shown as a toast.
        JSONObject jsModal = jsData.getJSONObject("data");
        boolean exit = jsModal.optBoolean("exit");
        String message = jsModal.optString("message");
        if (exit) {
            exitWebAppAsync(message);
        }
        return null;
    }

    public void exitWebAppAsync(String message) {
        // The exit runs on the UI thread because it shows a toast and finishes the activity.
        runOnUi(() -> exitWebApp(message));
    }

    private void exitWebApp(String message) {
        BaseActivity baseActivity = (BaseActivity) activity();
        if (baseActivity != null) {
            if (CommonUtils2.isNotEmpty(message)) {
                Toast.makeText(baseActivity, message, Toast.LENGTH_LONG).show();
            }
            // Only activities that are BackPressHandlers finish through this path; others ignore
            // the exit.
            finishActivity(baseActivity);
        } else {
            getLogger().err(".exitFromWebApp can't finish ref to activity");
        }
    }

    public void finishActivity(BaseActivity activity) {
        if (activity instanceof BackPressHandler) {
            ((BackPressHandler) activity).finishWebAppActivity();
        }
    }

    public void openCalendar(JSONObject jsData) {
        if (jsData != null) {
            // The "url" is optional and passes as an empty string when absent.
            String value = CommonUtils2.nullToEmpty(jsData.optString("url"));
            CalendarActivity.startCalendarActivity(activity(), value);
        } else {
            getLogger().err(".openCalendar calendar can't be opened due missed mandatory data");
        }
    }

    public final String processSwapContract(JSONObject dataObj) {
        final String contractIdFrom = dataObj.optString("from");
        final String contractIdTo = dataObj.optString("to");

        Activity activity = activity();
        if (activity != null) {
            // The swap dialog opens only through startIfLoggedIn, which supplies the context to
            // show it in.
            RoRwSwitchLogic.startIfLoggedIn(activity, context -> showSwapDialogFromContext(contractIdFrom, contractIdTo, context));
        }
        return null;
    }

    public static void showSwapDialogFromContext(String contractIdFrom, String contractIdTo, Context context) {
        // Only a FragmentActivity context can host the bottom sheet; any other context is ignored.
        if (context instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) context;
            fragmentActivity.runOnUiThread(() -> showSwapDialog(fragmentActivity, contractIdFrom, contractIdTo));
        }
    }

    public static void showSwapDialog(FragmentActivity fragmentActivity, String oldPosition, String newPosition) {
        SwapBottomSheetDialogFragment.showPredefinedContractsDialog(oldPosition, newPosition, fragmentActivity.getSupportFragmentManager());
    }

    public final void tradeContract(String side, String conidEx, String secType, String orderOrigin, Double size, String limitPrice) {
        Activity activity = activity();
        // This proceeds only when the session is not read-only and otherwise does nothing. The start
        // goes through the read-only/read-write switch.
        if (activity instanceof BaseActivity && !Control.getInstance().isReadOnly()) {
            Contract contract = createContractData(conidEx, secType);

            // Only the first character of the side is passed, e.g. "BUY" gives 'B'; an empty side
            // would throw, but processTradeContract checks it first.
            char orderSide = side.charAt(0);
            Intent intent = new Intent(activity, AppPlatformHolder.getActivityRouter().getOrderActivityClass());
            intent.putExtra("atws.contractdetails.data", contract);
            intent.putExtra("atws.act.contractdetails.orderSide", orderSide);
            intent.putExtra("atws.act.contractdetails.orderOrigin", orderOrigin);
            intent.putExtra("atws.activity.transparent", true);
            intent.putExtra("atws.act.contractdetails.orderSize", size);
            if (CommonUtils2.isNotEmpty(limitPrice)) {
                try {
                    // A limit price that is not a number is logged and left out, and the order
                    // screen still opens.
                    intent.putExtra("atws.act.order.initial_dominant_price", Double.valueOf(Double.parseDouble(limitPrice)));
                } catch (NumberFormatException e) {
                    CommonUtils2.logErrorMessage("tradeContract: invalid limit price: " + limitPrice);
                }
            }

            ((BaseActivity) activity).roRwSwitchLogic().startRoRwSwitchForResult(intent, supportsTradeContract() ? Integer.valueOf(RequestCodes.TRADE_CONTRACT) : null);

            CommonUtils2.logDebug(String.format("WebDrivenSubscription.tradeContract: action '%s', conidEx '%s'", Character.valueOf(orderSide), conidEx));
        }
    }

    public Contract createContractData(String conidEx, String secType) {
        // The contract is built from the conidEx with the given security type.
        return new Contract(new QuotePersistentItem.Builder(new ComboContract(conidEx)).setSecType(secType).build());
    }

    public boolean supportsTradeContract() {
        return false;
    }

    public JSONObject addCredentials(JSONObject jsKeysObj) throws JSONException {
        Pair<String, String> userEntry = getUserEntry();
        // The user name is added encoded under the key "user", and only when it is not empty.
        if (CommonUtils2.isNotEmpty(userEntry.second)) {
            jsKeysObj.put(userEntry.first, StringUtils.encodeValue(userEntry.second));
        }
        return jsKeysObj;
    }

    public static Pair<String, String> getUserEntry() {
        return new Pair<>("user", ClientController.getInstance().getUserName());
    }

    public JSONObject addPreferredLang(JSONObject jsKeysObj) throws JSONException {
        // The locale comes from the host's resources; with no host, resources or configuration, a
        // JSONException is thrown instead of sending no language.
        final Resources res = consumer != null ? consumer.getResources() : null;
        final Configuration conf = res != null ? res.getConfiguration() : null;
        String lang = null;
        if (conf != null) {
            // Locale.toString gives forms such as "en_US".
            lang = conf.locale.toString();
        }
        if (lang == null) {
            throw new JSONException("Can't put the key. Value is null");
        }
        jsKeysObj.put("preferred_lang", lang);
        return jsKeysObj;
    }

    public JSONObject addTheme(JSONObject result) throws JSONException {
        // The theme name is read for the current activity, which may be null.
        result.put("theme", ThemeUtils.getThemeName(activity()));
        return result;
    }

    /**
     * Hook for "user_input_on" and "user_input_off" from the page.
     */
    public void onUserAction(String action, JSONObject dataObj) {
    }

    /**
     * Hook called with every telemetry event, even when its data is null, before the event is
     * routed.
     */
    public void onTelemetry(JSONObject data) {
    }

    /**
     * Hook that receives the chosen prompt action built by PromptDialogTask.
     */
    public void onUserAction(JSONObject payload) throws JSONException {
    }

    /**
     * Hook to change the page's limit price before it is parsed for the order screen.
     */
    public String transformLimitPrice(String limitPrice) {
        return limitPrice;
    }

    public String processUrl(String url) {
        return url;
    }

    // compares the actions ignoring underscores
    public final boolean actionEquals(String actual, String expected) {
        // Underscores are removed from both sides and case is ignored, so "tradeContract" matches
        // "trade_contract" (both become "tradecontract"), but "url_open" does not match "url-open"
        // because hyphens are kept.
        return CommonUtils2.equalsIgnoreCaseNullable(actual.replaceAll("_", ""), expected.replaceAll("_", ""));
    }

    public final void processTradeContract(String action, JSONObject dataObj) {
        String conidEx = dataObj.optString("conidEx");
        String secType = dataObj.optString("secType");
        String side = dataObj.optString("action");
        String orderOrigin = dataObj.optString("source");
        // A missing size becomes 0.0.
        Double size = dataObj.optDouble("size", 0.0);
        String limitPrice = dataObj.optString("limitPrice");

        // conidEx and side are required; without either, no order screen opens.
        if (CommonUtils2.isNotEmpty(conidEx) && CommonUtils2.isNotEmpty(side)) {
            tradeContract(side, conidEx, secType, orderOrigin, size, transformLimitPrice(limitPrice));
        } else {
            CommonUtils2.logErrorMessage(String.format("WebDrivenSubscription.preProcessSentData: '%s' failed due ConidEx or Side missing (data=%s)", action, dataObj));
        }
    }

    public void processShowQuote(JSONObject dataObj) {
        if (dataObj == null) {
            getLogger().err(".processShowQuoteAction failed. dataObj is null");
        } else {
            String conidEx = dataObj.optString("conidEx");
            String secType = dataObj.optString("secType");
            // A missing conidEx is logged and nothing opens; secType may be empty.
            if (!CommonUtils2.isNotEmpty(conidEx)) {
                getLogger().err(String.format(".processShowQuoteAction: show quote failed due ConidEx missing (data=%s)", dataObj));
            } else {
                getLogger().log(String.format(".processShowQuoteAction: contract details will be opened for ConidEx: %s and SecType: %s", conidEx, secType));
                showQuoteDetails(conidEx, secType);
            }
        }
    }

    public final void requestSsoUrlAsync(String linkType) {
        // Posted so that the SSO request runs off the page message path.
        BaseTwsPlatform.post(() -> requestSsoUrl(linkType));
    }

    // Requests the single sign on url.
    private void requestSsoUrl(String linkType) {
        if (ssoTask == null) {
            ssoTask = new SsoUrlTask();
        }
        // The link type goes into the task's url field and the display rules are null.
        ssoTask.setUrlAndOpen(linkType, null);
    }

    public void openUrl(String url, List<String> displayRules) {
        if (CommonUtils2.isEmpty(url)) {
            CommonUtils2.logErrorMessage("Empty url for open-url action !");
        } else {
            // The URL task runs on the UI thread.
            runOnUi(() -> openUrlWithList(url, displayRules));
        }
    }

    private void openUrlWithList(String url, List<String> displayRules) {
        if (urlTask == null) {
            // createUrlTask lets subclasses supply, for example, an ExternalBrowserUrlTask.
            urlTask = createUrlTask();
        }
        urlTask.setUrlAndOpen(url, displayRules);
    }

    public UrlTask createUrlTask() {
        return new UrlTask();
    }

    public void refreshWebViewIfVisible(PrivacyModeAware priv) {
        WebDrivenHost consumer = this.consumer;
        if (consumer == null) {
            return;
        }
        WebView webView = consumer.webView();
        // Refreshes only with a WebView, privacy mode support, a signed-on session and a
        // PrivacyModeAware that is also a Context.
        if (webView != null && priv != null && hasPrivacyModeSupport() && isSessionActive() && priv instanceof Context) {
            // Only the privacy mode parameter is sent, not the full parameter set.
            Map<DynamicWebAppParams, Object> params = DynamicWebAppParams.asMap((Context) priv, privacyModeParams::contains);
            Logger logger = getLogger();
            List jsParams = WebViewScripts.buildParams(params, logger);
            WebView view = webView;
            runOnUi(() -> refreshWebViewData(view, jsParams, logger));
        }
    }

    public static void refreshWebViewData(WebView webView, List jsParams, Logger logger) {
        WebViewScripts.executeScripts(webView, jsParams, Optional.empty(), Optional.of(logger));
    }

    public boolean isSessionActive() {
        // Same flag as isSignedOn; subclasses may override it.
        return signedOn.get();
    }

    public final void handleInitialDownload(JSONObject jsPayload, WebDrivenHost consumer) throws JSONException {
        // The initial download always goes through the posted loader.
        queueFileDownload(jsPayload.getJSONArray("FL"), consumer);
    }

    public void startHandshake() {
        sendHandshake();
    }

    public void startSession() {
        // Stale server messages are dropped before the new session starts, so nothing from an
        // older session is replayed into the new page.
        pendingMessages.clear();
        downloadType = DownloadType.INITIAL;
        signedOn.set(false);
        // A new session id is taken before the launch command so every later command carries it.
        updateSessionId();
        Control.getInstance().launchWebDrivenCommand(transmissionListener, sessionId, createSessionParams().toString(), getCommandType().type(), usesLegacyDelivery());
    }

    public DownloadPayload createSessionParams() {
        // Asks for exactly one file, the web app itself.
        return new DownloadPayload(getProtocolVersion(), Arrays.asList(createKeyParams()), getFilterList());
    }

    public DownloadFileInfo createKeyParams() {
        String appName = getWebAppName();
        // Sends the locally stored version of the app file with its name.
        String appVersion = SharedPersistentStorage.getInstance().getWebAppFileValue(appName);
        return new DownloadFileInfo(appName, appVersion);
    }

    public void stopSession() {
        // The handshake flag is reset before the "OFF" command goes out, so the next session can
        // send a handshake again.
        clearSignOn();
        signedOn.set(false);
        try {
            JSONObject endCommand = new JSONObject();
            endCommand.put("T", "OFF");
            Control.getInstance().sendWebDrivenCommand(sessionId, endCommand.toString(), getCommandType().type(), usesLegacyDelivery());
        } catch (JSONException e) {
            CommonUtils2.logMessageWithFlag("Couldn't sign off from web app: " + e.getMessage(), true);
        }
    }

    // Allows the handshake to be sent again
    public void clearSignOn() {
        handshakeSent.set(false);
    }

    public void sendWebDrivenStartup() {
        Control.getInstance().setCommand(new WebDrivenCommand(getListener(), sessionId, getCommandType().type()));
    }

    public void sendHandshake() {
        // If already signed on, the session is stopped first, which also clears handshakeSent, so
        // the handshake below is sent again.
        if (signedOn.get()) {
            stopSession();
        }
        // Only the first call after a clear sends; later calls do nothing until clearSignOn runs.
        if (!handshakeSent.getAndSet(true)) {
            HandshakePayload payload = getHandshakePayload();
            if (payload != null) {
                // The stored local settings go into the handshake payload.
                String settings = getStoredSettings();
                Control.getInstance().sendWebDrivenCommand(sessionId, payload.buildPayload(settings), getCommandType().type(), usesLegacyDelivery());
                getLogger().log(".iServerHandshakeImpl Handshake sent", WebDrivenFragment.DEBUG_WEB_APPS);
            } else {
                getLogger().err(".iServerHandshakeImpl was not sent. Payload is null");
            }
        }
    }

    /**
     * Hook for actions preProcessSentData does not know; a non-empty return is sent to the server.
     */
    public String handleCustomMessage(JSONObject jsData, String action) throws JSONException {
        return null;
    }

    public void updateSessionId() {
        sessionId = FixMessage.nextId();
    }

    public void processUrlOpen(JSONObject jsData) {
        String url = null;
        ArrayList<String> displayRules = null;
        try {
            // "data" and "url" are required. Any failure is logged and the url stays null, which
            // openUrl rejects as empty.
            final JSONObject jsObj = jsData.getJSONObject("data");
            url = jsObj.getString("url");
            final JSONArray urlDisplayRules = jsObj.optJSONArray("displayRules");
            if (urlDisplayRules != null) {
                displayRules = new ArrayList<>();
                for (int j = 0; j < urlDisplayRules.length(); j++) {
                    String rule = urlDisplayRules.optString(j);
                    // Each rule is added as text, and a missing entry becomes an empty string, not
                    // null.
                    if (rule != null) {
                        displayRules.add(rule);
                    }
                }
            }
        } catch (Exception e) {
            CommonUtils2.logException(e);
        }
        getLogger().log("processUrlOpenAction " + url, true);
        openUrl(url, displayRules);
    }

    @Override
    public void refresh() {
        try {
            // A missing fragment throws a NullPointerException, which is caught below and logged.
            AppCompatActivity activityIfSafe = (AppCompatActivity) getFragment().getActivityIfSafe();
            if (activityIfSafe != null) {
                // Impact builds show promo dialogs for the request and pending cases; other builds
                // show the options ad dialog for both. The third callback shows the ad dialog in
                // both cases.
                StateDialogSubscription<T>.ActivityState requestTask = AllowedFeatures.isImpact()
                        ? new OptionsPromoTask(ImpactPromoWebAppType.OPTIONS_REQUEST)
                        : new OptionsPermissionTask();
                StateDialogSubscription<T>.ActivityState pendingTask = AllowedFeatures.isImpact()
                        ? new OptionsPromoTask(ImpactPromoWebAppType.OPTIONS_PENDING)
                        : new OptionsPermissionTask();
                OptionsUserCapabilitiesHelper.Companion.requestOptionsTradingPermissions(activityIfSafe,
                        new OptionsUserCapabilitiesHelper.Callbacks(requestTask::startAction, pendingTask::startAction, (new OptionsPermissionTask())::startAction));
            }
        } catch (NullPointerException e) {
            getLogger().err("WebDrivenSubscription.requestOptionsPermissionsWithAccountSelectionIfNeeded can not get UI fragment");
        }
    }

    /**
     * Shows the options ad dialog on the activity once the state runs.
     */
    public class OptionsPermissionTask extends StateDialogSubscription<T>.ActivityState {

        public OptionsPermissionTask() {
            super();
        }

        @Override
        public void runOnActivity(T act) {
            OptionsUserCapabilitiesHelper.showOptionsAdDialog(act.getSupportFragmentManager());
        }
    }

    /**
     * Shows the promo dialog of the given type on the activity.
     */
    public class OptionsPromoTask extends StateDialogSubscription<T>.ActivityState {

        public final ImpactPromoWebAppType promoType;

        public OptionsPromoTask(ImpactPromoWebAppType promoType) {
            super();
            this.promoType = promoType;
        }

        @Override
        public void runOnActivity(T act) {
            OptionsUserCapabilitiesHelper.showPromoDialog(act.getSupportFragmentManager(), promoType);
        }
    }

    /**
     * Opens a URL on the activity with the display rules, then runs onComplete if one is set.
     */
    public class UrlTask extends StateDialogSubscription<T>.ActivityState {

        public String url;

        public List<String> displayRules;

        public Runnable onComplete;

        public UrlTask() {
            super();
        }

        public UrlTask setOnComplete(Runnable onComplete) {
            this.onComplete = onComplete;
            return this;
        }

        public void setUrlAndOpen(String url, List<String> displayRules) {
            this.url = url;
            this.displayRules = displayRules;
            startAction();
        }

        @Override
        public void runOnActivity(T act) {
            // On CN builds the homepage app does not open SSO URLs; a login hint toast is shown
            // instead.
            if (AllowedFeatures.isCnBuild() && SsoAction.isSsoUrl(url) && getCommandType() == WebDrivenCommand.Type.HOMEPAGE) {
                Toast.makeText(act, AndroidResources.getString(R.string.LOGIN_TO_CLIENT_PORTAL), Toast.LENGTH_LONG).show();
            } else if (opensExternally() && !SsoAction.isSsoUrl(url) && !TwsLinkUtil.mustBeOpenedInternally(url)) {
                BaseUIUtil.openUriString(act, url);
            } else {
                BaseUIUtil.openLinkOrSso(act, url, createLinkSource(displayRules, null));
            }
            Runnable complete = onComplete;
            if (complete != null) {
                complete.run();
            }
        }

        public boolean opensExternally() {
            return false;
        }
    }

    /**
     * Same as UrlTask but sends non-SSO, non-internal URLs to the system.
     */
    public class ExternalBrowserUrlTask extends UrlTask {

        public ExternalBrowserUrlTask() {
            super();
        }

        @Override
        public boolean opensExternally() {
            return true;
        }
    }

    /**
     * Treats url as an SSO link type and requests the actual URL through SsoAuthenticator.
     */
    public class SsoUrlTask extends UrlTask {

        public SsoUrlTask() {
            super();
        }

        @Override
        public void runOnActivity(T act) {
            // On Impact builds the dialog actions run first, and the URL opens only when
            // onUnverified is called.
            if (AllowedFeatures.isImpact()) {
                new DialogActions(act.getSupportFragmentManager()) {
                    @Override
                    public void onUnverified() {
                        SsoUrlTask.this.openSsoUrl(act);
                    }
                }.dispatch();
            } else {
                openSsoUrl(act);
            }
        }

        public final void openSsoUrl(T act) {
            String linkType = url;
            // A null link type is logged and nothing opens.
            if (linkType != null) {
                SsoAuthenticator.requestUrlViaLinksAndProcess(act, linkType);
            } else {
                getLogger().err(".OpenSSOUrlState.requestUrlViaLinksAndProcess Error occurred: link request type is null");
            }
        }
    }

    public class NewsDetailsTask extends StateDialogSubscription<T>.ActivityState {

        public final WebRequestParams newsParams;

        public NewsDetailsTask(WebRequestParams newsParams) {
            super();
            this.newsParams = newsParams;
        }

        @Override
        public void runOnActivity(T act) {
            // Starts the news details screen and ends the state at once.
            act.startActivity(atws.activity.melneno.restapiwebapp.news.RestWebAppNewsDetailsActivity.createNewsDetailsIntent(act, newsParams, null, null));
            finishState();
        }
    }

    public class ShareTask extends StateDialogSubscription<T>.ActivityState {
        public ArrayList<Uri> uris;
        public final String title;
        public final String text;
        public final String subject;
        public final JSONArray files;

        public ShareTask(String title, String text, String subject, JSONArray files) {
            super();
            this.title = title;
            this.text = text;
            this.subject = subject;
            this.files = files;
        }

        @Override
        public void runAction() {
            // Collects file URIs from SharedPersistentStorage; empty names and files without a URI
            // are skipped.
            uris = new ArrayList<>();
            SharedPersistentStorage storage = SharedPersistentStorage.getInstance();
            if (files != null) {
                for (int i = 0; i < files.length(); i++) {
                    String fileName = files.optString(i);
                    if (CommonUtils2.isNotEmpty(fileName)) {
                        Uri uri = storage.getFileUri(fileName);
                        if (uri != null) {
                            uris.add(uri);
                        }
                    }
                }
            }
        }

        @Override
        public void runOnActivity(T act) {
            Intent shareIntent = new Intent();
            shareIntent.putExtra(Intent.EXTRA_TITLE, title);
            // Both the title and subject extras are set from the title.
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            // Read access to the shared URIs is granted to the app the user picks.
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (CommonUtils2.isEmptyCollection(uris)) {
                shareIntent.setType("text/*");
                shareIntent.setAction(Intent.ACTION_SEND);
            } else {
                shareIntent.setType("image/*");
                if (uris.size() == 1) {
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                } else {
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                }
            }
            act.startActivity(Intent.createChooser(shareIntent, title));

            // A non-empty text is also copied to the clipboard and a toast confirms it.
            if (CommonUtils2.isNotEmpty(text)) {
                BaseUIUtil.copyToClipboard(act, text, AndroidResources.getString(R.string.DATA_SHARE_CLIPBOARD_LABEL));
                Toast.makeText(act, AndroidResources.getFormattedString(R.string.DATA_SHARE_TEXT_COPIED_TO_CLIPBOARD, text), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Prompt dialog whose chosen action is sent back through onUserAction with the prompt id and
     * flags.
     */
    public class PromptDialogTask extends OrderActionBase {
        public boolean showHistory;

        public final String id;

        public PromptDialogTask(String[] items, String[] userActions, List<String> ids, List<String> messages, List<String> titles, String id, List<String> displayRules, boolean showHistory) {
            super(items, userActions, ids, messages, titles, id, showHistory, true, displayRules);
            this.id = id;
        }

        public ButtonSelectionDialog showActionDialog(Activity act) {
            ButtonSelectionDialog dialog = super.createDialog(act, 128, false);
            // A compact dialog turns history off, whatever the prompt asked for.
            showHistory = !dialog.isCompact();
            return dialog;
        }

        private void sendUserAction(ButtonSelectionDialog dialog, String userAction) {
            JSONObject jsMessage = new JSONObject();
            JSONArray flags = new JSONArray();
            try {
                jsMessage.put("id", id);
                // "h" is added when history is shown and "u" when the dialog dismisses on
                // selection.
                if (showHistory) {
                    flags.put("h");
                }
                if (dialog.isDismissOnSelect()) {
                    flags.put("u");
                }
                jsMessage.put("action_flags", flags);
                jsMessage.put("user_action", userAction);
                onUserAction(jsMessage);
            } catch (JSONException e) {
                CommonUtils2.logMessageWithFlag(e.getMessage(), true);
            }
        }

        @Override
        public ButtonSelectionDialog.SelectionListener getSelectionListener(ButtonSelectionDialog dialog) {
            return userAction -> sendUserAction(dialog, userAction);
        }
    }

    public void showPrompt(PromptDialogTask task) {
        // The dialog is built on the UI thread; with no activity nothing is shown.
        runOnUi(() -> showPromptDialogNow(task));
    }

    private void showPromptDialogNow(PromptDialogTask task) {
        Activity act = activity();
        if (act != null) {
            promptDialog = task.showActionDialog(act);
            promptDialog.show();
        }
    }

    public Dialog getDialog() {
        return promptDialog;
    }

    public void showPromptDialog(JSONObject json) {
        try {
            // The message ids are also added to SubscriptionSet before the dialog is built.
            String id = json.optString("id");
            JSONArray messageIds = json.optJSONArray("message_ids");
            ArrayList<String> ids = new ArrayList<>();
            if (messageIds != null) {
                for (int i = 0; i < messageIds.length(); i++) {
                    ids.add(messageIds.getString(i));
                }
                SubscriptionSet.addAll(ids);
            }

            // Text keys fall back to their "_id" keys when empty, e.g. an empty "title" uses
            // "title_id".
            String title = optStringOrDefault(json, "title", "title_id");
            List<String> titles = new ArrayList<>();
            titles.add(title);

            String message = optStringOrDefault(json, "text", "text_id");
            List<String> messages = new ArrayList<>();
            messages.add(message);

            // The prompt's "url" array supplies its display rules.
            JSONArray displayRules = json.optJSONArray("url");
            List<String> convertedRules = new ArrayList<>();
            if (displayRules != null) {
                for (int i = 0; i < displayRules.length(); i++) {
                    convertedRules.add(displayRules.getString(i));
                }
            }

            // "user_actions" is required; if it is missing the prompt is logged and not shown.
            JSONArray actions = json.getJSONArray("user_actions");
            String[] items = new String[actions.length()];
            String[] userActions = new String[actions.length()];
            boolean showHistory = false;
            for (int i = 0; i < actions.length(); i++) {
                JSONObject actionObj = actions.getJSONObject(i);

                JSONArray options = actionObj.optJSONArray("options");
                // Each item is its text followed by "|option" for each option, e.g. "OK" with
                // options ["s"] gives "OK|s", and the "s" option also turns history on.
                StringBuilder action = new StringBuilder(optStringOrDefault(actionObj, "text", "text_id"));
                String userAction = actionObj.optString("id");
                if (options != null) {
                    for (int k = 0; k < options.length(); k++) {
                        String option = options.getString(k);
                        action.append("|");
                        action.append(option);
                        if (option.equals("s")) {
                            showHistory = true;
                        }
                    }
                }
                items[i] = action.toString();
                userActions[i] = userAction;
            }
            showPrompt(new PromptDialogTask(items, userActions, ids, messages, titles, id, convertedRules, showHistory));
        } catch (JSONException e) {
            getLogger().log(".showPromptDialog" + e.getMessage(), true);
        }
    }

    /**
     * Hook told whether the hot news search returned results.
     */
    public void onHotNewsResultsAction(boolean hasResults) {
    }

    public final void handleHotNews(JSONObject jsData) {
        // A missing "hasResults" reads as false; the hook runs through a post.
        final boolean hasResults = jsData.optBoolean("hasResults");
        BaseTwsPlatform.post(() -> setHasResults(hasResults));
    }

    private void setHasResults(boolean hasResults) {
        onHotNewsResultsAction(hasResults);
    }

    private void addHeaderAction(WebDrivenFragment fragment, String codeName, String iconCode, String label) {
        // Needs a live activity and a toolbar; otherwise the button is not added and not recorded.
        FragmentActivity act = fragment.getActivityIfSafe();
        ToolbarHost toolbarAccessor = fragment.twsToolbarAccessor();
        if (act != null && toolbarAccessor != null) {
            // An existing view with the same code is removed first so that re-adding does not
            // duplicate it.
            if (toolViewLabels.containsKey(codeName)) {
                toolbarAccessor.removeToolbarToolView(codeName);
            }
            TitleIconType iconType = TitleIconType.getByCodeName(iconCode);
            // The feedback icon is skipped unless AllowedFeatures.isNotWhiteLabelOrCesRating
            // allows it.
            if (iconType == TitleIconType.FEEDBACK && !AllowedFeatures.isNotWhiteLabelOrCesRating()) {
                return;
            }
            // Known icon codes give an image view at the end with the icon's width; unknown codes
            // give a text view with the label.
            for (View view : iconType != null
                    ? toolbarAccessor.addToolbarCustomToolViewToTheEnd(R.layout.web_driven_header_image_action, iconType.width(), ViewGroup.LayoutParams.MATCH_PARENT, 0, 0, Gravity.END, null)
                    : toolbarAccessor.addToolbarCustomToolView(R.layout.web_driven_header_action, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0, Gravity.END, null)) {
                if (iconType != null) {
                    ImageView imageView = (ImageView) view;
                    ColorStateList tintColor = ColorStateList.valueOf(BaseUIUtil.getThemeColor(act, iconType.tintAttr()));
                    imageView.setImageResource(iconType.icon());
                    imageView.setImageTintList(tintColor);
                } else {
                    ((TextView) view).setText(label);
                }

                // The tag is the code name, which removeToolbarToolView also receives, and a click
                // sends it to the page as a header action.
                view.setTag(codeName);
                view.setOnClickListener(v -> onHeaderActionClick(codeName, v));
            }
            // Recorded after the views so setAllCustomParams can rebuild them on the next bind.
            toolViewLabels.put(codeName, label);
            toolViewCodes.put(codeName, iconCode);
        }
    }

    public void addHeaderButton(String label, String codeName, String iconCode) {
        BaseActivityDelegate fragment = getFragment();
        // Only a WebDrivenFragment has a header to add to; other fragments are ignored.
        if (fragment instanceof WebDrivenFragment) {
            WebDrivenFragment webDrivenFragment = (WebDrivenFragment) fragment;
            webDrivenFragment.runOnUiThread(() -> addHeaderAction(webDrivenFragment, codeName, iconCode, label));
        }
    }

    // Restores the header actions known before the fragment was recreated
    public final void setAllCustomParams() {
        Map<String, String> labels = toolViewLabels;
        // Replays each recorded button in insertion order on the fragment's UI thread.
        if (labels != null && toolViewCodes != null) {
            for (String codeName : labels.keySet()) {
                addHeaderButton(toolViewLabels.get(codeName), codeName, toolViewCodes.get(codeName));
            }
        }
    }

    public void removeHeaderActions(Set<String> codeNames) {
        for (String codeName : codeNames) {
            removeHeaderAction(codeName);
        }
    }

    public void removeHeaderAction(String codeName) {
        BaseActivityDelegate fragment = getFragment();
        if (fragment instanceof WebDrivenFragment) {
            WebDrivenFragment webDrivenFragment = (WebDrivenFragment) fragment;
            webDrivenFragment.runOnUiThread(() -> removeToolbarView(webDrivenFragment, codeName));
        }
        // The records are cleared at once, while the view is removed later on the UI thread.
        toolViewLabels.remove(codeName);
        toolViewCodes.remove(codeName);
    }

    public static void removeToolbarView(WebDrivenFragment fragment, String codeName) {
        FragmentActivity act = fragment.getActivityIfSafe();
        ToolbarHost toolbarAccessor = fragment.twsToolbarAccessor();
        // Without a live activity and toolbar nothing is removed.
        if (act != null && toolbarAccessor != null) {
            toolbarAccessor.removeToolbarToolView(codeName);
        }
    }

    public void refreshToolbar() {
        BaseActivityDelegate fragment = getFragment();
        if (fragment instanceof WebDrivenFragment) {
            WebDrivenFragment webDrivenFragment = (WebDrivenFragment) fragment;
            // Refreshes on the fragment's UI thread, and only when a WebDrivenFragment is bound.
            webDrivenFragment.runOnUiThread(() -> refreshFragmentToolbar(webDrivenFragment));
        }
    }

    public static void refreshFragmentToolbar(WebDrivenFragment fragment) {
        FragmentActivity act = fragment.getActivityIfSafe();
        ToolbarHost toolbarAccessor = fragment.twsToolbarAccessor();
        if (act != null && toolbarAccessor != null) {
            toolbarAccessor.refreshToolbar();
        }
    }

    public void setNavigationType(TwsToolbar.NavDefaultDrawable drawable) {
        BaseActivityDelegate fragment = getFragment();
        if (fragment instanceof WebDrivenFragment) {
            WebDrivenFragment webDrivenFragment = (WebDrivenFragment) fragment;
            // Sets the navigation icon on the fragment's UI thread, and only for a
            // WebDrivenFragment.
            webDrivenFragment.runOnUiThread(() -> setFragmentNavigationType(webDrivenFragment, drawable));
        }
    }

    public static void setFragmentNavigationType(WebDrivenFragment fragment, TwsToolbar.NavDefaultDrawable drawable) {
        FragmentActivity act = fragment.getActivityIfSafe();
        ToolbarHost toolbarAccessor = fragment.twsToolbarAccessor();
        if (act != null && toolbarAccessor != null) {
            toolbarAccessor.setNavigationType(drawable);
        }
    }

    public JSONObject createHeaderActionJson(String code) {
        try {
            JSONObject jsMessage = new JSONObject();
            // Builds {"action":"native_header_action","data":{"COD":code}}.
            jsMessage.put("action", "native_header_action");
            JSONObject data = new JSONObject();
            data.put("COD", code);
            jsMessage.put("data", data);
            return jsMessage;
        } catch (JSONException e) {
            CommonUtils2.logErrorWithCause("WebDrivenSubscription.sendHeaderActionToWebApp: " + e, e);
            return null;
        }
    }

    public List<String> getExtraFields() {
        // Hook listing extra actions that preProcessSentData wraps for the server unchanged; empty
        // by default.
        return new ArrayList<>();
    }

    public String sendHeaderAction(String codeName) {
        JSONObject jsMessage = createHeaderActionJson(codeName);
        // Returns the sent JSON only when a host took it, otherwise null.
        if (jsMessage != null && sendToWebAppObject(jsMessage)) {
            return jsMessage.toString();
        }
        return null;
    }

    public boolean isHandshakeSent() {
        return handshakeSent.get();
    }

    /** Passes a message to the page; nothing is sent while no page is shown. */
    public void receiveMessage(String message) {
        WebDrivenHost host = currentConsumer();
        if (host != null) {
            host.sendToWebApp(message);
        }
    }

    public boolean sendSimpleAction(String action) {
        try {
            JSONObject jsonObject = new JSONObject();
            // Sends {"action":action} straight to the page; false means no host or a JSON failure.
            jsonObject.put("action", action);
            return sendToWebAppObject(jsonObject);
        } catch (JSONException ex) {
            getLogger().err(".sendSimpleActionToWebapp Can't send " + action + "message to webapp. JSON exception", ex);
            return false;
        }
    }

    public boolean sendToWebApp2(String data) {
        // Direct send without queueing; with no host the data is logged and dropped.
        WebDrivenHost host = currentConsumer();
        if (host != null) {
            host.sendToWebApp(data);
            return true;
        }
        getLogger().err(".directSendMessageToWebApp data send failed. Consumer: " + host + " Data: " + data);
        return false;
    }

    public boolean sendToWebAppObject(JSONObject jsData) {
        return sendToWebApp2(jsData.toString());
    }

    public void showSnackBar(JSONObject jsData) throws JSONException {
        // "text" is required and becomes the header; "body" is optional and "dismiss" adds a
        // dismiss button.
        String title = jsData.getString("text");
        String body = jsData.optString("body");
        jsData.optString("flavor");
        boolean dismiss = jsData.optBoolean("dismiss");
        if (CommonUtils2.isNotEmpty(title)) {
            runOnUi(() -> showSnackBarNow(dismiss, title, body));
        } else {
            getLogger().err(".showSnackBar can't show snackbar. Header is empty");
        }
    }

    private void showSnackBarNow(boolean dismiss, String header, String body) {
        BaseActivity baseActivity = (BaseActivity) activity();
        if (baseActivity != null) {
            // The snackbar shows on the current BaseActivity; with none it is skipped.
            baseActivity.showSnackBar(header, body, dismiss
                    ? new Pair<>(AndroidResources.getString(R.string.DISMISS_LABEL), (BiConsumer<Snackbar, View>) WebDrivenSubscription::dismissSnackbar)
                    : null);
        }
    }

    public static void dismissSnackbar(Snackbar snackbar, View ignoredView) {
        snackbar.dismiss();
    }

    public String scrollWebAppToTop() {
        BaseActivityDelegate fragment = getFragment();
        if (fragment != null) {
            // Only a WebDrivenFragment scrolls; null is returned so nothing goes to the server.
            Fragment baseFragment = fragment.getFragment();
            if (baseFragment instanceof WebDrivenFragment) {
                ((WebDrivenFragment) baseFragment).scrollToTop();
            }
        }
        return null;
    }

    public final void updatePrivacyParams(WebView webView) {
        // Only parameters that differ from the snapshot are sent, and the snapshot is then retaken
        // so the next call again sends only new changes.
        WebViewScripts.executeScripts(webView, WebViewScripts.buildParams(DynamicWebAppParams.changedParams(privacyParams, webView.getContext()), getLogger()),
                Optional.empty(), Optional.of(getLogger()));
        privacyParams = DynamicWebAppParams.asMap(webView.getContext());
    }

    public final void completeApplication() {
        Activity activity = activity();
        if (activity != null) {
            // Opens the complete-application flow on the UI thread; with no activity it is logged.
            activity.runOnUiThread(() -> SsoAuthenticator.openCompleteApplication(activity));
        } else {
            getLogger().err(".processCompleteApplication. Error occurred: activity is null");
        }
    }

    public final void closeWebView() {
        Activity activity = activity();
        if (activity != null) {
            // Finishes the screen on the UI thread, and only for a WebDrivenFragmentActivity.
            activity.runOnUiThread(() -> finishWebDrivenActivity(activity));
        }
    }

    public static void finishWebDrivenActivity(Activity activity) {
        if (activity instanceof WebDrivenFragmentActivity) {
            ((WebDrivenFragmentActivity) activity).finishWebAppActivity();
        }
    }

    // Marks the session as signed on when the handshake or the first iServer message arrives
    public final void handleHandshake(JSONObject jsb) {
        String type = jsb.optString("T");
        // "HS" must match exactly while "IN" ignores case. Only the change from not signed on to
        // signed on runs onResumeRefresh, which flushes the held page messages.
        if ((CommonUtils2.equalObjects(type, "HS") || CommonUtils2.equalsIgnoreCaseNullable(type, "IN")) && !signedOn.getAndSet(true)) {
            onResumeRefresh();
        }
    }

    public final void registerPrivacyReceiver() {
        // Registers with the application-wide LocalBroadcastManager, at most once and only when
        // the fragment supports privacy mode.
        if (hasPrivacyModeSupport() && !receiverRegistered) {
            privacyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Activity activity = activity();
                    if (activity instanceof PrivacyModeAware) {
                        refreshWebViewIfVisible((PrivacyModeAware) activity);
                    }
                }
            };
            LocalBroadcastManager.getInstance(TwsApp.getInstance().getApplicationContext()).registerReceiver(privacyReceiver, privacyFilter);
            receiverRegistered = true;
        }
    }

    public final void unregisterReceiverIfAny() {
        // Queues clearing of the SharedPersistentStorage cache on the background worker, if one
        // exists.
        BackgroundWorker backgroundWorker = BackgroundWorker.instance();
        if (backgroundWorker != null) {
            backgroundWorker.enqueue(() -> clearPersistentCache());
        }
    }

    public final void unregisterPrivacyReceiver() {
        // Unregisters only when privacy mode support is reported and the receiver is registered.
        if (hasPrivacyModeSupport() && receiverRegistered) {
            LocalBroadcastManager.getInstance(TwsApp.getInstance().getApplicationContext()).unregisterReceiver(privacyReceiver);
            privacyReceiver = null;
            receiverRegistered = false;
        }
    }

    public final String optStringOrDefault(JSONObject jsData, String jsName, String defaultName) {
        // Example: {"title":"","title_id":"T1"} with keys "title" and "title_id" returns "T1".
        String result = jsData.optString(jsName);
        return CommonUtils2.isEmpty(result) ? jsData.optString(defaultName) : result;
    }

    private void onHeaderActionClick(String codeName, View v) {
        sendHeaderAction(codeName);
    }

    public static void clearPersistentCache() {
        SharedPersistentStorage.getInstance().clearCache();
    }

    public static void refreshPortfolio() {
        // Sets the loading flag on the primary quotes panel, if there is one.
        QuotesSubscription primaryPanel = SubscriptionManager.getPrimaryPanel();
        if (primaryPanel != null) {
            primaryPanel.setLoadingFlag(true);
        }
    }

    private void onWatchlistAdded(List<QuotePersistentItem> items, QuotePagePersistentItem watchlist, List<QuotePagePersistentItem> watchlistsWithNewItem) {
        int count = 0;
        for (QuotePersistentItem item : items) {
            // Counts the items the watchlist accepted, e.g. 2 of 3 gives the "added 2 of 3" text,
            // and saves the page before the toast.
            count += WatchlistManager.addIfMatching(item, watchlist) ? 1 : 0;
        }
        WatchlistManager.getInstance().savePages(watchlistsWithNewItem, () -> refreshPortfolio());

        String text = String.format(AndroidResources.getString(R.string.ADDED_TO_COUNT_WATCHLIST), Integer.valueOf(count), Integer.valueOf(items.size()));
        runOnUi(() -> showToast(text));
    }

    private void openAddToWatchlist(ArrayList<String> items, List<QuotePersistentItem> contracts) {
        FragmentActivity activity = (FragmentActivity) activity();
        if (activity == null) {
            getLogger().err(".addToWatchlist activity is null");
            return;
        }
        new Bundle().putStringArrayList("atws.activity.melneno.quote.persistent.items", items);
        // The sheet opens only when the activity has a focused view.
        if (activity.getCurrentFocus() != null) {
            AddToWatchlistsBottomSheetDialogFragment.Companion.showForQuotes(contracts, activity.getSupportFragmentManager(), null);
        }
    }

    private void showToast(String title) {
        Toast.makeText(activity(), title, Toast.LENGTH_LONG).show();
    }

    public void addToWatchlist(JSONArray array) {
        // Bad entries are logged and skipped; if none remain nothing happens.
        List<QuotePersistentItem> contracts = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                contracts.add(createContractRequest(array.getString(i)));
            } catch (JSONException e) {
                getLogger().err(".addToWatchlist", e);
            }
        }

        if (contracts.isEmpty()) {
            getLogger().err("Ignoring add to watchlist due to empty contracts!");
            return;
        }

        // records which have to resolve the sec type first
        List<Record> unresolvedRecords = contracts.stream()
                .map(this::resolveRecord)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        if (!unresolvedRecords.isEmpty()) {
            Control.getInstance().requestMarketDataFor(unresolvedRecords);
        }

        // Impact adds to the last watchlist after snapshots are ready; other builds open a
        // watchlist chooser on the UI thread. With no watchlists Impact does nothing.
        if (AllowedFeatures.isImpact()) {
            List<QuotePagePersistentItem> watchlists = WatchlistManager.getInstance().getWatchlists();
            if (!watchlists.isEmpty()) {
                QuotePagePersistentItem watchlist = watchlists.get(watchlists.size() - 1);
                List<QuotePagePersistentItem> watchlistsWithNewItem = Collections.singletonList(watchlist);

                WatchlistToCcpStorageMgr.runAfterSnapshots(watchlistsWithNewItem, () -> onWatchlistAdded(contracts, watchlist, watchlistsWithNewItem));
            }
        } else {
            ArrayList<String> items = new ArrayList<>(contracts.size());
            for (QuotePersistentItem item : contracts) {
                items.add(item.encode());
            }
            runOnUi(() -> openAddToWatchlist(items, contracts));
        }
    }

    public QuotePersistentItem createContractRequest(String conidEx) {
        return new QuotePersistentItem(new ComboContract(conidEx));
    }

    public final Record resolveRecord(QuotePersistentItem contract) {
        // Cases: known security type returns null; unknown type with a conidEx reference reads the
        // record, copies a known type and returns null, or subscribes a listener and returns the
        // record; unknown type without a reference returns null.
        boolean unknownSecType = SecType.isNullOrUnknown(contract.getSecurityType());
        Record rec = null;
        if (unknownSecType && !app.contract3.ComboContract.isNullOrUnset(contract.getConIdExRef())) {
            rec = Control.getInstance().getRecord(contract.getConIdExRef());
            if (!SecType.isNullOrUnknown(SecType.fromCode(rec.getSecType()))) {
                contract.setSecType(rec.getSecType());
                return null;
            }
            rec.subscribeWithFlag(new RecordSource() {
                @Override
                public void onRecordChanged(Record record) {
                    if (!SecType.isNullOrUnknown(SecType.fromCode(record.getSecType()))) {
                        contract.setSecType(record.getSecType());
                        // The listener removes itself once a known type arrives, so it fills the
                        // type in once.
                        record.unsubscribeListener(this);
                    }
                }

                @Override
                public FlagSet getContract() {
                    return new FlagSet(MarketField.SEC_TYPE, MarketField.CONIDEX);
                }
            }, true);
        }
        return rec;
    }

    private void openAccountChooser() {
        BaseActivity activity = (BaseActivity) activity();
        if (activity != null) {
            // Impact shows the system account chooser, respecting privacy mode unless the fragment
            // opts out; other builds click the fragment's chooser view.
            if (AllowedFeatures.isImpact()) {
                BaseActivityDelegate fragment = getFragment();
                Oe2AccountBottomSheetDialogFragment.showSystemAccountChooser(activity.getSupportFragmentManager(),
                        fragment != null && !fragment.accountChooserRespectPrivacyMode());
            } else {
                AccountChoicerView choicerView;
                if (getFragment() instanceof IAccountChooserContextProvider) {
                    choicerView = ((IAccountChooserContextProvider) getFragment()).getAccountChoicerView();
                } else {
                    choicerView = null;
                }
                if (choicerView != null) {
                    choicerView.performClick();
                } else {
                    getLogger().err("Please override IAccountChooserContextProvider#getAccountChoicerView() in the fragment");
                }
            }
        }
    }

    public void openAccountChooserAsync() {
        BaseTwsPlatform.post(this::openAccountChooser);
    }

    public final void openTransactionHistoryAsync(JSONObject data) {
        // Always opens the history screen with the default page.
        BaseTwsPlatform.post(this::openTransactionHistoryDefault);
    }

    private void openTransactionHistoryDefault() {
        openTransactionHistory(null);
    }

    public void openTransactionHistory(OrdersTradesPageType initialPage) {
        BaseActivity activity = (BaseActivity) activity();
        if (activity != null) {
            // Opens Orders & Trades in history mode with the given page, or the default when null.
            activity.startActivity(new OrdersTradesIntentBuilder(initialPage).setHistoryMode(true).buildIntent(activity));
        } else {
            getLogger().err(".openTransactionHistoryScreen can't open Orders & Trades screen due context absent");
        }
    }

    public AllocationAccount getAccount() {
        return account;
    }

    public void setAccount(AllocationAccount account) {
        this.account = account;
    }

    public boolean hasConsumer() {
        return currentConsumer() != null;
    }

    public final void openEmailClientAsync() {
        BaseTwsPlatform.post(this::openEmailClient);
    }

    private void openEmailClient() {
        Activity activity = activity();
        if (activity != null) {
            // Tries one named mail app first, then the system email selector; if neither can be
            // resolved, a toast is shown.
            PackageManager packageManager = BaseClient.getInstance().getAppContext().getPackageManager();
            Intent intent = null;
            if (packageManager != null) {
                intent = packageManager.getLaunchIntentForPackage("com.google.android.gm");
                if (!BaseUIUtil.canResolveIntent(intent)) {
                    getLogger().warning(".openEmailClient GMail was not found. Default email client will open");
                    intent = null;
                }
            } else {
                getLogger().err(".openEmailClient package manager was not found. Default email client will open");
            }

            if (intent == null) {
                intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL);
                if (!BaseUIUtil.canResolveIntent(intent)) {
                    intent = null;
                }
            }

            if (intent != null) {
                // A new task flag lets the mail app start outside this app's task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } else {
                getLogger().log(".openEmailClient client was not found. Message skipped");
                Toast.makeText(activity, AndroidResources.getString(R.string.OPEN_EMAIL_CLIENT_ERROR_MESSAGE), Toast.LENGTH_LONG).show();
            }
        } else {
            getLogger().log(".openEmailClient can't process open_email action. activity is null. Message skipped");
        }
    }

    public final void openImpactSettingsAsync() {
        runOnUi(this::openImpactSettings);
    }

    private void openImpactSettings() {
        Activity activity = activity();
        if (activity != null) {
            // Without the Impact dashboard feature an access error is shown through dialog 76.
            if (Control.getInstance().getAllowedFeatures().isImpactDashboard()) {
                activity.startActivityForResult(atws.activity.melneno.restapiwebapp.lens.impact.ImpLensWebActivity.getStartIntent(activity), RequestCodes.IMPACT_SETTINGS);
            } else {
                StateDialogSubscription.setLinkDialog(new FlaggedValue(AndroidResources.getString(R.string.IMPACT_LENS_OPEN_ACCESS_ERROR)));
                activity.showDialog(76);
            }
        } else {
            getLogger().log(".openImpactSettingsScreen can't process open_impact_settings action. activity is null. Message skipped");
        }
    }

    public final void openAccountPageAsync() {
        BaseTwsPlatform.post(this::openAccountPage);
    }

    private void openAccountPage() {
        // Opens the account page through openLink with true as its second argument.
        openLink(MobileTool.ACCOUNT.url(), true, null);
    }

    public final void openNonClientAccountDialogAsync() {
        BaseTwsPlatform.post(this::openNonClientAccountDialog);
    }

    private void openNonClientAccountDialog() {
        BaseActivity act = (BaseActivity) activity();
        if (act != null) {
            // Shows the open-account sheet for non-clients on the current BaseActivity.
            ImpactNonClientOpenAccountBottomSheetDialog.newInstance().show(act.getSupportFragmentManager(), "");
        }
    }

    public final void shareIntent(JSONObject dataObj) {
        // Sharing is gated by AllowedFeatures; "text" is required and the rest are optional.
        if (!Control.getInstance().getAllowedFeatures().isSocialMediaSharing()) {
            getLogger().err("WebDrivenSubscription.shareIntentActionImpl can't share data to social media. This is not allowed");
            return;
        }

        try {
            String title = dataObj.optString("title");
            String text = dataObj.getString("text");
            String subject = dataObj.optString("url");
            JSONArray files = dataObj.optJSONArray("files");
            new ShareTask(title, text, subject, files).startAction();
        } catch (JSONException e) {
            getLogger().err("WebDrivenSubscription.shareIntentActionImpl can't share data to social media. ", e);
        }
    }

    public WebDrivenListener getListener() {
        return transmissionListener;
    }

    /**
     * Header icons chosen by code name. The "active" variants FOLLOWED, SAVED and BOOKMARKED tint
     * with colorAccent, while the others use icon_tint.
     */
    public enum TitleIconType {
        FOLLOW("FOLLOW", R.drawable.ic_star),
        FOLLOWED("FOLLOWED", R.drawable.ic_star) {
            @Override
            public int tintAttr() {
                return R.attr.colorAccent;
            }
        },
        SAVE("SAVE", R.drawable.ic_melneno_title_save),
        SAVED("SAVED", R.drawable.ic_melneno_title_save) {
            @Override
            public int tintAttr() {
                return R.attr.colorAccent;
            }
        },
        MORE("MORE", R.drawable.tws_toolbar_menu, R.dimen.abc_action_button_min_width_overflow_material),
        BOOKMARK("BOOKMARK", R.drawable.ic_melneno_title_bookmark),
        BOOKMARKED("BOOKMARKED", R.drawable.ic_melneno_title_bookmark) {
            @Override
            public int tintAttr() {
                return R.attr.colorAccent;
            }
        },
        SEARCH("SEARCH", R.drawable.ic_melneno_title_search),
        MORELIKETHIS("MORELIKETHIS", R.drawable.ic_melneno_title_morelikethis),
        LESSLIKETHIS("LESSLIKETHIS", R.drawable.ic_melneno_title_lesslikethis),
        ABOUTSOURCE("ABOUTSOURCE", R.drawable.ic_melneno_title_aboutthissource),
        MATCHING("MATCHING", R.drawable.ic_melneno_title_matching),
        FEEDBACK("FEEDBACK", R.drawable.ic_impact_feedback_like);

        private final String m_codeName;
        private final int m_icon;
        private final int m_width;

        TitleIconType(String codeName, int icon) {
            this(codeName, icon, R.dimen.abc_action_button_min_width_material);
        }

        TitleIconType(String codeName, int icon, int widthRes) {
            m_codeName = codeName;
            m_icon = icon;
            // The width is turned into pixels once, when the enum class is first loaded.
            m_width = AndroidResources.getDimensionPixels(widthRes);
        }

        public static TitleIconType getByCodeName(String codeName) {
            // Exact, case-sensitive match on the code name; an unknown code returns null and is
            // shown as text.
            return Arrays.stream(values()).filter(type -> CommonUtils2.equalObjects(codeName, type.m_codeName)).findFirst().orElse(null);
        }

        public int icon() {
            return m_icon;
        }

        public int width() {
            return m_width;
        }

        public int tintAttr() {
            return R.attr.icon_tint;
        }
    }

    /**
     * Left toolbar icon chosen by code name; each value maps to its toolbar drawable.
     */
    public enum LeftIconType {
        BACK("BACK") {
            @Override
            public TwsToolbar.NavDefaultDrawable navDrawable() {
                return TwsToolbar.NavDefaultDrawable.BACK;
            }
        },
        CLOSE("CLOSE") {
            @Override
            public TwsToolbar.NavDefaultDrawable navDrawable() {
                return TwsToolbar.NavDefaultDrawable.CLOSE;
            }
        };

        private final String m_codeName;

        LeftIconType(String codeName) {
            m_codeName = codeName;
        }

        public static LeftIconType getByCodeName(String codeName) {
            // Exact match on the code name; null when unknown.
            return Arrays.stream(values()).filter(type -> CommonUtils2.equalObjects(codeName, type.m_codeName)).findFirst().orElse(null);
        }

        public abstract TwsToolbar.NavDefaultDrawable navDrawable();
    }
}
