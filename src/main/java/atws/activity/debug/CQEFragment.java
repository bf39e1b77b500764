/*
 * Debug screen that drives the CQE service managers by hand and prints everything they report into
 * a scrolling text log. Each button calls one CqeManager or CqeCacheManager operation. Results
 * reach the log either through a Callback or through the Logger methods, which this fragment
 * implements and registers with both managers while it is resumed. Every log path ends in
 * appendToLog, which posts the append to the UI thread, so callbacks from any thread can write.
 * The log text is saved into the instance-state bundle and restored when the view is created
 * again.
 */
package atws.activity.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

import control.Control;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.remote.CqeCacheManager;
import app.remote.CqeManager;
import app.remote.CqeServiceResponse;
import app.remote.ServiceInfo;

import ssoserver.RestWebAppSsoParamsMgr;

import app.text.Logger;

import utils.Callback;
import utils.CommonUtils2;
import utils.LogDispatcher;

public class CQEFragment extends BaseFragment implements Logger {

    /**
     * Logs each field of a successful service response as its own timestamped line, with a blank
     * line before the header; an error only logs the message.
     */
    public class ServiceRequestCallback implements Callback<CqeServiceResponse> {

        @Override
        public void onSuccess(CqeServiceResponse resp) {
            appendToLogWithLineSeparator("Service request success:");
            appendToLog("Link: " + resp.getLink());
            appendToLog("Link caption: " + resp.getLinkCaption());
            appendToLog("Message: " + resp.getText());
            appendToLog("No resolution: " + resp.getNoResolution());
            appendToLog("No explanation: " + resp.getNoExplanation());
            appendToLog("Don't retry: " + resp.getDoNotRetry());
        }

        @Override
        public void onError(String errorMsg) {
            appendToLog(errorMsg);
        }
    }

    /**
     * Bundle key under which onSaveInstanceGuarded stores the whole log text and init reads it
     * back.
     */
    private static final String LOG_STORE_KEY = "cqe_log_key";

    /**
     * Shared by every log line; it is only used inside the runnable posted by appendToLog, so
     * formatting happens on the UI thread.
     */
    private static final SimpleDateFormat m_TimeFormatter = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);

    private void appendToLog(final String msg) {
        appendToLog(msg, false);
    }

    /**
     * Prints one service descriptor as tab-indented lines, starting after a blank line; required
     * params are listed one per line, or a single line says there are none.
     */
    private void outToLog(ServiceInfo serviceInfo) {
        appendToLogWithLineSeparator("\tService id: " + serviceInfo.getName());
        appendToLog("\tFriendly name: " + serviceInfo.getFriendlyName());
        appendToLog("\tDescription: " + serviceInfo.getDescription());
        appendToLog("\tEnd point: " + serviceInfo.getEndpoint());

        Set<String> params = serviceInfo.getRequiredParams();
        if (!CommonUtils2.isEmptyCollection(params)) {
            appendToLog("\tRequired params");
            for (final String param : params) {
                appendToLog("\t\t" + param);
            }
        } else {
            appendToLog("\tNo required params");
        }
    }

    public void appendToLogWithLineSeparator(final String msg) {
        appendToLog(msg, true);
    }

    /**
     * Resets the manager singleton and clears the cache singleton, then logs the same line
     * whatever state they were in.
     */
    public void clearServicesCache() {
        CqeManager.getInstance().reset();
        CqeCacheManager.getInstance().clear();

        appendToLog("Services list cleared");
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... objects) {
        //don't need feed
        return BaseSubscription.NULL_SUBSCRIPTION;
    }

    /**
     * All Logger entry points, including debug, warning and every err variant, end up in log and
     * so in the same log view, with no level prefix.
     */
    @Override
    public void debug(String msg) {
        log(msg);
    }

    @Override
    public void err(String msg, Throwable t) {
        err(msg);
    }

    @Override
    public String getErrorDetails(Throwable throwable) {
        return LogDispatcher.describeThrowable(throwable);
    }

    /**
     * Wires every button on the inflated layout and restores saved log text; m_logTextView must
     * already be set, because the restore and the clear handler write to it.
     */
    public void init(View parent, Bundle savedInstanceState) {
        final Button btnClearServicesCache = parent.findViewById(R.id.clearCache);
        btnClearServicesCache.setOnClickListener(v -> clearServicesCache());

        final Button resolveServiceDescriptorById = parent.findViewById(R.id.resolveServiceDescriptorById);
        resolveServiceDescriptorById.setOnClickListener(v -> resolveServiceDescriptorById("deposit_holds"));

        final Button btnRequestServicesList = parent.findViewById(R.id.requestServicesList);
        btnRequestServicesList.setOnClickListener(v -> requestServiceList());

        // Each request button first logs the current SSO listener count, then the service id, then
        // sends the request; this one and the order-issue button put the current account number
        // under account_id.
        final Button sousReqBtn = parent.findViewById(R.id.requestServiceDepositHolds);
        sousReqBtn.setOnClickListener(v -> {
            appendToLogWithLineSeparator("SSO Listeners count = " + RestWebAppSsoParamsMgr.getListenersCount(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2));
            appendToLogWithLineSeparator("deposit_holds" + " service requesting...");
            final Map<String, String> params = new HashMap<>();
            params.put("account_id", Control.getInstance().getAccount().getAccountNumber());
            requestService("deposit_holds", params);
        });

        final Button orderIssues = parent.findViewById(R.id.requestServiceOrderIssues);
        orderIssues.setOnClickListener(v -> {
            appendToLogWithLineSeparator("SSO Listeners count = " + RestWebAppSsoParamsMgr.getListenersCount(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2));
            appendToLogWithLineSeparator("order_submit_issue" + " service requesting...");
            final Map<String, String> params = new HashMap<>();
            params.put("account_id", Control.getInstance().getAccount().getAccountNumber());
            requestService("order_submit_issue", params);
        });

        // Sends the same service id as the button above but with an empty parameter map, so no
        // account_id is included.
        final Button imperfectOrderIssueRequest = parent.findViewById(R.id.imperfect_order_issue_request);
        imperfectOrderIssueRequest.setOnClickListener(v -> {
            appendToLogWithLineSeparator("SSO Listeners count = " + RestWebAppSsoParamsMgr.getListenersCount(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2));
            appendToLogWithLineSeparator("order_submit_issue" + " service requesting...");
            final Map<String, String> params = new HashMap<>();
            requestService("order_submit_issue", params);
        });

        final Button pendingPortalTasksRequest = parent.findViewById(R.id.pending_portal_tasks);
        pendingPortalTasksRequest.setOnClickListener(v -> {
            appendToLogWithLineSeparator("SSO Listeners count = " + RestWebAppSsoParamsMgr.getListenersCount(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2));
            appendToLogWithLineSeparator("pending_portal_tasks" + " service requesting...");
            final Map<String, String> params = new HashMap<>();
            requestService("pending_portal_tasks", params);
        });

        final Button btnClearLog = parent.findViewById(R.id.clearLog);

        btnClearLog.setOnClickListener(v -> m_logTextView.setText(""));

        final Button btnOpenCQE = parent.findViewById(R.id.openCQELink);
        // Logs the listener count for the CQE SSO type before asking the manager to open a fixed
        // link.
        btnOpenCQE.setOnClickListener(v -> {
            appendToLogWithLineSeparator("SSO Listeners count = " + RestWebAppSsoParamsMgr.getListenersCount(RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE));
            CqeManager.getInstance().openLink("https://www.habr.com/");
        });

        // Only set when the fragment is recreated; on a first start the log stays as inflated.
        if (savedInstanceState != null) {
            final String logContext = savedInstanceState.getString(LOG_STORE_KEY);
            m_logTextView.setText(logContext);
        }
    }

    @Override
    public void log(String msg) {
        appendToLog(msg);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view comes from layout(), so a subclass overriding layout() must keep every id this
        // fragment looks up.
        final View parent = inflater.inflate(layout(), container, false);
        // Assigned before init runs, since init restores the saved log into this view.
        m_logTextView = parent.findViewById(R.id.log);

        final Button btnClearLog = parent.findViewById(R.id.clearLog);
        btnClearLog.setOnClickListener(v -> m_logTextView.setText(""));

        init(parent, savedInstanceState);

        return parent;
    }

    @Override
    public void onPauseGuarded() {
        // With the logger detached on pause, manager messages produced while the screen is not
        // resumed never reach this log.
        CqeManager.getInstance().setLogger(null);
        CqeCacheManager.getInstance().setLogger(null);

        super.onPauseGuarded();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();

        // Registered after the super call and undone in onPauseGuarded, so the managers hold this
        // fragment as logger only between resume and pause.
        CqeManager.getInstance().setLogger(this);
        CqeCacheManager.getInstance().setLogger(this);
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);

        // The whole log is stored as one string, so its size in the bundle grows with every line
        // appended.
        outState.putString(LOG_STORE_KEY, m_logTextView.getText().toString());
    }

    /**
     * Requests a service by id with the given params; the outcome is logged by a new
     * ServiceRequestCallback.
     */
    public void requestService(String id, Map<String, String> params) {
        CqeManager.getInstance().request(
            getContext(),
            id,
            params,
            null,
            null,
            new ServiceRequestCallback());
    }

    @Override
    public void warning(String s) {
        log(s);
    }

    public TextView m_logTextView;

    /**
     * Rebuilds the text as old text, a newline, an extra newline when addLineBreak is true, then
     * time and message; for example old text "A" and message "B" with a separator at 12:00:00.000
     * gives "A\n\n12:00:00.000 B". Read and write both run inside the posted runnable, so appends
     * from different threads are applied one at a time on the UI thread.
     */
    private void appendToLog(final String msg, final boolean addLineBreak) {
        runOnUiThread(
            () -> m_logTextView.setText(
                m_logTextView.getText() + "\n" +
                    ((addLineBreak) ? "\n" : "") +
                    m_TimeFormatter.format(System.currentTimeMillis()) + " " +
                    msg));
    }

    /**
     * Logs a header, then asks the manager for all services; on success each ServiceInfo is
     * printed by outToLog in the set's iteration order.
     */
    private void requestServiceList() {
        appendToLogWithLineSeparator("Requesting for service list...");

        CqeManager.getInstance().loadServices(new Callback<Set<ServiceInfo>>() {
            @Override
            public void onError(String errorMsg) {
                appendToLog(errorMsg);
            }

            @Override
            public void onSuccess(final Set<ServiceInfo> services) {
                appendToLogWithLineSeparator("List of received services");
                for (final ServiceInfo s : services) {
                    outToLog(s);
                }
            }
        });
    }

    /**
     * Looks up one descriptor by id and prints it with outToLog; unlike the other requests its
     * start line is logged without a blank line before it.
     */
    private void resolveServiceDescriptorById(final String serviceId) {
        appendToLog("Resolving for descriptor by id: " + serviceId + " starting...");

        CqeManager.getInstance().getServiceAsync(serviceId, new Callback<ServiceInfo>() {
            @Override
            public void onError(String errorMsg) {
                appendToLog(errorMsg);
            }

            @Override
            public void onSuccess(ServiceInfo serviceInfo) {
                appendToLogWithLineSeparator("Descriptor for id: " + serviceId + " found");

                outToLog(serviceInfo);
            }
        }, true);
    }

    @Override
    public void err(String msg) {
        log(msg);
    }

    @Override
    public void log(final String msg, boolean important) {
        log(msg);
    }

    @Override
    public void err(Exception e) {
        // If the exception has no message, string concatenation in appendToLog writes the word
        // null.
        err(e.getMessage());
    }

    @Override
    public boolean extLogEnabled() {
        return true;
    }

    /**
     * Layout inflated by onCreateViewGuarded; it must contain the log view and every button id
     * init looks up.
     */
    public int layout() {
        return R.layout.cqe_test;
    }

    @Override
    public boolean logAll() {
        return true;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public String toString() {
        return "CQE";
    }
}
