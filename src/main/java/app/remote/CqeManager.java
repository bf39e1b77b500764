package app.remote;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import app.links.Link;
import app.links.LinksListener;
import app.message.FixFieldMap;
import app.text.tags.FixTags;

import atws.shared.persistent.AppSettings;
import atws.shared.persistent.UserPersistentStorage;

import control.LinksManager;

import links.LinkType;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.AppConfig;
import utils.Callback;
import utils.CommonUtils2;
import utils.ErrorReporter;

/**
 * Client of the CQE service: loads the list of services the server offers, requests a service by
 * its id and keeps the state of the user's pending portal tasks.
 */
public class CqeManager {

    public static final ErrorReporter useMocksFlag = new ErrorReporter("Use CQE mocks");

    public static final String PENDING_PORTAL_TASKS = "pending_portal_tasks";

    private static final CqeManager s_instance = new CqeManager();

    /**
     * Notified when the pending tasks status changes.
     */
    public interface Listener {
        void onPendingTasksChanged();
    }

    private final app.text.Logger m_defaultLogger = new utils.Logger("CqeManager");
    private app.text.Logger m_logger;
    private final ExecutorService m_executor = Executors.newSingleThreadExecutor();
    private final List<Listener> m_listeners = new CopyOnWriteArrayList<>();
    private final Map<String, ServiceInfo> m_services = new ConcurrentHashMap<>();
    private final Map<String, CqeServiceResponse> m_responses = new ConcurrentHashMap<>();
    private final List<Callback<Set<ServiceInfo>>> m_servicesCallbacks = new ArrayList<>();
    private boolean m_servicesLoading;
    private String m_baseUrl;
    private volatile SimpleResult m_status = SimpleResult.NONE;
    private volatile CqeMessage m_pendingMessage;

    public static CqeManager getInstance() {
        return s_instance;
    }

    public static String getPlatformName() {
        return AppConfig.getInstance().getPlatform();
    }

    /**
     * The CQE JSON payloads of a message, one per warning.
     */
    public static List<String> getLinkKeys(FixFieldMap fixTags) {
        return fixTags.getList(FixTags.JsonPayload.getId());
    }

    /**
     * Asks the server for the user's pending portal tasks; the result updates the status and the
     * pending message, and the listeners are told.
     */
    public static void requestPendingTasks(Context context) {
        final CqeManager manager = getInstance();
        manager.request(context, PENDING_PORTAL_TASKS, new HashMap<>(), null, null, new Callback<CqeServiceResponse>() {
            @Override
            public void onSuccess(CqeServiceResponse response) {
                manager.onPendingTasks(response);
            }

            @Override
            public void onError(String errorMsg) {
                manager.getActiveLogger().err("CqeManager.requestPendingTasks failed: " + errorMsg);
            }
        });
    }

    public void setLogger(app.text.Logger logger) {
        m_logger = logger;
    }

    public app.text.Logger getActiveLogger() {
        app.text.Logger logger = m_logger;
        return logger != null ? logger : m_defaultLogger;
    }

    public void addListener(Listener listener) {
        if (!m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        m_listeners.remove(listener);
    }

    /**
     * The pending tasks status: the message is the tasks link, the code the count of tasks, the
     * title the text and the details the link caption; SimpleResult.NONE while there are none.
     */
    public SimpleResult getStatus() {
        return m_status;
    }

    public CqeMessage getPendingMessage() {
        return m_pendingMessage;
    }

    public void clearPendingMessage() {
        m_pendingMessage = null;
    }

    /**
     * The last response received for the service, or null.
     */
    public CqeServiceResponse getService(String serviceId) {
        return serviceId != null ? m_responses.get(serviceId) : null;
    }

    /**
     * True if the server offers the service, so a request for it can be made.
     */
    public boolean isServiceFetchable(String serviceId) {
        return serviceId != null && m_services.containsKey(serviceId);
    }

    /**
     * Forgets the services, the responses and the pending tasks status.
     */
    public void reset() {
        m_services.clear();
        m_responses.clear();
        m_status = SimpleResult.NONE;
        m_pendingMessage = null;
        getActiveLogger().log("CqeManager.reset services cleared");
    }

    /**
     * Opens the link in the internal browser, signed in through the CQE SSO.
     */
    public void openLink(String url) {
        if (CommonUtils2.isEmptyText(url)) {
            getActiveLogger().err("CqeManager.openLink empty link");
            return;
        }
        RestWebAppSsoParamsMgr.requestSsoParams(atws.app.TwsApp.getInstance(), RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE, new CqeSsoCallback(url));
    }

    public void loadServices() {
        loadServices(null);
    }

    /**
     * Loads the services: the cached list is used at once and the server's list replaces it.
     */
    public void loadServices(final Callback<Set<ServiceInfo>> callback) {
        Set<ServiceInfo> cached = CqeCacheManager.getInstance().getServices();
        if (cached != null && m_services.isEmpty()) {
            setServices(cached);
        }
        synchronized (m_servicesCallbacks) {
            if (callback != null) {
                m_servicesCallbacks.add(callback);
            }
            if (m_servicesLoading) {
                return;
            }
            m_servicesLoading = true;
        }
        withBaseUrl(new Callback<String>() {
            @Override
            public void onSuccess(String baseUrl) {
                HttpRequester.getInstance().execute("services", baseUrl + "services", null, null, new BaseListener() {
                    @Override
                    public void applySsoParameters(ResponseData response) {
                        try {
                            Set<ServiceInfo> services = ServiceInfo.fromJson(response.getResponseData());
                            setServices(services);
                            CqeCacheManager.getInstance().putServices(response.getResponseData());
                            onServicesLoaded(services, null);
                        } catch (JSONException e) {
                            report("Services can't be parsed: " + e.getMessage());
                        }
                    }

                    @Override
                    public void report(String error) {
                        onServicesLoaded(null, error);
                    }
                }, m_executor);
            }

            @Override
            public void onError(String errorMsg) {
                onServicesLoaded(null, errorMsg);
            }
        });
    }

    /**
     * Finds the descriptor of the service; the services are loaded first when they are not known
     * yet or reload is asked for.
     */
    public void getServiceAsync(final String serviceId, final Callback<ServiceInfo> callback, boolean reload) {
        ServiceInfo info = m_services.get(serviceId);
        if (info != null && !reload) {
            callback.onSuccess(info);
            return;
        }
        loadServices(new Callback<Set<ServiceInfo>>() {
            @Override
            public void onSuccess(Set<ServiceInfo> services) {
                ServiceInfo found = m_services.get(serviceId);
                if (found != null) {
                    callback.onSuccess(found);
                } else {
                    callback.onError("CQE service is not found: " + serviceId);
                }
            }

            @Override
            public void onError(String errorMsg) {
                callback.onError(errorMsg);
            }
        });
    }

    /**
     * Requests the service: the params and the payload are posted as JSON to the service's
     * endpoint, and the parsed response goes to the callback.
     */
    public void request(final Context context, final String serviceId, final Map<String, String> params,
            final Map<String, String> headers, final JSONObject payload, final Callback<CqeServiceResponse> callback) {
        getServiceAsync(serviceId, new Callback<ServiceInfo>() {
            @Override
            public void onSuccess(final ServiceInfo info) {
                final Map<String, String> values = params != null ? params : Collections.<String, String>emptyMap();
                Set<String> missing = new HashSet<>(info.getRequiredParams());
                missing.removeAll(values.keySet());
                if (!missing.isEmpty()) {
                    callback.onError("Required parameters are missing for " + serviceId + ": " + missing);
                    return;
                }
                final String body;
                try {
                    JSONObject json = new JSONObject();
                    for (Map.Entry<String, String> e : values.entrySet()) {
                        json.put(e.getKey(), e.getValue());
                    }
                    if (payload != null) {
                        json.put("payload", payload);
                    }
                    body = json.toString();
                } catch (JSONException e) {
                    callback.onError(e.getMessage());
                    return;
                }
                withBaseUrl(new Callback<String>() {
                    @Override
                    public void onSuccess(final String baseUrl) {
                        RestWebAppSsoParamsMgr.ensureAccessThenCallback(RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE, context,
                                ctx -> HttpRequester.getInstance().execute(serviceId, resolveUrl(baseUrl, info.getEndpoint()), headers, body, new BaseListener() {
                                    @Override
                                    public void applySsoParameters(ResponseData response) {
                                        try {
                                            CqeServiceResponse result = CqeServiceResponse.parse(response.getResponseData());
                                            // mocked answers are not kept as the service's last response
                                            if (!useMocksFlag.isEnabled()) {
                                                m_responses.put(serviceId, result);
                                            }
                                            callback.onSuccess(result);
                                        } catch (JSONException e) {
                                            report("Response of " + serviceId + " can't be parsed: " + e.getMessage());
                                        }
                                    }

                                    @Override
                                    public void report(String error) {
                                        getActiveLogger().err("CqeManager.request " + serviceId + " failed: " + error);
                                        callback.onError(error);
                                    }
                                }, m_executor));
                    }

                    @Override
                    public void onError(String errorMsg) {
                        callback.onError(errorMsg);
                    }
                });
            }

            @Override
            public void onError(String errorMsg) {
                callback.onError(errorMsg);
            }
        }, false);
    }

    void onPendingTasks(CqeServiceResponse response) {
        AppSettings settings = UserPersistentStorage.getInstance();
        if (settings != null) {
            settings.setLastSuccessCqePortalPendingTasks(System.currentTimeMillis());
        }
        if (CommonUtils2.isNotEmpty(response.getLink())) {
            // a notice with no count stands for one task
            int count = response.getJson().optInt("count", 1);
            m_status = new SimpleResult(response.getLink(), count, response.getText(), response.getLinkCaption());
            m_pendingMessage = new CqeMessage(PENDING_PORTAL_TASKS, response.getText(), response.getLink(), response.getLinkCaption());
        } else {
            m_status = SimpleResult.NONE;
            m_pendingMessage = null;
        }
        for (Listener listener : m_listeners) {
            listener.onPendingTasksChanged();
        }
    }

    private void setServices(Set<ServiceInfo> services) {
        m_services.clear();
        for (ServiceInfo s : services) {
            m_services.put(s.getName(), s);
        }
    }

    private void onServicesLoaded(Set<ServiceInfo> services, String error) {
        List<Callback<Set<ServiceInfo>>> callbacks;
        synchronized (m_servicesCallbacks) {
            m_servicesLoading = false;
            callbacks = new ArrayList<>(m_servicesCallbacks);
            m_servicesCallbacks.clear();
        }
        if (error != null) {
            getActiveLogger().err("CqeManager.loadServices failed: " + error);
        }
        for (Callback<Set<ServiceInfo>> c : callbacks) {
            if (error != null) {
                c.onError(error);
            } else {
                c.onSuccess(services);
            }
        }
    }

    /**
     * The base URL of the CQE service, from the links the server gives for the "cqe" type.
     */
    private void withBaseUrl(final Callback<String> callback) {
        String baseUrl = m_baseUrl;
        if (baseUrl != null) {
            callback.onSuccess(baseUrl);
            return;
        }
        LinksManager.getInstance().requestLinks(LinkType.CQE.linkType(), new LinksListener() {
            @Override
            public void onLinks(Map<String, List<Link>> map) {
                List<Link> links = map != null ? map.get(LinkType.CQE.linkType()) : null;
                String url = CommonUtils2.isNotEmptyCollection(links) ? links.get(0).getResolvedUrl() : null;
                if (CommonUtils2.isEmptyText(url)) {
                    callback.onError("No link for CQE service");
                    return;
                }
                m_baseUrl = url.endsWith("/") ? url : url + "/";
                callback.onSuccess(m_baseUrl);
            }

            @Override
            public void report(String error) {
                callback.onError(error);
            }
        });
    }

    private static String resolveUrl(String baseUrl, String endpoint) {
        if (endpoint.startsWith("http://") || endpoint.startsWith("https://")) {
            return endpoint;
        }
        return baseUrl + (endpoint.startsWith("/") ? endpoint.substring(1) : endpoint);
    }

    /**
     * A text response, sent with the session.
     */
    private abstract class BaseListener implements ResponseListener {
        @Override
        public boolean onAuthRequired(String url) {
            RestWebAppSsoParamsMgr.invalidateSsoParams(RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE);
            getActiveLogger().warning("CqeManager authentication required for " + url);
            return true;
        }

        @Override
        public boolean isBinaryResponse() {
            return false;
        }

        @Override
        public String readStream(java.io.InputStream in) {
            return null;
        }

        @Override
        public boolean isSsoRequired() {
            return true;
        }
    }
}
