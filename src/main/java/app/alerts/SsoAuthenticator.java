/*
 * Gets single sign-on result URLs for account pages on behalf of a logged-in session and opens
 * them in a browser, an in-app web view or a routed activity. Entry points such as executeSso
 * first ask LinksManager for the auth_redirect link, record it on an SsoRequest and then start
 * SsoProgressDialog, whose worker thread runs performSsoRequest. That method checks availability
 * and credentials, tries a persisted cache for web-app actions and otherwise calls
 * requestSsoResult. requestSsoResult posts form parameters to the request's redirect URL: a
 * single-step challenge when the session is kept, and on failure a retry with the two-step SHA-1
 * challenge. The resulting Properties go to the request's AuthCallback, which uses dispatchResult
 * to close the matching progress dialog and then pass on the URL or record errorMessage and show a
 * dialog. Shared static state covers the one dialog instance, the progress toast, errorMessage and
 * the JSON cache keyed by action and SSO type.
 */
package app.alerts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.webkit.CookieManager;
import android.widget.Toast;

import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.activity.login.LoginState;
import atws.shared.app.AppStartupParamsMgr;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.torvitec.TorviTecManager;
import atws.shared.ui.component.GuardedWebView;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ResultCallback;
import atws.shared.web.WebRequestParams;

import app.dialog.AppDialog;
import app.ids.StringIds;
import app.links.Link;
import app.links.LinksListener;
import app.navigation.AppPlatformHolder;
import app.navigation.DialogFactory;
import app.resources.AndroidResources;
import app.session.UserSession;

import account.AllocationAccount;

import com.connection.auth2.AlertController;
import com.connection.auth2.ByteArrayUtils;
import com.connection.auth2.EncryptedPayload;
import com.connection.auth2.SingleStepResponseBuilder;
import com.connection.auth2.SingleStepStChallenge;
import com.connection.auth2.XYZSessionToken;
import com.connection.auth2.XYZSessionTokenType;

import control.Control;
import control.LinksManager;
import control.LoginTelemetryDataHolder;
import control.TifItem;

import utils.StringUtils;

import login.AuthController;
import login.LoginCredentials;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.SsoAction;
import ssoserver.SsoActionBrowserType;

import common.BaseUtils;
import java.math.BigInteger;

import utils.AppConfig;
import utils.AppSession;
import utils.BaseUrlBuilder;
import utils.CommonUtils2;
import utils.FeaturesHelper;
import utils.FlaggedValue;
import utils.Logger;

/**
 * Holds only static members and nested callback classes, so errorMessage, toast and the dialog
 * instance are shared by every SSO flow in the process.
 */
public class SsoAuthenticator {

    /**
     * Receives the parameters for an in-app web view, or null when the SSO attempt failed, as
     * WebViewAction.reportError passes null.
     */
    public interface WebRequestListener {
        void onRequest(WebRequestParams params);
    }

    /**
     * Keys that extendResultUrl never copies onto a result URL: the challenge, token and identity
     * fields built by buildSsoParams and addSingleStepParams. Both spellings of the challenge key
     * are listed because addSingleStepParams uses either one.
     */
    public static final List<String> reservedParams = Arrays.asList("Challenge", "challenge", "response", "stoken_type", "hardware_info", "user_name", "prod_user", "ACCESS_TYPE");
    /**
     * Maximum age of a cache entry, read by isCacheExpired: 170 minutes is 10,200,000 ms. The
     * field is not final, so any assignment changes expiry for all later checks.
     */
    public static long cacheTimeoutMillis = TimeUnit.MINUTES.toMillis(170);
    /**
     * When set, addSingleStepParams sends the challenge under "Challenge" instead of "challenge".
     */
    public static final AtomicBoolean simulateSingleStepFail = new AtomicBoolean(false);
    /**
     * Cleared by getAndSet in simulateInvalidation, so one set replaces the TOKEN of at most one
     * result URL, and only when simulation is enabled and the request has no SSO type.
     */
    public static final AtomicBoolean simulateInvalidateOnce = new AtomicBoolean(false);

    public static final Logger log = new Logger("AssoAuthenticator");
    /**
     * Shared stateless BrowserAction that launchSso passes as the result handler.
     */
    public static final AuthCallback defaultHandler = new BrowserAction();
    /**
     * Set by handleSsoResult before it shows a failure dialog, and read by createSsoDialog and
     * createErrorDialog when the activity builds that dialog.
     */
    public static FlaggedValue errorMessage;
    /**
     * The last progress toast, kept so handleSsoResult can cancel it once a result arrives.
     */
    public static Toast toast;

    public static Logger getLog() {
        return log;
    }

    /**
     * Receives the authenticated URL after a successful SSO result.
     */
    public interface UrlListener {
        void onUrl(String url);
    }

    /**
     * Receives a reason when the result was cancelled or failed.
     */
    public interface ErrorListener {
        void onError(String error);
    }

    /**
     * Runs executeSso with the default BrowserAction. It returns false only when
     * isEventTradeBlocked rejects the action.
     */
    public static boolean launchSso(Context context, SsoAction ssoAction, SsoActionBrowserType ssoActionBrowserType) {
        return executeSso(context, ssoAction, ssoActionBrowserType, defaultHandler);
    }

    /**
     * Returns false, after a dialog has been shown, for a blocked event trader action. Otherwise
     * it returns true at once, and the outcome reaches resultHandler later through the links
     * request, the connection check, the progress dialog and its worker thread.
     */
    public static boolean executeSso(
            Context context,
            SsoAction ssoAction,
            SsoActionBrowserType ssoActionBrowserType,
            AuthCallback resultHandler) {
        if (isEventTradeBlocked(ssoAction)) {
            return false;
        }

        // Transport "WEB" is later sent as ACCESS_TYPE. Keeping the session makes
        // performSsoRequest try single-step auth first. The action's URL is the POST target,
        // setEnabled decides whether a progress dialog and toast appear, and the action tag
        // travels as app data to openSsoUrl.
        final SsoRequest ssoRequest = new SsoRequest(ssoAction, ssoActionBrowserType, resultHandler)
                .setTransportMode("WEB")
                .setKeepSession(true)
                .setRedirectUrl(SsoAction.getActionUrl(ssoAction))
                .setEnabled(ssoAction.isShowUi())
                .setAppData(ssoAction.getTag());

        // Called by RoRwSwitchLogic once connected; it starts the shared progress dialog, which
        // runs the request. runSsoDialog does not use ctx.
        final ResultCallback<Context> onStartCallback = ctx -> runSsoDialog(ssoRequest, ctx);
        final LinksListener linksListener = new LinksListener() {
            @Override
            public void onLinks(Map<String, List<Link>> links) {
                // A link with a non-empty link URL goes to report, which logs that URL as the
                // failure reason and still retries. A link with an empty link URL stores its
                // resolved URL as the request's user id, which fetchAmSsoRedirect uses as the
                // service URL. With no link, only a log entry is written. Every branch ends in
                // retry, so SSO goes ahead even without the redirect link.
                Link link = LinksManager.findLink("auth_redirect", links);
                if (link != null) {
                    final String url = link.getLinkUrl();
                    if (!BaseUtils.isEmpty(url)) {
                        report(url);
                        return;
                    }
                    ssoRequest.setUserId(link.getResolvedUrl());
                } else {
                    CommonUtils2.logErrorMessage("AssoAuthenticator.execute links request for auth_redirect failed");
                }
                retry();
            }

            @Override
            public void report(String error) {
                CommonUtils2.logErrorMessage("AssoAuthenticator.execute links request for auth_redirect failed. Reason: " + error);
                retry();
            }

            // The links callback may arrive off the main thread, so startConnection is posted to
            // the main looper unless the code is already on the UI thread.
            public final void retry() {
                if (BaseUIUtil.isUiThread()) {
                    startConnection();
                } else {
                    new Handler(Looper.getMainLooper()).post(this::startConnection);
                }
            }

            public final void startConnection() {
                RoRwSwitchLogic.startIfConnected(context, ssoAction, onStartCallback);
            }
        };
        // Returns true once the links request is issued; the caller learns the SSO result only
        // through the AuthCallback.
        LinksManager.instance().requestLinks("auth_redirect", linksListener);
        return true;
    }

    /**
     * Starts the progress dialog directly, without the links lookup, the connection check or the
     * event trader check that executeSso performs.
     */
    public static boolean showSsoDialog(SsoRequest ssoRequest) {
        SsoProgressDialog.getOrCreate(ssoRequest).startAction();
        return true;
    }

    /**
     * Defers the flow until after login by storing a post-login action. startWebSsoWhenReady
     * clears it first, so it runs once.
     */
    public static void startWebSso(SsoAction action, WebRequestListener listener) {
        BaseClient.getInstance().setPostLoginAction(ctx -> startWebSsoWhenReady(action, listener, ctx));
    }

    /**
     * Same as closeProgressDialog: true only if an unfinished progress dialog for this action was
     * closed.
     */
    public static boolean closeProgressFor(SsoAction ssoAction) {
        return cancelMatchingDialog(ssoAction);
    }

    /**
     * Like startWebSso, but the result opens through BrowserAction with the given browser type.
     */
    public static void startSsoFlow(SsoAction action, SsoActionBrowserType ssoActionBrowserType) {
        BaseClient.getInstance().setPostLoginAction(ctx -> startSsoWhenReady(action, ssoActionBrowserType, ctx));
    }

    /**
     * QR code activation uses the "SOCKET" transport and hands the result to SessionIdAction. It
     * bypasses the links lookup and leaves keep-session at the SsoRequest default.
     */
    public static boolean startSocketSso() {
        final SsoRequest ssoRequest = new SsoRequest(SsoAction.qrCodeActivate, new SessionIdAction())
                .setTransportMode("SOCKET")
                .setRedirectUrl(SsoAction.getActionUrl(SsoAction.qrCodeActivate));
        return showSsoDialog(ssoRequest);
    }

    /**
     * Opens the result URL as an in-app route on the top activity instead of a browser page.
     */
    public static class SessionIdAction implements AuthCallback {
        public SessionIdAction() {
        }

        @Override
        public void onResponse(SsoRequest ssoRequest, Properties params) {
            // Without an unfinished progress dialog for this action (the user cancelled or it was
            // already closed), the result is dropped silently. Unlike dispatchResult, no error is
            // reported.
            if (!closeProgressFor(ssoRequest.getContext())) {
                return;
            }

            final Activity topMostActivity = AppPlatformHolder.getCurrentActivity();
            if (topMostActivity != null) {
                final String sessionIdUrlStr = params.getProperty("URL");
                if (sessionIdUrlStr != null) {
                    Uri sessionIdUrl = Uri.parse(sessionIdUrlStr);
                    //open the session id flow if the URL carries a session id
                    final Intent intent = AppPlatformHolder.getActivityRouter().createUriIntent(topMostActivity, sessionIdUrl);
                    if (intent != null) {
                        intent.putExtra("open_in_root", true);
                        BaseUIUtil.startActivity(topMostActivity, intent);
                    } else {
                        getLog().err(".SessionIdRequesterAction.onParamsReceived Could not start Example Key/Enable User via Session Id from aTWS because URL returned by SSO is lack of Session Id.");
                    }
                } else {
                    getLog().err(".SessionIdRequesterAction.onParamsReceived Could not start Example Key/Enable User via Session Id from aTWS because URL returned by SSO is missing.");
                }
            } else {
                getLog().err(".SessionIdRequesterAction.onParamsReceived Could not start Example Key/Enable User via Session Id from aTWS because\"top most\" Activity was not found");
            }
        }
    }

    /**
     * Copies request parameters onto the result URL when they are neither reserved nor already
     * present with a value. Example: URL ".../page?acct_id=1" with {acct_id:2, action:x,
     * user_name:u} gains only "action=x". It does nothing when URL or parameters are empty.
     */
    public static void extendResultUrl(
            Properties params,
            Map<String, String> requestParams,
            RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoTypeForWebApps,
            SsoRequest ssoRequest) {
        final String resultURL = params.getProperty("URL");
        if (!BaseUtils.isEmpty(resultURL) && !BaseUtils.isEmptyMap(requestParams)) {
            final Uri oldUrl = Uri.parse(resultURL);
            final StringBuilder urlBuilder = new StringBuilder(resultURL);
            for (String key : requestParams.keySet()) {
                // A key present with an empty value counts as absent, so it is appended again.
                if (!reservedParams.contains(key) && BaseUtils.isEmpty(oldUrl.getQueryParameter(key))) {
                    BaseUrlBuilder.appendParam(urlBuilder, key, requestParams.get(key));
                }
            }

            // The ad id is appended only for requests without a web-app SSO type.
            if (ssoTypeForWebApps == null) {
                BaseUrlBuilder.appendAdid(urlBuilder);
            }

            // Parameters are only ever appended, so a length change shows that the URL was
            // extended.
            if (resultURL.length() != urlBuilder.length()) {
                getLog().log(".extendResultUrlIfNeeded. URL extended. New URL is: " + urlBuilder);
            }
            // URL is always written back, even when unchanged.
            params.put("URL", urlBuilder.toString());
        }
    }

    /**
     * Matches only when the current state dialog is an unfinished SsoProgressDialog whose request
     * has the same action (identity compare). It clears that dialog and returns true. A cancelled
     * dialog or one replaced by another state returns false, and callers treat that as a user
     * cancel.
     */
    public static boolean cancelMatchingDialog(SsoAction action) {
        final StateDialogSubscription stateDialogs = (StateDialogSubscription) BaseClient.getInstance().getDialogSubscription();
        final StateDialogSubscription.State state = stateDialogs.getCurrentState();

        if (state instanceof SsoProgressDialog) {
            SsoProgressDialog dialog = (SsoProgressDialog) state;
            if (!dialog.isFinished() && SsoProgressDialog.getRequest(dialog).getContext() == action) {
                stateDialogs.clearStateAndNotify(dialog);
                return true;
            }
        }
        return false;
    }

    /**
     * A single shared instance, reused for every request through getOrCreate. onRun hands the work
     * to a background HandlerThread, which calls requestSso, so the network requests leave the UI
     * thread.
     */
    public static class SsoProgressDialog extends StateDialogSubscription.ProgressState {
        public static SsoProgressDialog instance;
        /**
         * Created on the first onRun and reused for later requests on this instance.
         */
        public Handler workerHandler;
        /**
         * Set by the cancel action and reset by reuse. cancelMatchingDialog skips finished
         * dialogs, so a result that arrives after a cancel is treated as cancelled.
         */
        public boolean finished;
        public SsoRequest request;

        public SsoProgressDialog(final StateDialogSubscription logic, SsoRequest ssoRequest) {
            logic.super(true);
            // The dialog is marked finished before the state is cleared, so a result arriving
            // during or after the cancel no longer matches.
            setCancelAction(new Runnable() {
                @Override
                public void run() {
                    finished = true;
                    logic.clearStateAndNotify(SsoProgressDialog.this);
                }
            });
            request = ssoRequest;
        }

        public static SsoRequest getRequest(SsoProgressDialog dialog) {
            return dialog.request;
        }

        /**
         * The first call creates the instance. Later calls reuse it with the new request, and
         * reuse clears it from the subscription before the caller's startAction shows it again.
         */
        public static SsoProgressDialog getOrCreate(
                SsoRequest request) {
            StateDialogSubscription logic = (StateDialogSubscription) BaseClient.getInstance().getDialogSubscription();

            if (SsoProgressDialog.instance == null) {
                SsoProgressDialog.instance = new SsoProgressDialog(logic, request);
            } else {
                SsoProgressDialog.instance.reuse(logic, request);
            }
            return SsoProgressDialog.instance;
        }

        /**
         * Replaces the request and clears the finished flag, then clears this state as a cancel
         * would, but without marking it finished.
         */
        public final void reuse(
                StateDialogSubscription logic,
                SsoRequest request) {
            this.request = request;
            finished = false;
            logic.clearStateAndNotify(this);
        }

        public boolean isFinished() {
            return finished;
        }

        @Override
        public void onRun() {
            // Starts the worker thread lazily on the first run.
            if (workerHandler == null) {
                startWorkerThread();
            }
            // Drops a queued run that has not started, so repeated onRun calls leave at most one
            // pending request; a run already executing continues.
            workerHandler.removeCallbacksAndMessages(null);
            workerHandler.sendMessage(Message.obtain());
        }

        @Override
        public Dialog createDialog() {
            // Requests whose action hides UI get no dialog.
            return request.isEnabled() ? super.createDialog() : null;
        }

        public final void startWorkerThread() {
            HandlerThread thread = new HandlerThread("AssoAuthenticatorWorker");
            thread.start();
            workerHandler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // The request is read when the message is handled, so a reuse before that
                    // point sends the newer request.
                    requestSso(getRequest(SsoProgressDialog.this));
                }
            };
        }
    }

    /**
     * Default handler: it opens the result URL, and ignores errors because handleSsoResult has
     * already logged them and shown a dialog.
     */
    public static class BrowserAction implements AuthCallback {
        public BrowserAction() {
        }

        @Override
        public void onResponse(
                final SsoRequest ssoRequest,
                Properties params) {
            dispatchSsoResult(ssoRequest, params, url -> openInBrowser(ssoRequest, url), error -> ignoreError(error));
        }

        public static void openInBrowser(
                final SsoRequest ssoRequest,
                String openUrl) {
            final SsoActionBrowserType type = ssoRequest.getBrowserType();
            // The event trader action in an external browser is not opened here. The URL is handed
            // to the AuthController as a web handler, and the controller is switched to read-only.
            if (type == SsoActionBrowserType.EXTERNAL
                    && BaseUtils.equalObjects(ssoRequest.getContext(), SsoAction.eventTrader)) {
                getLog().log("open SSO EVENT_TRADER, do logout and keep tokens", true);
                AuthController controller = Control.accessGetAuthController(Control.getInstance());
                WebRequestParams webRequestParams = new WebRequestParams()
                        .setBaseUrl(openUrl)
                        .setAllowNavigateInExtBrowser(true)
                        .setSsoAction(ssoRequest.getContext());
                controller.setWebHandler(webRequestParams);
                controller.setReadOnly(true);
            } else {
                // The browser is internal only for INTERNAL; app data and the action go along to
                // openSsoUrl.
                BaseClient.getInstance().openSsoUrl(
                        openUrl,
                        type == SsoActionBrowserType.INTERNAL,
                        ssoRequest.getAppData(),
                        true,
                        ssoRequest.getContext());
            }
        }

        public static void ignoreError(String error) {
            // ignore
        }
    }

    /**
     * Result handler that forwards the SSO result to {@link #listener}.
     */
    public static class WebViewAction implements AuthCallback {
        /**
         * Receives web view parameters on success or null on failure; the failure reason is not
         * passed on.
         */
        public final WebRequestListener listener;

        public WebViewAction(WebRequestListener listener) {
            this.listener = listener;
        }

        @Override
        public void onResponse(
                final SsoRequest ssoRequest,
                Properties params) {
            // Both outcomes reach the listener: success as parameters, failure as null.
            dispatchSsoResult(ssoRequest, params, url -> openInWebView(ssoRequest, url), reason -> reportError(reason));
        }

        private void openInWebView(final SsoRequest ssoRequest, String openUrl) {
            // The URL is already the SSO result, so the web view is told to skip SSO
            // authentication and to stay in the app instead of navigating to an external browser.
            final WebRequestParams params = new WebRequestParams()
                    .setSsoAction(ssoRequest.getContext())
                    .setSkipSsoAuthentication(true)
                    .setBaseUrl(openUrl)
                    .setAllowNavigateInExtBrowser(false);
            listener.onRequest(params);
        }

        private void reportError(String reason) {
            listener.onRequest(null);
        }
    }

    /**
     * Runs as the post-login action and clears it first, so a later login does not start the flow
     * again. The result opens in the in-app web view.
     */
    public static void startWebSsoWhenReady(SsoAction action, WebRequestListener listener, Context context) {
        BaseClient.getInstance().setPostLoginAction(null);
        executeSso(context, action, SsoActionBrowserType.INTERNAL, new WebViewAction(listener));
    }

    /**
     * Same one-shot post-login pattern, with the result opened by BrowserAction.
     */
    public static void startSsoWhenReady(SsoAction action, SsoActionBrowserType browserType, Context ctx) {
        BaseClient.getInstance().setPostLoginAction(null);
        launchSso(ctx, action, browserType);
    }

    /**
     * Shows the sso_progress_toast text with the application context, so no activity is needed. It
     * is kept in toast so handleSsoResult can cancel it.
     */
    public static void showErrorToast() {
        toast = Toast.makeText(AppPlatformHolder.getApplicationHolder().getApplication(),
                StringIds.sso_progress_toast, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Chooses how to open "Complete Application". When appComplete is enabled, its direct URL is
     * opened with its params appended and no SSO, or SSO runs if it has no URL. Otherwise SSO runs
     * with completeApplicationHelper when the application helper feature is supported, and with
     * completeApplicationForm when it is not.
     */
    public static void openCompleteApplication(Context ctx) {
        final SsoAction action;
        if (SsoAction.appComplete.isEnabled()) {
            action = SsoAction.appComplete;
            if (getLog().extLogEnabled()) {
                getLog().log(String.format(".openCompleteApplicationSsoOrHttpsUrl: using %s to 'Complete Application'", action));
            }
            final String actionUrl = action.getUrl();
            if (BaseUtils.isNotEmpty(actionUrl)) {
                StringBuilder urlBuilder = new StringBuilder(actionUrl);
                final Map<String, String> params = action.getParams();
                BaseClient.getInstance().openUrl(BaseUrlBuilder.appendParams(urlBuilder, params).toString(), true);
            } else {
                launchSso(ctx, action, SsoActionBrowserType.INTERNAL);
            }
        } else {
            if (Control.getInstance().getAllowedFeatures().isApplicationHelperSupported()) {
                action = SsoAction.completeApplicationHelper;
            } else {
                action = SsoAction.completeApplicationForm;
            }
            if (getLog().extLogEnabled()) {
                getLog().log(String.format(": using %s to 'Complete Application'", action));
            }
            launchSso(ctx, action, SsoActionBrowserType.INTERNAL);
        }
    }

    /**
     * Same as requestSso; both run performSsoRequest on the calling thread.
     */
    public static void runSso(SsoRequest ssoRequest) {
        performSsoRequest(ssoRequest);
    }

    /**
     * Same as showSsoDialog; ctx is not used.
     */
    public static void runSsoDialog(final SsoRequest ssoRequest, final Context ctx) {
        SsoProgressDialog.getOrCreate(ssoRequest).startAction();
    }

    /**
     * Blocks only the eventTrader action, and only when forecast trading is not allowed. Dialog
     * 206 is shown on the state-dialog activity, falling back to the current activity. It still
     * returns true when no activity exists, so the caller stops either way.
     */
    public static boolean isEventTradeBlocked(SsoAction ssoAction) {
        if (BaseUtils.equalObjects(SsoAction.eventTrader, ssoAction) && !Control.getInstance().getAllowedFeatures().forecastTraderSupported()) {
            Activity activity = ((StateDialogSubscription) BaseClient.getInstance().getDialogSubscription()).activity();
            if (activity == null) {
                activity = AppPlatformHolder.getCurrentActivity();
            }
            if (activity != null) {
                activity.showDialog(206);
            } else {
                log.err(".execute EventTrade is not supported dialog can't be shown. Activity was not found");
            }
            return true;
        }
        return false;
    }

    /**
     * Called by the AuthCallback implementations. The progress dialog is closed before the result
     * is examined. If it no longer matches, errorListener gets "Auth cancelled by user" on the
     * calling thread. Otherwise ERROR, URL and a message (the server error or a default text) are
     * captured, and handleSsoResult is posted via BaseTwsPlatform.post.
     */
    public static void dispatchResult(
            final SsoRequest ssoRequest,
            final Properties params,
            final UrlListener urlListener,
            final ErrorListener errorListener) {
        if (!closeProgressDialog(ssoRequest.getContext())) {
            errorListener.onError("Auth cancelled by user");
            return;
        }

        final String err = params.getProperty("ERROR");
        final String url = params.getProperty("URL");
        String message = BaseUtils.isNotEmpty(err) ? err : AndroidResources.getString(StringIds.sso_default_error);
        SsoAction ssoAction = ssoRequest.getContext();

        BaseTwsPlatform.post(() -> handleSsoResult(err, url, message, ssoAction, errorListener, urlListener));
    }

    /**
     * Success needs no ERROR and a URL. For example, {URL:u} succeeds, {ERROR:e, URL:u} fails with
     * message e, and {} fails with the default message. On success, the recurring investment
     * action also refreshes the TorviTec data and the account data.
     */
    public static void handleSsoResult(
            String err,
            String url,
            String message,
            SsoAction ssoAction,
            ErrorListener errorListener,
            UrlListener urlListener) {
        if (toast != null) {
            toast.cancel();
        }

        if (err == null && url != null) {
            log.log(".onParamsReceived Account management auth done. openUrl: " + url, true);
            urlListener.onUrl(url);
            if (BaseUtils.equalStrings(SsoAction.recurrInv.getAction(), ssoAction.getAction())) {
                TorviTecManager.getInstance().refresh(BaseClient.getInstance().getAppContext());
                Control.getInstance().accountData().requestRefresh();
            }
        } else {
            String strError = "Failed to access to account management:" + message;
            log.err(strError);

            // The dialog shows the generic sso_unavailable text; the server message goes only to
            // the log and to errorListener.
            errorMessage = new FlaggedValue(AndroidResources.getString(StringIds.sso_unavailable));
            final StateDialogSubscription stateDialogs = (StateDialogSubscription) BaseClient.getInstance().getDialogSubscription();
            // For the dashboard action only the state name is logged. Other actions show dialog
            // 48, which createSsoDialog builds from errorMessage.
            if (SsoAction.accountManagementDashboard == ssoAction) {
                stateDialogs.logStateName();
            } else {
                Activity activity = stateDialogs.activity();
                if (activity == null) {
                    activity = AppPlatformHolder.getCurrentActivity();
                }
                if (activity != null) {
                    activity.showDialog(48);
                } else {
                    log.err(".onParamsReceived Account management access failed dialog can't be shown. Activity was not found");
                }
            }
            errorListener.onError(strError);
        }
    }

    /**
     * Runs SSO for the action and delivers the result URL to listener as in-app web view
     * parameters.
     */
    public static boolean launchSsoWeb(Context context, SsoAction ssoAction, WebRequestListener listener) {
        return executeSso(context, ssoAction, SsoActionBrowserType.INTERNAL, new WebViewAction(listener));
    }

    /**
     * Uses the browser type that the action itself declares.
     */
    public static boolean launchSsoDefault(Context context, SsoAction ssoAction) {
        return launchSso(context, ssoAction, ssoAction.getBrowserType());
    }

    /**
     * Opens with no id key and with showInternalInfo set.
     */
    public static void openSsoLink(Context ctx, String url) {
        openSsoLinkWithAction(ctx, url, null);
    }

    public static void openSsoLinkWithAction(Context ctx, String url, String idKey) {
        processSsoLinkClick(ctx, url, idKey, true);
    }

    /**
     * URLs that SsoAction.fromSsoUrl maps to an action run through SSO. Any other URL is opened as
     * a plain link.
     */
    public static void processSsoLinkClick(
            final Context ctx,
            String url,
            String idKey,
            boolean showInternalInfo) {
        final SsoAction ssoAction = SsoAction.fromSsoUrl(url, idKey);
        if (ssoAction != null) {
            final Activity activity = DialogFactory.getCurrentActivity();
            // A logged-in user gets SSO in the internal browser. Otherwise the action is stored as
            // a startup parameter and the login screen is launched, so the action can run after
            // login. Without an activity, only a log entry is written.
            if (Control.getInstance().isLoggedIn()) {
                log.log(".processSsoLinkClick handled SSO Link '" + url + "'");
                launchSso(ctx, ssoAction, SsoActionBrowserType.INTERNAL);
            } else if (activity != null) {
                AppStartupParamsMgr.StartupMode.OTHER_SSO_ACTION.setSsoAction(ssoAction);
                // Only the key is set, with a null value; the action itself is held by
                // OTHER_SSO_ACTION.
                final Map<String, Object> params = Collections.singletonMap("otherSSOAction", (Object) null);
                AppStartupParamsMgr.instance().setParams(params);

                AppPlatformHolder.getLauncher().launchActivity(activity, AppPlatformHolder.platform.loginTarget(), null);
            } else {
                CommonUtils2.logErrorMessage("AssoAuthenticator.processSsoLinkClick can't process SSO link. User is not logged in and top activity was not found");
            }
        } else {
            // Any failure to open the link shows a short toast, when an activity exists, and is
            // logged.
            try {
                BaseClient.getInstance().openLink(url, true, idKey, showInternalInfo);
            } catch (Exception e) {
                final Activity a = DialogFactory.getCurrentActivity();
                if (a != null) {
                    Toast.makeText(a, StringIds.link_open_failed, Toast.LENGTH_SHORT).show();
                }
                log.err(".processSsoLinkClick Bulletins: failed to open Link'" + url + "'");
            }
        }
    }

    /**
     * True for a non-empty result without ERROR: {URL:u} gives true, while {} and {ERROR:x} give
     * false. A result holding other keys but no URL also counts as successful here.
     */
    public static boolean isSuccessful(Properties params) {
        return !params.isEmpty() && !params.containsKey("ERROR");
    }

    /**
     * Writes the request, reads the whole response and always disconnects the connection.
     */
    public static String postAndReadResponse(HttpURLConnection con, String postParamsXml) throws IOException {
        StringBuilder response = new StringBuilder();

        // Send data
        BufferedWriter os = null;
        BufferedReader reader = null;
        try {
            // Writing needs setDoOutput(true), which both connection openers set.
            os = new BufferedWriter(new OutputStreamWriter(con.getOutputStream(), "UTF-8"));
            os.write(postParamsXml);
            os.flush();

            // Get the server response
            reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));

            String line;
            // readLine drops line breaks, so "a\nb" becomes "ab"; the XML and JSON parsers still
            // accept it.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }

            return response.toString();
        } finally {
            if (os != null) {
                os.close();
            }
            if (reader != null) {
                reader.close();
            }

            con.disconnect();
        }
    }

    /**
     * Parses the SSO server XML into the Properties collected by AuthResponseHandler. Malformed
     * XML throws SAXParseException, which requestSsoResult turns into an "invalid SSO response"
     * ERROR.
     */
    public static Properties parseSsoXml(String xml) throws IOException, ParserConfigurationException, SAXException {
        //get a factory
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // AuthResponseHandler tells the elements by their local name, which only a namespace-aware parser gives
        factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();

        // Get the XMLReader of the SAXParser we created
        XMLReader xr = parser.getXMLReader();
        // external entities of the server response are not resolved
        try {
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException ignored) {
            // parser keeps its defaults
        }
        // Create a new ContentHandler and apply it to the XML-Reader
        AuthResponseHandler ah = new AuthResponseHandler();
        xr.setContentHandler(ah);

        StringReader stringReader = null;
        try {
            stringReader = new StringReader(xml);
            // Parse the xml-data
            xr.parse(new InputSource(stringReader));
        } finally {
            if (stringReader != null) {
                stringReader.close();
            }
        }
        // Parsing has finished

        return ah.getProperties();
    }

    /**
     * SHA-1 over the challenge and the session token, as hex.
     */
    public static String computeSha1Response(
            BigInteger txtChlNumber,
            BigInteger sesToken) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
            // toByteArray adds a 0x00 sign byte when the top bit is set (128 gives {0x00, 0x80}),
            // and stripLeadingZeros is applied to each number before hashing.
            md.update(ByteArrayUtils.stripLeadingZeros(txtChlNumber.toByteArray()));
            md.update(ByteArrayUtils.stripLeadingZeros(sesToken.toByteArray()));
            // As a positive number printed in hex, the result drops leading zero digits: a digest
            // starting 0x0a yields a string starting with "a", so it can be shorter than 40
            // characters.
            return new BigInteger(1, md.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
            log.err(e);
        }
        // Returned only when SHA-1 is unavailable.
        return null;
    }

    /**
     * Used for the JSON session check. Redirects stay off so the Location of the 302 can be read.
     * fetchAmSsoRedirect passes null, so no cookie is sent there; the session id goes in the body
     * instead.
     */
    public static HttpURLConnection openAmSsoConnection(URL url, String jsSessionId) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // 302 is the expected result, so redirects are not followed
        conn.setInstanceFollowRedirects(false);

        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");

        if (BaseUtils.isNotEmpty(jsSessionId)) {
            conn.setRequestProperty("Cookie", "JSESSIONID=" + jsSessionId);
        }
        return conn;
    }

    /**
     * Form POST connection to the SSO server with fixed User-Agent and Accept headers. The
     * JSESSIONID cookie is sent only when an id is given, which happens in the second step of the
     * two-step challenge.
     */
    public static HttpURLConnection openConnection(URL url, String ssoServerSideGeneratedSessionId) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.5) Gecko/20091102 Firefox/3.5.5");
        conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        if (BaseUtils.isNotEmpty(ssoServerSideGeneratedSessionId)) {
            conn.setRequestProperty("Cookie", "JSESSIONID=" + ssoServerSideGeneratedSessionId);
        }
        return conn;
    }

    /**
     * @return request body as json string, or null if a required parameter is missing
     */
    public static String prepareAmSsoCheckRequest(final Map<String, String> initialParams, final SsoAction ssoAction, final String accountId) {
        // The "XYZAB" cookie value serves as the session id. Checks run in order, and the first
        // missing value is logged with null returned.
        final String jSessionId = initialParams.get("XYZAB");
        if (BaseUtils.isEmpty(jSessionId)) {
            log.err(".prepareAMSSOCheckRequest can't compose request. Param: XYZAB was not found");
            return null;
        }

        final String service = ssoAction.getService();
        if (BaseUtils.isEmpty(service)) {
            log.err(".prepareAMSSOCheckRequest can't compose request. Param: service is null");
            return null;
        }

        final String userId = initialParams.get("USERID");
        if (BaseUtils.isEmpty(userId)) {
            log.err(".prepareAMSSOCheckRequest can't compose request. Param: USERID was not found");
            return null;
        }

        if (BaseUtils.isEmpty(accountId)) {
            log.err(".prepareAMSSOCheckRequest can't compose request. Param: acct_id is null");
            return null;
        }

        final String action = ssoAction.getAction();
        if (BaseUtils.isEmpty(action)) {
            log.err(".prepareAMSSOCheckRequest can't compose request. Param: action is null");
            return null;
        }

        // Example body:
        // {"sid":s,"service":svc,"uid":u,"acct_id":a,"action":act,"client_app":buildClientApp(),"IB_LANG":lang},
        // plus "partnerID" only when that cookie is present.
        final String clientApp = buildClientApp();
        final String ibLang = LoginState.getLanguage().toString();
        final String partnerId = initialParams.get("partnerID");

        JSONObject requestJson = new JSONObject();

        try {
            //fill the map for json
            requestJson.put("sid", jSessionId);
            requestJson.put("service", service);
            requestJson.put("uid", userId);
            requestJson.put("acct_id", accountId);
            requestJson.put("action", action);
            requestJson.put("client_app", clientApp);
            requestJson.put("IB_LANG", ibLang);
            if (BaseUtils.isNotEmpty(partnerId)) {
                requestJson.put("partnerID", partnerId);
            }
        } catch (JSONException e) {
            log.err(".prepareAMSSOCheckRequest can't compose request", e);
            return null;
        }
        return requestJson.toString();
    }

    /**
     * Splits "a=1; b=2" into {a:1, b:2} with names and values trimmed. Pairs without "=" are
     * skipped, and null or empty input gives an empty map.
     */
    public static Map<String, String> parseCookies(String cookiesStr) {
        Map<String, String> cookies = new HashMap<>();
        if (BaseUtils.isNotEmpty(cookiesStr)) {
            String[] cookiePairs = cookiesStr.split(";");
            for (String cookiePair : cookiePairs) {
                String[] cookieElement = cookiePair.split("=");
                if (cookieElement.length >= 2) {
                    cookies.put(cookieElement[0].trim(), cookieElement[1] != null ? cookieElement[1].trim() : null);
                }
            }
        }
        return cookies;
    }

    /**
     * Matching ignores case, so "xyzab_1" matches too. Returns null when no key matches.
     */
    public static String getXyzabValue(Properties params) {
        //the first key starting with XYZAB (e.g. XYZAB_1, XYZAB_web_app_action) is used
        for (Enumeration<Object> enlu = params.keys(); enlu.hasMoreElements(); ) {
            Object k = enlu.nextElement();
            String key = k != null ? k.toString() : "";
            if (key.toUpperCase().startsWith("XYZAB")) {
                Object v = params.get(k);
                return v != null ? v.toString() : null;
            }
        }
        return null;
    }

    /**
     * Persists a result only for web-app actions. It needs USERID and an XYZAB value and otherwise
     * drops this request's cache entry. The stored entry holds the token type, the token number
     * encrypted with the default key and Base64-encoded, a fallback flag, the save time and every
     * result property. It is written as the whole cache JSON, so entries under other keys are
     * replaced.
     */
    public static void saveSsoParameters(SsoRequest ssoRequest, Properties params, XYZSessionToken sestion) {
        boolean shouldBeMemorized = SsoAction.isWebAppAction(ssoRequest.getContext());
        if (!shouldBeMemorized) {
            return;
        }

        final String userName = params.getProperty("USERID");
        String xyzab = getXyzabValue(params);
        if (BaseUtils.isEmpty(userName) || BaseUtils.isEmpty(xyzab)) {
            log.err(String.format("saveSsoParametersIfNeeded: failed to save %s, %s or %s is missing", params, "USERID", "XYZAB"));
            removeCachedSso(ssoRequest);
            return;
        }

        try {
            final JSONObject ssoParams = new JSONObject();
            ssoParams.put("token_type", sestion.getType().id());
            final EncryptedPayload payload = BaseClient.getInstance().getKeyStoreAccessor().encryptWithDefaultKey(sestion.getTokenNumber().toByteArray());
            ssoParams.put("token_value", Base64.encodeToString(payload.getBytes(), Base64.DEFAULT));
            // findCachedSsoParameters passes these flags to XYZSessionToken.hasFallbackFlag to
            // choose fallback or default decryption.
            ssoParams.put("token_flags", payload.isFallback() ? 4L : 0L);
            // Compared with cacheTimeoutMillis by isCacheExpired when read back.
            ssoParams.put("token_saving_tme", System.currentTimeMillis());

            final JSONObject ssoResp = new JSONObject();
            for (String key : params.stringPropertyNames()) {
                ssoResp.put(key, params.get(key));
            }
            ssoParams.put("sso_response", ssoResp);

            // Key format from cacheKey: action plus "_" plus the SSO type code name.
            String cacheKey = cacheKey(ssoRequest);
            final JSONObject cacheJson = new JSONObject();
            cacheJson.put(cacheKey, ssoParams);
            if (AlertController.isDebugEnabled()) {
                log.log("saveSsoParametersIfNeeded: saving" + cacheJson);
            }
            TwsPersistentSettings.instance.setCachedSsoParams(cacheJson.toString());
        } catch (Throwable t) {
            //no matter what we failed to save, just remove existed
            removeCachedSso(ssoRequest);
            log.err("saveSsoParametersIfNeeded failed", t);
        }
    }

    /**
     * Returns Properties with URL on success or ERROR on failure and never throws: every exception
     * becomes an ERROR entry. Steps: build the form parameters, try the session-check shortcut,
     * check the token type, add the hosted and single-step fields, POST, and parse the XML, with a
     * second POST for the two-step challenge.
     */
    public static Properties requestSsoResult(
            SsoRequest ssoRequest,
            String userName,
            XYZSessionToken session,
            String accountId,
            SsoAction ssoAction,
            String hardwareInfo,
            String accessType,
            boolean enableSessionToken,
            RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType) {

        // Stays null, so the first POST carries no session cookie.
        String ssoServerSideGeneratedSessionId = null;

        Map<String, String> params = buildSsoParams(userName, accountId, ssoAction, hardwareInfo, accessType);
        String querySting = null;
        String respXml = null;

        Properties resultParameters;
        try {
            // A redirect from the session check is returned at once, extended like a normal
            // result, with no token POST.
            final String amSsoRedirectUrl = fetchAmSsoRedirect(ssoRequest, ssoAction, accountId);
            final boolean isSessionValid = BaseUtils.isNotEmpty(amSsoRedirectUrl);
            if (isSessionValid) {
                CommonUtils2.logMessage("AssoAuthenticator.getSsoResult current SSO data is valid. Redirect URL: " + amSsoRedirectUrl);
                resultParameters = new Properties();
                resultParameters.put("URL", amSsoRedirectUrl);

                extendResultUrl(resultParameters, params, ssoType, ssoRequest);
                return resultParameters;
            }

            URL baseSsoUrl = new URL(ssoRequest.getRedirectUrl());
            final XYZSessionToken token = session;
            final BigInteger stoken = token.getTokenNumber();

            log.log(String.format(".getSsoResult SSO%s at %s%s", enableSessionToken ? "(SingleStepAuth)" : "",
                    baseSsoUrl.toString(), BaseUtils.isNotEmpty(hardwareInfo) ? " hardware_info=" + hardwareInfo : ""), true);
            // Permanent tokens are allowed only for help or web-app actions, sent as stoken_type
            // PST. Other actions throw, and the catch below turns that into ERROR.
            boolean permanentToken = token.getType().isPermanentToken();
            if (permanentToken) {
                if (ssoAction.isHelpOrWebApp()) {
                    params.put("stoken_type", "PST");
                } else {
                    throw new Exception("Attempt to use SSO action in Read-Only mode! TokenType=" + session.getType() + " Action:" + ssoAction);
                }
            }
            addHostedWebappParam(params, ssoAction);
            if (enableSessionToken) {
                // Runs after the PST step, so its own stoken_type replaces "PST".
                addSingleStepParams(params, session);
            }
            querySting = encodeParams(params);
            if (Control.isVerboseLogging() || AlertController.isDebugEnabled()) {
                log.log(buildResultLogPrefix(enableSessionToken, querySting), true);
            }

            HttpURLConnection conn = openConnection(baseSsoUrl, ssoServerSideGeneratedSessionId);
            respXml = postAndReadResponse(conn, querySting);
            // Only 200 is parsed. Another status that does not throw becomes ERROR "<message>
            // <code>"; for example, 204 gives "No Content 204".
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Two-step: the first response carries a hex Challenge, for example "1f" which is
                // 31. The SHA-1 of challenge and token is added as "response", and all parameters
                // are posted again with the first step's session cookie. Without a Challenge, the
                // first response's properties are returned as they are.
                if (!enableSessionToken) {
                    //first try
                    resultParameters = parseSsoXml(respXml);
                    final String txtChlNumberHexStr = resultParameters.getProperty("Challenge");
                    if (txtChlNumberHexStr != null) {
                        BigInteger txtChlNumber = new BigInteger(txtChlNumberHexStr, 16);
                        String respStr = computeSha1Response(txtChlNumber, stoken);
                        params.put("response", respStr);
                        querySting = encodeParams(params);

                        //reuse the session cookie of the first step at second attempt
                        HttpCookie cookie2Use = StringUtils.getSessionCookie(conn);
                        if (cookie2Use != null) {
                            log.log("2-step response, reuse from 1-st step:" + cookie2Use);
                        }
                        //second request
                        conn = openConnection(baseSsoUrl, cookie2Use != null ? cookie2Use.getValue() : null);
                        respXml = postAndReadResponse(conn, querySting);
                        resultParameters = parseSsoXml(respXml);
                        //assume indicates invalid responds
                        if (resultParameters.getProperty("URL") == null) {
                            log.err("Auth Error! ST,Ch,Resp: " + (AlertController.isDebugEnabled() ? stoken.toString(16) : "***") + "," + txtChlNumberHexStr + "," + respXml);
                        }
                    }
                } else {
                    // Single-step needs one POST, since the challenge and response were already
                    // sent.
                    resultParameters = parseSsoXml(respXml);
                    //assume indicates invalid responds
                    if (resultParameters.getProperty("URL") == null) {
                        log.err("Auth Error! ST,Ch,Resp: " + (AlertController.isDebugEnabled() ? stoken.toString(16) : "***") + "," + params.get("challenge") + "," + respXml);
                    }
                }
            } else {
                resultParameters = new Properties();
                resultParameters.setProperty("ERROR", conn.getResponseMessage() + " " + conn.getResponseCode());
            }
        } catch (SAXParseException ex) {
            resultParameters = new Properties();
            resultParameters.put("ERROR", "invalid SSO response: " + ex.getMessage());
            log.err(buildResultLogPrefix(enableSessionToken, querySting));
            log.err("SSO response:" + BaseUtils.toStringSafe(respXml), ex);
        } catch (Exception e) {
            log.err(buildResultLogPrefix(enableSessionToken, querySting));
            log.err("getSsoResult error: " + e, e);
            resultParameters = new Properties();
            resultParameters.put("ERROR", e.toString());
        }

        if (resultParameters.containsKey("ERROR")) {
            log.err(buildResultLogPrefix(enableSessionToken, querySting));
            log.err("URL connection Error: " + resultParameters.getProperty("ERROR"));
        }
        // Also runs for error results, where extendResultUrl finds no URL and does nothing.
        extendResultUrl(resultParameters, params, ssoType, ssoRequest);
        return resultParameters;
    }

    public static String buildResultLogPrefix(
            boolean enableSessionToken,
            String querySting) {
        // The query is logged in full only when debug is on; otherwise it is masked.
        return String.format("SSO Params%s: ", enableSessionToken ? "(SingleStepAuth)" : "") + (AlertController.isDebugEnabled() ? querySting : BaseUIUtil.maskSensitiveData(querySting));
    }

    /**
     * All four must hold: coverage, logged in, a base SSO account and SSO support in the client.
     */
    public static boolean isSsoAvailable() {
        Control controlService = Control.getInstance();
        boolean haveCoverage = AppConfig.getInstance().hasCoverage();
        boolean isLoggedIn = controlService.isLoggedIn();
        AllocationAccount baseSsoAccount = controlService.getBaseSsoAccount();
        return haveCoverage && isLoggedIn && baseSsoAccount != null && BaseClient.getInstance().isSsoSupported();
    }

    /**
     * Session-check shortcut. It applies only to non-external browsers when GuardedWebView is
     * usable, the SSO base URL and the request's user id (the auth_redirect URL) are set, and the
     * action's service is an AM login service. The WebView cookies for the SSO base URL supply the
     * JSON body. Only a 302 with a non-empty Location yields a URL; every other outcome returns
     * null, so requestSsoResult continues normally.
     */
    public static String fetchAmSsoRedirect(SsoRequest request, SsoAction ssoAction, String accountId) {
        if ((request.getBrowserType() != SsoActionBrowserType.EXTERNAL && GuardedWebView.isAvailableOrOld())) {
            final String ssoBaseUrl = BaseClient.getInstance().getSsoBaseUrl();
            final String serviceUrl = request.getUserId();
            if (BaseUtils.isNotEmpty(ssoBaseUrl) && BaseUtils.isNotEmpty(serviceUrl) && SsoAction.isAmLoginService(ssoAction.getService())) {
                //on this step we need only jSessionId
                final String authCookie = CookieManager.getInstance().getCookie(ssoBaseUrl);
                Map<String, String> cookiesMap = parseCookies(authCookie);
                final String querySting = prepareAmSsoCheckRequest(cookiesMap, ssoAction, accountId);
                try {
                    HttpURLConnection connection = openAmSsoConnection(new URL(serviceUrl), null);
                    String json = postAndReadResponse(connection, querySting);
                    int respCode = connection.getResponseCode();

                    if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                        final List<String> locations = connection.getHeaderFields().get("Location");

                        if (CommonUtils2.isNotEmptyCollection(locations)) {
                            final String redirectUrl = locations.get(0);
                            if (BaseUtils.isNotEmpty(redirectUrl)) {
                                return redirectUrl;
                            }
                            CommonUtils2.logErrorMessage("AssoAuthenticator.isAMSSODataValid redirect URL missed or empty");
                        } else {
                            CommonUtils2.logErrorMessage("AssoAuthenticator.isAMSSODataValid Location header was not found or empty");
                        }
                    } else {
                        CommonUtils2.logErrorMessage("AssoAuthenticator.isAMSSODataValid unexpected service response. HTTP code: " + respCode + " response: " + json);
                    }
                } catch (Exception e) {
                    CommonUtils2.logErrorMessage("AssoAuthenticator.isAMSSODataValid exception occured: " + e.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * Builds "k=v&k2=v2" with UTF-8 URL encoding in the map's iteration order; {a:"x y"} gives
     * "a=x+y".
     */
    public static String encodeParams(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        boolean skipDelim = true;
        for (final String key : params.keySet()) {
            if (skipDelim) {
                skipDelim = false;
            } else {
                builder.append("&");
            }

            builder.append(URLEncoder.encode(key, "UTF-8"));
            builder.append("=");
            builder.append(URLEncoder.encode(params.get(key), "UTF-8"));
        }

        return builder.toString();
    }

    /**
     * Returns cached Properties only for web-app actions with a session and a cache entry under
     * cacheKey that is not expired and holds a token value and a response. The cached token type
     * must equal the current one, and the decrypted token must equal the current token number.
     * Every other case returns null. With forceLogin the entry is dropped first.
     */
    public static Properties findCachedSsoParameters(SsoRequest ssoRequest, XYZSessionToken session) {
        Properties resultProperties = null;
        if (SsoAction.isWebAppAction(ssoRequest.getContext())) {
            //only web-app uses cache for now
            if (session == null) {
                return resultProperties;
            }

            if (ssoRequest.isForceLogin()) {
                log.log(".findCashedSsoParameters: requested to renew SSO parameters:" + ssoRequest.getContext().getAction(), true);
                removeCachedSso(ssoRequest);
                return resultProperties;
            }

            String cached = TwsPersistentSettings.instance.getCachedSsoParams();
            // If parsing fails, savingTime stays 0, so the age is huge and the entry counts as
            // expired, which skips the incomplete-data log.
            int tokenType = -1;
            long flags = 0;
            long savingTime = 0;
            String tokenValue = null;
            JSONObject mappings = null;
            JSONObject ssoResp = null;
            String cacheKey = null;
            if (AlertController.isDebugEnabled()) {
                log.log(".findCashedSsoParameters:" + cached);
            }
            if (BaseUtils.isEmpty(cached)) {
                return resultProperties;
            }

            try {
                cacheKey = cacheKey(ssoRequest);

                JSONObject cache = new JSONObject(cached);
                mappings = cache.optJSONObject(cacheKey);
                if (mappings == null) {
                    return resultProperties;
                }
                // opt getters give defaults for missing fields: 0 for the numbers, "" for the
                // string, null for the object.
                tokenType = mappings.optInt("token_type");
                tokenValue = mappings.optString("token_value");
                flags = mappings.optLong("token_flags");
                savingTime = mappings.optLong("token_saving_tme");
                ssoResp = mappings.optJSONObject("sso_response");
            } catch (Exception ex) {
                log.log(".findCashedSsoParameters No valid cached SSO data found", true);
            }

            if (AlertController.isDebugEnabled()) {
                log.log(".findCashedSsoParameters findCashedSsoParameters:" + tokenType + "/" + tokenValue + "/" + ssoResp);
            }

            // With the 170-minute timeout, an entry saved 100 minutes ago is used and one saved
            // 180 minutes ago is not.
            final boolean tooOld = isCacheExpired(savingTime, "AssoAuthenticator.findCashedSsoParameters");
            if (!tooOld && BaseUtils.isNotEmpty(tokenValue) && ssoResp != null) {
                final XYZSessionTokenType cachedType = XYZSessionTokenType.byId(tokenType);

                final XYZSessionTokenType currentTokenType = session.getType();
                if (cachedType == currentTokenType) {
                    BigInteger hexParser = null;
                    try {
                        //parse tokens
                        byte[] encrypted = Base64.decode(tokenValue, Base64.DEFAULT);
                        EncryptedPayload payload = XYZSessionToken.hasFallbackFlag(flags) ? EncryptedPayload.createFallback(encrypted) : EncryptedPayload.createDefault(encrypted);
                        EncryptedPayload ep = BaseClient.getInstance().getKeyStoreAccessor().refreshToken(payload, XYZSessionTokenType.NONE);
                        // The sign flag 1 makes the bytes an unsigned number, so a stored {0x00,
                        // 0x80} reads back as 128 and matches getTokenNumber.
                        hexParser = new BigInteger(1, ep.getBytes());
                    } catch (Throwable e) {
                        //error cached token
                        log.err(".findCashedSsoParameters", e);
                    }

                    // If decryption failed, hexParser is null and the entry does not match.
                    if (BaseUtils.equalObjects(hexParser, session.getTokenNumber())) {
                        //valid
                        resultProperties = new Properties();
                        final JSONArray names = ssoResp.names();
                        int index = 0;
                        // Every cached response key is copied back as a string.
                        while (index < names.length()) {
                            try {
                                final String key = names.getString(index);
                                resultProperties.put(key, ssoResp.optString(key));
                            } catch (Exception ex) {
                                log.err(ex);
                            }
                            index++;
                        }
                    } else {
                        //old token or error on decrypt
                        final boolean debug = AlertController.isDebugEnabled();
                        log.log(String.format("findCashedSsoParameters: current token=\"%s\" doesn't match with cached with cached=\"%s\"", debug ? session.getTokenNumber() : "***", debug ? hexParser : "***"));
                    }
                } else {
                    //current TokenType doesn't match with cached
                    log.log(String.format("findCashedSsoParameters: current token TYPE %s doesn't match with cached %s", session.getType(), cachedType));
                }
            } else if (!tooOld) {
                log.err("AssoAuthenticator.findCashedSsoParameters: data isn't complete:" + cached);
            }
        }
        return resultProperties;
    }

    public static boolean isCacheExpired(long savingTime, String callerMethod) {
        //still valid
        if (System.currentTimeMillis() - savingTime < cacheTimeoutMillis) {
            return false;
        }

        //not valid
        final TimeUnit unit;
        unit = TimeUnit.MILLISECONDS;
        String timeStr;
        // toHours truncates: 170 minutes prints "2 hours", and 45 minutes prints "45 minutes".
        final long hours = unit.toHours(cacheTimeoutMillis);
        if (hours == 0) {
            timeStr = unit.toMinutes(cacheTimeoutMillis) + " minutes";
        } else {
            timeStr = hours + " hours";
        }
        log.log(String.format("%s:timestamp is older that %s, re-request", callerMethod, timeStr));
        return true;
    }

    /**
     * Builds the form fields. prod_user is added only when it differs from the user name,
     * hardware_info and service only when non-empty. The action's own params go in last and
     * replace same-named fields; for example, an action param IB_LANG overrides the language.
     */
    public static Map<String, String> buildSsoParams(String userName, String accountId, SsoAction ssoAction, String hardwareInfo, String accessType) {
        final Map<String, String> params = new HashMap<>();
        params.put("user_name", userName);

        if (BaseUtils.isNotEmpty(hardwareInfo)) {
            params.put("hardware_info", hardwareInfo);
        }

        final BaseClient bc = BaseClient.getInstance();
        // don't add prod_user if it's same that user name
        String prodUser = bc.getProdUser();
        if (BaseUtils.isNotEmpty(prodUser) && !CommonUtils2.equalStrings(userName, prodUser)) {
            params.put("prod_user", BaseClient.getInstance().getProdUser());
        }

        // accessType is the request's transport mode, "WEB" or "SOCKET".
        params.put("ACCESS_TYPE", accessType);
        params.put("acct_id", accountId);
        if (BaseUtils.isNotEmpty(ssoAction.getService())) {
            params.put("service", ssoAction.getService());
        }
        params.put("action", ssoAction.getAction());
        params.put("client_app", buildClientApp());
        params.put("IB_LANG", LoginState.getLanguage().toString());

        final Map<String, String> additionalParams = ssoAction.getParams();
        for (String key : additionalParams.keySet()) {
            params.put(key, additionalParams.get(key));
        }
        return params;
    }

    /**
     * Also sent as client_app in the session-check JSON.
     */
    public static String buildClientApp() {
        return "EXAMPLEMOBILE_" + AppConfig.getInstance().getClientVersion();
    }

    public static AppDialog createSsoDialog(Activity activity) {
        return createSsoDialogWithDismiss(activity, null);
    }

    /**
     * Dialog 48, showing errorMessage as set by the last handleSsoResult failure; doOnDismiss is
     * optional.
     */
    public static AppDialog createSsoDialogWithDismiss(Activity activity, ResultCallback<DialogInterface> doOnDismiss) {
        final AppDialog dialog = new AppDialog(activity, 48, errorMessage);
        if (doOnDismiss != null) {
            dialog.setOnDismissListener(dialogInterface -> doOnDismiss.deliver(dialogInterface));
        }
        return dialog;
    }

    /**
     * Dialog 206, shown by isEventTradeBlocked, uses the same shared errorMessage.
     */
    public static AppDialog createErrorDialog(Activity activity) {
        return new AppDialog(activity, 206, errorMessage);
    }

    /**
     * Opens the SSO url of a feature; without one (features not loaded) the feature is shown as
     * unavailable.
     */
    public static void openFeatureUrl(Activity activity, String url) {
        if (BaseUtils.isNotEmpty(url)) {
            openSsoLink(activity, url);
        } else {
            createFeatureUnavailableDialog(activity).show();
        }
    }

    /**
     * Also id 48, but with a message built from the product title instead of errorMessage.
     */
    public static AppDialog createFeatureUnavailableDialog(Activity activity) {
        return new AppDialog(activity, 48, new FlaggedValue(AndroidResources.getFormattedString(StringIds.feature_unavailable, FeaturesHelper.Product.title())));
    }

    /**
     * Entry point of the progress dialog's worker thread.
     */
    public static void requestSso(SsoRequest ssoRequest) {
        performSsoRequest(ssoRequest);
    }

    /**
     * Passes through to dispatchResult.
     */
    public static void dispatchSsoResult(
            final SsoRequest ssoRequest,
            final Properties params,
            final UrlListener onUrl,
            final ErrorListener onError) {
        dispatchResult(ssoRequest, params, onUrl, onError);
    }

    /**
     * Uses the first link under linkKey, with its resolved URL and its display name as the id key.
     * It is posted to the activity's UI thread, and processSsoLinkClick then chooses between SSO
     * and a plain link. Empty or failed results are only logged.
     */
    public static void requestUrlViaLinksAndProcess(final Activity activity, final String linkKey) {
        LinksManager.instance().requestLinks(linkKey, new LinksListener() {
            @Override
            public void onLinks(Map<String, List<Link>> links) {
                if (links != null) {
                    final List<Link> list = links.get(linkKey);
                    if (list != null && list.size() > 0) {
                        final Link link = list.get(0);
                        final String url = link.getResolvedUrl();
                        final String idKey = link.getDisplayName();
                        activity.runOnUiThread(() -> openSsoLinkWithAction(activity, url, idKey));
                    } else {
                        CommonUtils2.logErrorMessage("AssoAuthenticator.requestUrlViaLinksAndProcess failed. No link received");
                    }
                } else {
                    CommonUtils2.logErrorMessage("AssoAuthenticator.requestUrlViaLinksAndProcess cache request failed. links = null");
                }
            }

            @Override
            public void report(String error) {
                CommonUtils2.logErrorMessage("AssoAuthenticator.requestUrlViaLinksAndProcess cache request failed. reason = " + error);
            }
        });
    }

    /**
     * Every return path ends in one callback: onResponse for the early errors (unavailable, no
     * base URL, missing credentials or token), onResponseDetailed for cached or fresh results.
     */
    public static void performSsoRequest(SsoRequest ssoRequest) {
        final AuthCallback delegate = ssoRequest.getCallback();
        final Control controlService = Control.getInstance();
        // Read before the check; isSsoAvailable ensures it is non-null before use.
        final AllocationAccount baseSsoAccount = controlService.getBaseSsoAccount();

        if (isSsoAvailable()) {
            final String ssoBaseUrl = ssoRequest.getRedirectUrl();

            final boolean isBaseSsoUrlValid = BaseUtils.isNotEmpty(ssoBaseUrl);
            if (isBaseSsoUrlValid) {
                final SsoAction ssoAction = ssoRequest.getContext();

                // Posted only for requests with a UI whose action shows a progress toast;
                // handleSsoResult cancels it.
                if (ssoRequest.isEnabled() && SsoAction.showsProgressToast(ssoAction)) {
                    BaseTwsPlatform.post(SsoAuthenticator::showErrorToast);
                }

                final String hardwareInfo = AppConfig.getInstance().getHardwareInfo();
                final UserSession session = BaseClient.getInstance().getUserSession();
                final LoginCredentials credentials = session != null ? session.getLoginUser() : null;
                final XYZSessionToken sestion = AlertController.getCurrentToken();

                if (credentials == null || sestion == null) {
                    String errorReason = credentials == null ? "UserCredentials is undefined" : "Session-token is undefined";
                    log.log("error: " + errorReason, true);
                    Properties params = new Properties();
                    params.put("ERROR", errorReason);
                    delegate.onResponse(ssoRequest, params);
                    return;
                }

                // A cache hit skips the network and is not saved again.
                final Properties cachedSso = findCachedSsoParameters(ssoRequest, sestion);
                if (cachedSso != null && !cachedSso.isEmpty()) {
                    if (AlertController.isDebugEnabled()) {
                        log.log(String.format("findCashedSsoParameters: %s -> using cached SSO parameters: %s", ssoAction.getAction(), cachedSso));
                    } else {
                        log.log(String.format("findCashedSsoParameters: %s -> using cached SSO parameters", ssoAction.getAction()), true);
                    }
                    simulateInvalidation(ssoRequest, cachedSso);
                    delegate.onResponseDetailed(ssoRequest, cachedSso, sestion);
                    return;
                }

                final String userName = credentials.getUsername();
                final TifItem loginN = AppSession.getSecondaryAccount();
                final LoginTelemetryDataHolder telemetry = loginN.createTelemetryHolder();
                // The user name is lowercased, so "User1" is sent as "user1".
                Properties params = requestSsoResult(
                        ssoRequest,
                        BaseUtils.toStringSafe(userName).toLowerCase(),
                        sestion,
                        baseSsoAccount.getAccountNumber(),
                        ssoAction,
                        hardwareInfo,
                        ssoRequest.getTransportMode(),
                        ssoRequest.isKeepSession(),
                        ssoRequest.getSsoType());
                // Each attempt is reported as separate telemetry with its error and keep-session
                // mode.
                boolean sessionTmpSuccess = isSuccessful(params);
                if (!sessionTmpSuccess) {
                    telemetry.setError(params.getProperty("ERROR"));
                }

                telemetry.setKeepSession(ssoRequest.isKeepSession());
                loginN.reportAuthResult(telemetry, sessionTmpSuccess, ssoBaseUrl);

                // A failed keep-session attempt (single-step) is retried once with the two-step
                // challenge; its result replaces params. The retry also repeats the session check.
                if (ssoRequest.isKeepSession() && !sessionTmpSuccess) {
                    final LoginTelemetryDataHolder permTelemetry = loginN.createTelemetryHolder();
                    params = requestSsoResult(
                            ssoRequest,
                            BaseUtils.toStringSafe(userName).toLowerCase(),
                            sestion,
                            baseSsoAccount.getAccountNumber(),
                            ssoAction,
                            hardwareInfo,
                            ssoRequest.getTransportMode(),
                            false,
                            ssoRequest.getSsoType());
                    boolean permSuccess = isSuccessful(params);
                    if (!permSuccess) {
                        permTelemetry.setError(params.getProperty("ERROR"));
                    }

                    permTelemetry.setKeepSession(false);
                    loginN.reportAuthResult(permTelemetry, permSuccess, ssoBaseUrl);
                }

                // saveSsoParameters runs after the callback, so it stores params including any
                // change made by simulateInvalidation.
                simulateInvalidation(ssoRequest, params);
                delegate.onResponseDetailed(ssoRequest, params, sestion);
                saveSsoParameters(ssoRequest, params, sestion);
            } else {
                log.log("error: ssoBaseUrl is null", true);
                Properties params = new Properties();
                params.put("ERROR", AndroidResources.getString(StringIds.sso_base_url_missing));
                delegate.onResponse(ssoRequest, params);
            }
        } else {
            // Logs which availability condition failed; the user sees only the generic unavailable
            // text.
            boolean haveCoverage = AppConfig.getInstance().hasCoverage();
            boolean isLoggedIn = controlService.isLoggedIn();

            log.log("error: haveCoverage=" + haveCoverage + ", isLoggedIn=" + isLoggedIn + ", baseSsoAccount=" + baseSsoAccount, true);
            Properties params = new Properties();
            params.put("ERROR", AndroidResources.getString(StringIds.sso_unavailable));
            delegate.onResponse(ssoRequest, params);
        }
    }

    /**
     * Wraps runSso so the request runs on whatever thread executes the Runnable.
     */
    public static Runnable createSsoRunnable(SsoRequest request) {
        return () -> runSso(request);
    }

    /**
     * Active only when simulation is enabled. With an SSO type that asks for it,
     * XYZAB_WEB_APP_ACTION is reversed ("abc" becomes "cba"). Without a type, the first
     * "&TOKEN=<alphanumerics>" in URL becomes "&TOKEN=FAKE" once per set of
     * simulateInvalidateOnce.
     */
    public static void simulateInvalidation(SsoRequest ssoRequest, Properties params) {
        RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType = ssoRequest.getSsoType();
        final AppConfig config = AppConfig.getInstance();
        //Modify previous SSO if 'invalidate' flag is set
        if (config.isSimulationEnabled()) {
            if (ssoType != null) {
                if (params.containsKey("XYZAB_WEB_APP_ACTION") && ssoType.simulateInvalidate()) {
                    params.put("XYZAB_WEB_APP_ACTION", new StringBuffer(params.getProperty("XYZAB_WEB_APP_ACTION")).reverse().toString());
                    getLog().warning("simulated to invalidateXYZAB");
                }
            } else if (params.containsKey("URL") && simulateInvalidateOnce.getAndSet(false)) {
                final String old = params.getProperty("URL");
                if (BaseUtils.isNotEmpty(old)) {
                    params.put("URL", old.replaceFirst("&TOKEN=[A-Za-z0-9]+", "&TOKEN=FAKE"));
                }
            }
        }
    }

    public static void addHostedWebappParam(Map<String, String> params, SsoAction ssoAction) {
        if (BaseUtils.equalObjects(ssoAction, SsoAction.hostedWebApp)) {
            params.put("hostedWebapp", "true");
        }
    }

    /**
     * Each call creates a fresh challenge from a timestamp and nonce and adds it with the hex
     * response and the token name as stoken_type. If building the response fails, none of these
     * fields is added.
     */
    public static void addSingleStepParams(Map<String, String> params, XYZSessionToken session) {
        final SingleStepStChallenge challenge = SingleStepStChallenge.create();
        final String challengeStr = challenge.toJson();
        BigInteger response;
        try {
            response = SingleStepResponseBuilder.build(session.getTokenNumber(), challenge.getTimestamp(), challenge.getNonce());
        } catch (Exception e) {
            log.err(e);
            response = null;
        }
        if (response != null) {
            if (simulateSingleStepFail.get()) {
                log.warning(".addSingleStepParams: Simulate Single Step SSO authentication FAIL is ON(MOBILEPLAT-6714)");
                params.put("Challenge", challengeStr);
            } else {
                params.put("challenge", challengeStr);
            }
            params.put("response", response.toString(16));
            params.put("stoken_type", String.valueOf(session.getType().tokenName()));
        }
    }

    /**
     * Example: action "x" with code name "y" gives "x_y".
     */
    public static String cacheKey(SsoRequest request) {
        return request.getContext().getAction() + "_" + request.getSsoType().codeName();
    }

    /**
     * Removes only this request's key and keeps the rest. Unparseable cache JSON is logged and
     * left unchanged.
     */
    public static void removeCachedSso(SsoRequest request) {
        final String cached = TwsPersistentSettings.instance.getCachedSsoParams();
        if (BaseUtils.isEmpty(cached)) {
            //no need to remove anything
            return;
        }

        try {
            JSONObject cache = new JSONObject(cached);
            cache.remove(cacheKey(request));
            TwsPersistentSettings.instance.setCachedSsoParams(cache.toString());
        } catch (Exception ex) {
            log.err(ex);
        }
    }

    /**
     * Used by dispatchResult: true only if an unfinished progress dialog for this action was open
     * and is now closed.
     */
    public static boolean closeProgressDialog(SsoAction action) {
        return cancelMatchingDialog(action);
    }
}
