/*
 * Obtains SSO parameters (user id and token) for each web app type and caches them with a
 * timestamp in a per-type AtomicReference. requestSsoParams waits for readiness and for read-write
 * access if needed, then handleParamsRequest registers the listener weakly. The cached state is
 * either served directly or moved from the EMPTY_PARAMS sentinel to RENEW_PARAMS, which puts an
 * SSO workflow on a single background thread. The AuthCallback posts the outcome to the platform
 * thread, where the reference is updated and every live listener is notified. Repeated forced
 * logins are spaced by a growing per-type backoff, which a successful response clears.
 */
package ssoserver;

import android.content.Context;

import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ResultCallback;

import com.connection.auth2.AlertController;
import com.connection.auth2.XYZSessionToken;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.threads.DumpableThread;

import common.BaseUtils;

import app.alerts.AuthCallback;
import app.alerts.SsoAuthenticator;
import app.alerts.SsoRequest;

import utils.AppConfig;
import utils.CommonUtils2;
import utils.Logger;
import utils.PairData;

import melneno.RestWebAppDescriptor;
import melneno.RestWebAppType;

/**
 * Manages SSO authentication parameters (USERID + XYZAB Token) for REST web apps
 *
 */
@SuppressWarnings({ "Singleton", "PMD.LooseCoupling" })
public class RestWebAppSsoParamsMgr {
    
    public static final app.text.Logger LOGGER = new Logger("RestWebAppSsoParamsMgr");

    // RENEW_PARAMS and EMPTY_PARAMS hold equal contents but are distinct objects compared with ==.
    // EMPTY means nothing is cached or pending, and RENEW means a request is in flight.
    public static final TimedSsoParams RENEW_PARAMS = new TimedSsoParams(SsoParams.EMPTY, Long.MIN_VALUE);

    public static final TimedSsoParams EMPTY_PARAMS = new TimedSsoParams(SsoParams.EMPTY, Long.MIN_VALUE);

    // Each forced renewal after the first adds this 10 s step to the backoff.
    public static final long RENEW_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(10);

    // Every map is filled for every enum value in the static block, so the require and get helpers
    // find an entry for any type.
    public static final Map<SSOTypeForWebApps, AtomicReference<TimedSsoParams>> paramsByType;
    
    public static final Map<SSOTypeForWebApps, List<WeakReference<ISsoParametersListener>>> listenersByType;
    
    public static final Map<SSOTypeForWebApps, SsoRequest> holdersByType;
    
    public static final Map<SSOTypeForWebApps, Long> backoffDelays;
    
    public static final Map<SSOTypeForWebApps, Long> lastRequestTimes;
    
    // Created lazily and recreated under the class lock in scheduleSsoRenew if it was shut down.
    public static ScheduledExecutorService renewExecutor;
    
    static {
        paramsByType = new ConcurrentHashMap<>();
        listenersByType = new ConcurrentHashMap<>();
        holdersByType = new ConcurrentHashMap<>();
        backoffDelays = new ConcurrentHashMap<>();
        lastRequestTimes = new ConcurrentHashMap<>();
        for (SSOTypeForWebApps type : SSOTypeForWebApps.values()) {
            listenersByType.put(type, new CopyOnWriteArrayList<>());
            paramsByType.put(type, new AtomicReference<>(EMPTY_PARAMS));
            backoffDelays.put(type, 0L);
            lastRequestTimes.put(type, 0L);
        }
    }

    // Private helpers



    public static List<WeakReference<ISsoParametersListener>> getListenerRefs(SSOTypeForWebApps type) {
        List<WeakReference<ISsoParametersListener>> refs = listenersByType.get(type);
        if (refs != null) {
            return refs;
        }
        // This is reached only if the map lost the entry that the static block created.
        throw new IllegalStateException("SSO listeners was not found for webapp type: " + type);
    }

    // Drops references whose listener has been garbage collected; removeListener calls it after
    // each explicit removal.
    public static void removeClearedListeners(List<WeakReference<ISsoParametersListener>> refs) {
        List<WeakReference<ISsoParametersListener>> cleared =
                BaseUIUtil.filterListWithPredicate(refs, RestWebAppSsoParamsMgr::isCleared);
        if (CommonUtils2.isNotEmpty(cleared)) {
            refs.removeAll(cleared);
            LOGGER.log(String.format(".removeWeakListener qty=%s", cleared.size()));
        }
    }

    // Matching is by identity, and the first match or null is returned.
    public static WeakReference<ISsoParametersListener> findListenerRef(List<WeakReference<ISsoParametersListener>> refs,
                                                                        ISsoParametersListener listener) {
        List<WeakReference<ISsoParametersListener>> matched =
                BaseUIUtil.filterListWithPredicate(refs, r -> isSameListener(listener, r));
        return CommonUtils2.isNotEmpty(matched) ? matched.get(0) : null;
    }

    public static boolean isSameListener(ISsoParametersListener listener, WeakReference<ISsoParametersListener> r) {
        return r.get() == listener;
    }

    public static boolean isCleared(WeakReference<ISsoParametersListener> r) {
        return r.get() == null;
    }

    public static void requestSsoParams(final Context context, final SSOTypeForWebApps type, final ISsoParametersListener listener) {
        requestSsoParamsWithMode(context, type, listener, false);
    }

    public static void requestSsoParamsWithMode(final Context context, final SSOTypeForWebApps type, final ISsoParametersListener listener, boolean forceLogin) {
        final ResultCallback<Context> cbk = cntx -> handleParamsRequest(type, forceLogin, listener, cntx);
        // The actual handling is deferred until the UI reports ready, then gated on access rights.
        BaseUIUtil.runWhenReady(() -> ensureAccessThenCallback(type, context, cbk));
    }

    public static void ensureAccessThenCallback(SSOTypeForWebApps type, Context context, ResultCallback<Context> callback) {
        // Types whose SSO action forbids read-only mode go through the read-write switch, which
        // delivers the context to the callback.
        if (type.needRWAccess()) {
            RoRwSwitchLogic.startIfConnected(context, null, callback);
        } else {
            callback.deliver(context);
        }
    }

    // SSO params workflow helpers

    /**
     * Get or create SsoRequestDataHolder for REST web api type
     *
     */
    public static synchronized SsoRequest getOrCreateDataHolder(SSOTypeForWebApps type) {
        SsoRequest holder = holdersByType.get(type);
        if (holder == null) {
            AuthCallback cbk = createAuthCallback(type);
            holder = new SsoRequest(type.ssoAction(), cbk).setEnabled(false).setTransportMode("SOCKET").setSsoType(type).setKeepSession(true);
            holdersByType.put(type, holder);
        }

        String ssoUrl = BaseClient.getInstance().getSsoBaseUrl();

        RestWebAppDescriptor rd = RestWebAppDescriptor.getDescriptor(RestWebAppType.DAM_SSO);
        if (rd == null) {
            holder.setRedirectUrl(ssoUrl);
            LOGGER.err(String.format(".getOrCreateDataHolder: SSO URL was not received at logon in columns.json or via links request. Used URL which was received in login message: %s", ssoUrl));
        } else {
            holder.setRedirectUrl(rd.getConfig().getBaseUrl());
        }

        return holder;
    }

    public static void handleParamsRequest(final SSOTypeForWebApps type,
                                           final boolean forceLogin,
                                           final ISsoParametersListener listener,
                                           Context cntx) {
        final SsoRequest holder = getOrCreateDataHolder(type);
        // Only a switch from non-forced to forced mode clears the cached params, so a forced
        // request sends a new request even if cached params exist.
        if (forceLogin && !holder.isForceLogin()) {
            LOGGER.log(".requestOrGetSsoParams: renew SSO token");
            resetSsoParams(type);
        }

        holder.setForceLogin(forceLogin);
        List<WeakReference<ISsoParametersListener>> refs = getListenerRefs(type);
        // The identity check prevents duplicate registration; listeners stay registered after
        // delivery and receive later results too.
        if (findListenerRef(refs, listener) == null) {
            refs.add(new WeakReference<ISsoParametersListener>(listener));
        }

        AtomicReference<TimedSsoParams> ref = requireParamsRef(type);
        // getAndUpdate turns EMPTY into RENEW atomically, so among concurrent callers only the one
        // that saw EMPTY schedules the request. updatedValue repeats the same mapping on the old
        // value to learn what was stored.
        final TimedSsoParams initValue = ref.getAndUpdate(RestWebAppSsoParamsMgr::replaceEmptyWithRenew);
        final TimedSsoParams updatedValue = replaceEmptyWithRenew(initValue);

        if (initValue == EMPTY_PARAMS && updatedValue == RENEW_PARAMS) {
            LOGGER.log(".requestOrGetSsoParams.fullAuthCallBack.done: first request");
            scheduleSsoRenew(type);
        } else if (updatedValue == RENEW_PARAMS || updatedValue == EMPTY_PARAMS) {
            final app.text.Logger log = LOGGER;
            if (log.extLogEnabled()) {
                log.log(".requestOrGetSsoParams.fullAuthCallBack.done: unexpected state. " +
                        "Response initial value:" + initValue +
                        " Response updated value: " + updatedValue + " webapp type: " + type);
            }
        } else if (SsoAuthenticator.isCacheExpired(updatedValue.getTimestamp(), "RestWebAppSsoParamsMgr.requestOrGetSsoParams")) {
            renewSsoParams(type);
        } else {
            // Cached SSO params obtained with a session token other than the current one are re-requested
            XYZSessionToken currentK = AlertController.getCurrentToken();
            XYZSessionToken ssoParamsK = updatedValue.getParams().getAuthKey();
            if (currentK != null && ssoParamsK != null && !BaseUtils.equalObjects(currentK, ssoParamsK)) {
                LOGGER.log(".requestOrGetSsoParams.fullAuthCallBack.done: current K vs. K used for SSO mismatch, re-request", true);
                renewSsoParams(type);
                return;
            }

            LOGGER.log(String.format(
                    ".requestOrGetSsoParams.fullAuthCallBack.done: using cached SSO parameters%s",
                    AppConfig.getInstance().isVerbose() || AlertController.isDebugEnabled()
                            ? "=" + updatedValue.getParams()
                            : ""
            ));
            // Served from cache synchronously; no request is sent.
            listener.onParamsReceived(updatedValue.getParams());
        }
    }

    public static TimedSsoParams replaceEmptyWithRenew(TimedSsoParams value) {
        return value == EMPTY_PARAMS ? RENEW_PARAMS : value;
    }

    public static void renewSsoParams(SSOTypeForWebApps type) {
        requireParamsRef(type).set(RENEW_PARAMS);
        scheduleSsoRenew(type);
    }

    // Synchronizing on the class serializes executor creation and holder lookup across types.
    public static void scheduleSsoRenew(SSOTypeForWebApps type) {
        // SSO request workflow is executed on a single background thread, delayed while renew backoff is active
        synchronized (RestWebAppSsoParamsMgr.class) {
            final Runnable ssoRequestWorkflow = SsoAuthenticator.createSsoRunnable(getOrCreateDataHolder(type));

            if (renewExecutor == null || renewExecutor.isShutdown() || renewExecutor.isTerminated()) {
                renewExecutor = Executors.newScheduledThreadPool(1, RestWebAppSsoParamsMgr::newRenewThread);
            }

            // Without forced login the delay is 0 and the workflow is submitted at once.
            final long renewDelay = computeRenewDelay(type);
            if (renewDelay > 0) {
                LOGGER.warning(String.format(".startSsoAuthInExecutor: SSO parameters renew will start with %s seconds dealy",
                        TimeUnit.MILLISECONDS.toSeconds(renewDelay)));
                renewExecutor.schedule(ssoRequestWorkflow, renewDelay, TimeUnit.MILLISECONDS);
            } else {
                renewExecutor.submit(ssoRequestWorkflow);
            }
        }
    }

    // Backoff applies only in forced-login mode. The first call sets 1 s and, because now minus 0
    // far exceeds it, records now and returns 0. A call 3 s later raises the backoff to 11 s and
    // returns 11000 − 3000 = 8000 ms without updating the last request time. The next call raises
    // it to 21 s.
    public static long computeRenewDelay(SSOTypeForWebApps type) {
        SsoRequest holder = getOrCreateDataHolder(type);
        if (!holder.isForceLogin()) {
            return 0;
        }

        long lastRequestTime = CommonUtils2.longOrDefault(lastRequestTimes.get(type), 0L);
        if (lastRequestTime == 0) {
            backoffDelays.put(type, TimeUnit.SECONDS.toMillis(1));
        } else {
            backoffDelays.put(type, CommonUtils2.longOrDefault(backoffDelays.get(type), 0L) + RENEW_DELAY_MILLIS);
        }
        long requestDelay = System.currentTimeMillis() - lastRequestTime;
        long backoffDelay = CommonUtils2.longOrDefault(backoffDelays.get(type), 0L);
        if (requestDelay < backoffDelay) {
            long delay = backoffDelay - requestDelay;
            return delay;
        } else {
            lastRequestTimes.put(type, System.currentTimeMillis());
            return 0;
        }
    }

    // Lifecycle / params management

    public static void resetRenewState(SSOTypeForWebApps type) {
        clearRenewState(type);
    }

    // Zero in both maps means the next forced renewal counts as the first.
    public static void clearRenewState(SSOTypeForWebApps type) {
        backoffDelays.put(type, 0L);
        lastRequestTimes.put(type, 0L);
    }

    // Holders and the executor are kept; only listeners, cached params and backoff are reset for
    // each type.
    public static void cleanup() {
        LOGGER.log(".cleanup", true);
        for (SSOTypeForWebApps type : SSOTypeForWebApps.values()) {
            getListenerRefs(type).clear();
            resetSsoParams(type);
            clearRenewState(type);
        }
    }

    public static void invalidateSsoParams(SSOTypeForWebApps type) {
        resetSsoParams(type);
    }

    // Also clears forced-login mode on the holder, so a later forced request counts as a new
    // switch in handleParamsRequest.
    public static void resetSsoParams(SSOTypeForWebApps type) {
        LOGGER.log(".resetSsoParams webapp type: " + type, true);
        requireParamsRef(type).set(EMPTY_PARAMS);
        SsoRequest holder = getOrCreateDataHolder(type);
        holder.setForceLogin(false);
    }

    public static SsoParams getSsoParams(SSOTypeForWebApps type) {
        // For a sentinel this returns SsoParams.EMPTY, whose isValid is false.
        return requireParamsRef(type).get().getParams();
    }

    public static AtomicReference<TimedSsoParams> requireParamsRef(SSOTypeForWebApps type) {
        AtomicReference<TimedSsoParams> ref = paramsByType.get(type);
        if (ref != null) {
            return ref;
        }
        throw new IllegalStateException("SSO params was not found for webapp type: " + type);
    }

    public static AtomicReference<TimedSsoParams> getParamsRef(SSOTypeForWebApps type) {
        return requireParamsRef(type);
    }

    public static TimedSsoParams getEmptyParams() {
        return EMPTY_PARAMS;
    }

    public static app.text.Logger getLogger() {
        return LOGGER;
    }

    // Listeners

    public static List<WeakReference<ISsoParametersListener>> getListeners(SSOTypeForWebApps type) {
        return getListenerRefs(type);
    }

    public static int getListenersCount(SSOTypeForWebApps type) {
        return getListenerRefs(type).size();
    }

    public static void removeListener(SSOTypeForWebApps type, ISsoParametersListener listener) {
        List<WeakReference<ISsoParametersListener>> refs = getListenerRefs(type);
        WeakReference<ISsoParametersListener> ref = findListenerRef(refs, listener);
        if (ref != null) {
            refs.remove(ref);
        }
        removeClearedListeners(refs);
    }

    // Model types

    public enum SSOTypeForWebApps {
        REUTERS2 {
            @Override
            public boolean simulateInvalidate() {
                // getAndSet(false) makes each set of the flag report true once only.
                return SSOTypeForWebApps.s_simulateR2SsoInvalidate.getAndSet(false);
            }

            @Override
            public SsoAction ssoAction() {
                return SsoAction.REUTERS2;
            }

            @Override
            public String codeName() {
                return "REUTERS2";
            }
        },
        CQE {
            @Override
            public boolean simulateInvalidate() {
                return SSOTypeForWebApps.s_simulateR2CQEInvalidate.getAndSet(false);
            }

            @Override
            public SsoAction ssoAction() {
                return SsoAction.cqeLogin;
            }

            @Override
            public String codeName() {
                return "CQE";
            }
        };

        public static final AtomicBoolean s_simulateR2SsoInvalidate = new AtomicBoolean(false);
        public static final AtomicBoolean s_simulateR2CQEInvalidate = new AtomicBoolean(false);

        public boolean isAllowed() {
            return !BaseClient.getInstance().isRestrictedMode();
        }

        /**
         * Derived from the SSO action; ensureAccessThenCallback uses it to decide on the
         * read-write switch.
         */
        public boolean needRWAccess() {
            return !ssoAction().isReadOnlyAllowed();
        }

        public abstract String codeName();

        public abstract boolean simulateInvalidate();

        public abstract SsoAction ssoAction();
    }

    public interface ISsoParametersListener {
        void onParamsReceived(SsoParams params);
        void onError(String error, ErrorCode errorCode);

        enum ErrorCode {
            COMMON,
            FULL_AUTH_REQUIRED,
            MISCONFIGURATION,
        }
    }

    public static class SsoParams {

        /**
         * Has no user id or token but still reports valid through its overridden isValid.
         */
        public static SsoParams ALWAYS_VALID = new SsoParams(null, null, null) {
            @Override
            public boolean isValid() {
                return true;
            }
        };

        public static SsoParams EMPTY = new SsoParams(null, null, null);

        public final String userId;

        public final String token;

        public final XYZSessionToken authKey;

        public static SsoParams parse(Properties props, XYZSessionToken authKey) {
            return parseParams(props, authKey);
        }

        public static SsoParams parseParams(Properties props, XYZSessionToken authKey) {
            String userId = props.getProperty("USERID");
            // The token value is read by SsoAuthenticator rather than by a fixed key here.
            String token = SsoAuthenticator.getXyzabValue(props);
            return new SsoParams(userId, token, authKey);
        }

        public SsoParams(String userId, String token, XYZSessionToken authKey) {
            this.userId = userId;
            this.token = token;
            this.authKey = authKey;
        }

        /**
         * Both the user id and the token must be non-empty.
         */
        public boolean isValid() {
            return BaseUtils.isNotEmpty(this.userId) && BaseUtils.isNotEmpty(this.token);
        }

        public XYZSessionToken getAuthKey() {
            return authKey;
        }

        public String getUserId() {
            return userId;
        }

        public String getToken() {
            return token;
        }

        @Override
        public String toString() {
            return (BaseUtils.isNotEmpty(this.userId) ? this.userId : "user ID is missing") + "/" +
                    (BaseUtils.isNotEmpty(this.token) ? this.token  : "XYZAB token is missing");
        }
    }
    
    public static class TimedSsoParams extends PairData<SsoParams, Long> {
        
        public TimedSsoParams(SsoParams params, Long timestamp) {
            super(params, timestamp);

            // Checked after super(), so a null argument still throws IllegalArgumentException
            // before the object is used.
            if (params == null) {
                throw new IllegalArgumentException("First argument should not be null");
            }
            if (timestamp == null) {
                throw new IllegalArgumentException("Second argument should not be null");
            }
        }
        
        public SsoParams getParams() {
            return valOne;
        }
        
        public Long getTimestamp() {
            return valTwo;
        }
    }

    // SSO workflow factory methods

    public static Thread newRenewThread(Runnable r) {
        return new DumpableThread(r, "SSO Auth thread");
    }

    private static AuthCallback createAuthCallback(SSOTypeForWebApps type) {
        return new AuthCallback() {
            @Override
            public void onResponse(SsoRequest holder, Properties props) {
              // Without a session token, parsed params carry a null authKey, which skips the
              // token-mismatch check in handleParamsRequest.
              onResponseDetailed(holder, props, null);
            }

            @Override
            public void onResponseDetailed(SsoRequest holder, Properties props, XYZSessionToken authKey) {
                // An ERROR key wins over any other properties in the response.
                if (props.containsKey("ERROR")) {
                    final String error = props.getProperty("ERROR");

                    BaseTwsPlatform.post(() -> notifyListenersOfError(type, error));
                } else {
                    // A successful response ends the backoff, so the next forced renewal starts
                    // again at 1 s.
                    resetRenewState(type);
                    final SsoParams params = SsoParams.parse(props, authKey);
                    final boolean isValid = params.isValid();

                    // Valid params log only "are valid" unless verbose or debug mode is on;
                    // invalid ones always log the raw properties.
                    getLogger().log(String.format(".SsoRequestDataHolder.onParamsReceived: received ssoParams%s", isValid
                            ? AppConfig.getInstance().isVerbose() || AlertController.isDebugEnabled()
                                ? props
                                : " are valid"
                            : "=" + props));
                    BaseTwsPlatform.post(() -> deliverParams(type, isValid, params));
                }
            }

            private void notifyListenersOfError(SSOTypeForWebApps type, String error) {
                // Resetting to EMPTY lets the next request start a new cycle instead of waiting on
                // RENEW.
                RestWebAppSsoParamsMgr.invalidateSsoParams(type);
                for (Iterator<WeakReference<ISsoParametersListener>> it = getListeners(type).iterator(); it.hasNext();) {
                    final ISsoParametersListener listenerRef = it.next().get();
                    if (listenerRef != null) {
                        listenerRef.onError(error, ISsoParametersListener.ErrorCode.COMMON);
                    }
                }
            }

            private void deliverParams(SSOTypeForWebApps type, boolean isValid, SsoParams params) {
                // Invalid params are stored as EMPTY, so nothing invalid is cached, yet listeners
                // below still receive the invalid params object.
                getParamsRef(type).set(isValid ? new TimedSsoParams(params, System.currentTimeMillis()) : getEmptyParams());

                for (Iterator<WeakReference<ISsoParametersListener>> it = getListeners(type).iterator(); it.hasNext();) {
                    final ISsoParametersListener listenerRef = it.next().get();
                    if (listenerRef != null) {
                        listenerRef.onParamsReceived(params);
                    } else {
                        getLogger().err(".SsoRequestDataHolder.onParamsReceived listenerRef has been removed by GC!!!");
                    }
                }
            }
        };
    }

}
