/*
 * Base for the key-client models, and home of the static helpers that report this device's push
 * endpoint to the key server. A report starts from dispatchOnce, dispatchForced or dispatchScoped:
 * a ReportingTask either runs at once or waits in a model's pendingRunnable until clearPending. It
 * then builds a client for the current server environment and calls reportToServerInt, on a new
 * KeyAction thread when StringUtils.isThreaded() is true. Each model owns its own client, platform
 * accessor and session id, and admits one ModelAction at a time through startAction and
 * currentAction.
 */
package lorvavia.model;

import AlvoVik.AlvoVikClient;
import AlvoVik.IPlatformAccessor;
import AlvoVik.CheckScanAccount;
import AlvoVik.KeyCallbackError;
import AlvoVik.ServerEnvironment;

import lorvavia.core.DebitCard;
import lorvavia.core.IbAccount;
import lorvavia.core.MerchantEntry;
import lorvavia.core.ReportCallback;

import app.validation.ErrorDescriptor;
import app.validation.ErrorTextFactory;

import host.AppContext;
import host.AppHost;
import host.AppState;
import host.TagLogger;

import android.text.TextUtils;

import com.ib.lorvavia.LorvaViaReportingBroadcastReceiver;

import tasks.NamedRunnable;
import utils.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public abstract class LorvaViaModel {

    public final TagLogger logger;
    /**
     * Reports when forced, when the endpoint differs from the one last stored and is not the fake
     * token, or when isPhoneVerified says so; an unforced call with a changed but fake endpoint
     * and a false isPhoneVerified is skipped. On success the version current at that moment is
     * handed to accessor.matches under the same key that hashValue reads, then the app is flushed,
     * the report is broadcast and a feature update starts. On error only a log line is written, so
     * an unforced call retries while the endpoint still differs.
     */
    public static void reportToServerInt(String reportTag, TagLogger logger, final IPlatformAccessor accessor, AlvoVikClient api, boolean forced) {
        String endpointUrl = accessor.getVersion();
        final String lastSentEndpointUrl = accessor.hashValue("LastSentGcmRegistrationId");
        final boolean isUrlChanged = !TextUtils.equals(endpointUrl, lastSentEndpointUrl);
        final boolean isFake = TextUtils.equals(endpointUrl, "FAKE_GCM_DEVICE_TOKEN");
        boolean reportMobile = api.isPhoneVerified(getSettings().isExtendedLog(), accessor);
        logger.debug("reportToServerInt() endpointUrl=" + endpointUrl + "; lastSentEndpointUrl=" + lastSentEndpointUrl + "; forced=" + forced + "; endpointUrlChanged=" + isUrlChanged + "; isFakeEndpoint=" + isFake + "; reportNeeded=" + reportMobile);
        if (forced || ((isUrlChanged && !isFake) || reportMobile)) {
            logger.log("Reporting to server - we have endpointUrl not sent to server: " + endpointUrl, true);
            api.reportToServer2(true, reportTag, new ReportCallback() {
                @Override
                public void onAccounts(boolean ok, ArrayList<DebitCard> cards, ArrayList<MerchantEntry> merchants,
                                      boolean b1, boolean b2, CheckScanAccount[] accounts,
                                      boolean notifiable, IbAccount[] linkedAccounts) {
                    logger.log("***reportToServer.success()");
                    String version = accessor.getVersion();
                    logger.debug("saved LAST_SENT_GCM_REGISTRATION_ID: " + version);
                    accessor.matches("LastSentGcmRegistrationId", version);
                    getApp().flush();

                    LorvaViaReportingBroadcastReceiver.onReportSent(getApp().getApplication());
                    // the key's services are reported: the features the key server allows follow
                    app.branezo.AllowedFeatureUpdater.startUpdate();
                }

                @Override
                public void onError(KeyCallbackError error) {
                    logger.err("***reportToServer fail: " + error);
                }
            });
        } else {
            logger.debug(" reporting skipped: endpointUrl=" + endpointUrl + "; lastSentEndpointUrl=" + lastSentEndpointUrl);
        }
    }

    /**
     * Reports the push endpoint to the server when needed.
     */
    public static void reportToServer(String reportingId, TagLogger logger, IPlatformAccessor accessor, AlvoVikClient api, boolean forced) {
        reportToServerInt(reportingId, logger, accessor, api, forced);
    }

    /**
     * Runnable form of one report request, so it can be stored as a model's pending runnable and
     * run later.
     */
    private static class ReportingTask implements Runnable {

        private final String reportingId;
        private final TagLogger logger;
        private final boolean forced;

        private ReportingTask(String reportingId, TagLogger logger, boolean forced) {
            this.reportingId = reportingId;
            this.logger = logger;
            this.forced = forced;
        }

        @Override
        public void run() {
            // A fresh client is built on each run, so the server environment is read when the task
            // runs, not when it was queued.
            IPlatformAccessor platformAccessor = getApp().getPlatformAccessor();
            AlvoVikClient reportApi = createApi(platformAccessor);
            // When isThreaded is false the report runs on the caller's thread; otherwise a
            // KeyAction thread with a no-op notifier carries it.
            if (!StringUtils.isThreaded()) {
                reportToServer(reportingId, logger, platformAccessor, reportApi, forced);
            } else {
                new KeyAction("Report to server action", reportApi) {
                    @Override
                    public void execute(AlvoVikClient api) {
                        reportToServer(reportingId, logger, platformAccessor, reportApi, forced);
                    }

                    @Override
                    public NamedRunnable createNotifier() {
                        return new NamedRunnable("IB Key dummy notify") {
                            @Override
                            public void run() {}
                        };
                    }
                }.start();
            }
        }
    }

    /**
     * Worker thread for one key-client call: run optionally sleeps and then calls execute, and the
     * subclass calls postNotification to run its notifier on the main thread. createNotifier runs
     * inside this constructor, before a subclass's own fields are set, so overrides must not read
     * them.
     */
    public static abstract class KeyAction extends Thread {

        public final NamedRunnable notifier;
        public AlvoVikClient api;

        public KeyAction(String text, AlvoVikClient keyApiClient) {
            api = keyApiClient;
            setName(text);
            notifier = createNotifier();
        }

        public void onBeforeExecute() {}

        public abstract void execute(AlvoVikClient api);

        public abstract NamedRunnable createNotifier();

        public void postNotification() {
            dispatchRunnable(notifier);
        }

        public void dispatchRunnable(Runnable runnable) {
            getApp().runOnMainThread(runnable);
        }

        @Override
        public void run() {
            // A debug setting delays every action: a value of 3 sleeps 3000 ms before execute, and
            // an interrupt just ends the sleep early.
            int statusDebug = getSettings().getAuthKeySleep();
            if (statusDebug > 0) {
                try {
                    getApp().debug("simulating long running LorvaViaAction: sleeping " + statusDebug + " sec...");
                    Thread.sleep(statusDebug * 1000);
                } catch (InterruptedException e) {
                    ;
                }
            }
            this.execute(api);
        }
    }

    /**
     * KeyAction bound to a model; its run releases the model's current-action slot when execute
     * returns or throws.
     */
    public static abstract class ModelAction extends KeyAction {

        public final LorvaViaModel model;

        public ModelAction(String actionId, AlvoVikClient api, LorvaViaModel model) {
            super(actionId, api);
            this.model = model;
        }

        @Override
        public void run() {
            try {
                super.run();
            } finally {
                if (model != null) {
                    // Clears the slot only if it still holds this action, so a finished action
                    // never frees a newer one.
                    model.clearAction(this);
                } else {
                    getApp().warning2(getName() + " is completed, but model is null → model.actionCompleted(this) is not called. It is not by design.");
                }
            }
        }
    }

    public static abstract class FirebaseOnNewTokenAction extends ModelAction {

        public final TagLogger logger = new TagLogger("FirebaseOnNewTokenAction");

        public FirebaseOnNewTokenAction(AlvoVikClient api) {
            super("FirebaseOnNewTokenAction", api, null);
        }

        @Override
        public NamedRunnable createNotifier() {
            return new NamedRunnable("FirebaseOnNewTokenAction->notify") {
                @Override
                public void run() {}
            };
        }

        /**
         * Uses the new token as the reporting id and runs a forced report right away, since no
         * model is attached.
         */
        public void onNewToken(String token) {
            dispatchForced(token, logger);
        }
    }

    /**
     * Each call makes a new client bound to the environment chosen at that moment.
     */
    public static AlvoVikClient createApi(IPlatformAccessor platformAccessor) {
        ServerEnvironment serverEnvironment = getServerEnvironment();
        AlvoVikClient api = new AlvoVikClient(serverEnvironment, platformAccessor);
        return api;
    }

    public static AlvoVikClient createDefaultApi() {
        return createApi(getApp().getPlatformAccessor());
    }

    public static String getVersionString() {
        return AlvoVikClient.getOrCreateLorvaViaUid(getApp().getPlatformAccessor());
    }

    /**
     * With the public network setting off the result is INTERNAL. Otherwise QA mode gives QA;
     * online picks HANDYKEY_HK or HANDYKEY and offline picks HK or PROD, taking the HK variant
     * when the app token equals ID in any case. For example public network on, QA off, offline and
     * token id gives HK.
     */
    public static ServerEnvironment getServerEnvironment() {
        boolean internalHost = getSettings().isPublicNetwork();
        boolean qaEnvironment = getSettings().isAuthKeyQaMode();
        boolean indonesian = "ID".equalsIgnoreCase(getApp().getToken());
        return internalHost ? (qaEnvironment ? ServerEnvironment.QA : getApp().isOnline() ? (indonesian ? ServerEnvironment.HANDYKEY_HK : ServerEnvironment.HANDYKEY) : (indonesian ? ServerEnvironment.HK : ServerEnvironment.PROD)) : ServerEnvironment.INTERNAL;
    }

    /** The key server in use is a test one (QA or internal), not a production one. */
    public static boolean isTestEnvironment() {
        ServerEnvironment environment = getServerEnvironment();
        return environment == ServerEnvironment.QA || environment == ServerEnvironment.INTERNAL;
    }

    public static boolean isReportingEnabled() {
        IPlatformAccessor accessor = getApp().getPlatformAccessor();
        return AlvoVikClient.isAppActivatedLite2(isDebugLogging(), accessor);
    }

    /** The model of the key checks made outside a screen's session (the login's DSA challenge). */
    private static LorvaViaModel s_instance;

    /** The app-wide model, made on first use: a welcome model of the app's model cache. */
    public static synchronized LorvaViaModel instance() {
        // Synchronized, so concurrent first calls create only one model, named instance.
        if (s_instance == null) {
            s_instance = new WelcomeModel(app.melneto.LorvaViaAppFactory.getInstance(getApp().getApplication().getResources()), "instance");
        }
        return s_instance;
    }

    /** Checks a challenge of the key server against its verifier with this device's key. */
    public boolean verifyChallenge(boolean verbose, String challenge, String verifier) {
        return api.verifyChallenge(verbose, challenge, verifier);
    }

    public static AppState getSettings() {
        return AppContext.getState();
    }

    public static AppHost getApp() {
        return AppContext.getHost();
    }

    /**
     * True if extended logging, debug mode or production mode is on.
     */
    public static boolean isDebugLogging() {
        return getApp().extLogEnabled() || getApp().isDebug() || getApp().isProductionMode();
    }

    /**
     * PinModel calls this from a static field; a repeated id is logged with a fresh exception for
     * its stack trace but is still returned.
     */
    public static String registerModelId(String modelId) {
        if (!registeredIds.add(modelId)) {
            getApp().err("IB Key model duplicate id registration attempt! TYPE:" + modelId, new Exception("Duplicate id registration attempt!"));
        }
        return modelId;
    }

    /**
     * With a model, the task replaces that model's pending runnable and runs only when
     * clearPending runs; without one, it runs now on the calling thread.
     */
    public static void dispatchAction(String reportingId, TagLogger logger, boolean forced, LorvaViaModel model) {
        ReportingTask task = new ReportingTask(reportingId, logger, forced);
        if (model != null) {
            model.setPendingRunnable(task);
        } else {
            task.run();
        }
    }

    public static void dispatchOnce(String reportingId, TagLogger logger) {
        dispatchAction(reportingId, logger, false, null);
    }

    public static void dispatchForced(String reportingId, TagLogger logger) {
        dispatchAction(reportingId, logger, true, null);
    }

    public void dispatchScoped(String reportingId, boolean forced) {
        dispatchAction(reportingId, logger, forced, this);
    }

    /**
     * Outcome of an action: a null error means success.
     */
    public static class ActionResult {
        public ErrorDescriptor error;

        public ErrorDescriptor getError() {
            return error;
        }

        public boolean hasError() {
            return error != null;
        }

        @Override
        public String toString()
        {
            return "ActionResult" + (hasError() ? error.toString() : "");
        }

        public ActionResult() {}

        /**
         * Converts the client's error through the host's translateError.
         */
        public ActionResult(KeyCallbackError executionError) {
            error = AppContext.getHost().translateError(executionError);
        }
    }

    public static interface StringListener {
        public void onIdReceived(String id);
    }

    public final AlvoVikClient api;
    public final ModelCache host;
    public final IPlatformAccessor platform;
    public final TransactionId sessionState;

    /**
     * Holds at most one deferred report task; clearPending takes it out and runs it.
     */
    public AtomicReference<Runnable> pendingRunnable = new AtomicReference<>();
    /**
     * The model's running ModelAction, or null when none runs.
     */
    public final AtomicReference<ModelAction> currentAction = new AtomicReference<>();

    /**
     * Shared by all models for the whole process, so each model id may be registered once.
     */
    public static Set<String> registeredIds = new HashSet<>();

    public LorvaViaModel(ModelCache host, String id) {
        // getModelId is abstract and is called here before subclass fields are set, so
        // implementations should return a value that needs no instance state, as PinModel's static
        // id does.
        logger = new TagLogger(getModelId() + " IBK:");
        sessionState = new TransactionId(id);
        platform = getApp().getPlatformAccessor();
        api = createApi(platform);
        this.host = host;
    }

    public boolean startAction(ModelAction action) {
        // Starts the action only if none is running; otherwise returns false, and the action is
        // never started.
        if (currentAction.compareAndSet(null, action)) {
            action.start();
            return true;
        }
        return false;
    }

    public boolean isStateValid() {
        // Returns the result of startTransaction on the session state; PinModel.changePin calls it
        // before each pin change without reading the answer.
        return sessionState.startTransaction();
    }

    public boolean isStateExpired() {
        return sessionState.isStarted();
    }

    public TransactionId getSessionState() {
        return sessionState;
    }

    public abstract String getModelId();

    public ErrorTextFactory getPolicy() {
        return getHost().getResourceModel();
    }

    public final void clearAction(ModelAction action) {
        currentAction.compareAndSet(action, null);
    }

    public boolean isAccessorReady() {
        return platform.isReady();
    }

    public boolean matchesSession(String sessionState) {
        // TextUtils.equals treats two nulls as equal. On a mismatch, for example a model whose id
        // is abc asked about xyz, the pending task runs and the platform session is cleared before
        // false is returned.
        boolean matches = TextUtils.equals(sessionState, this.sessionState.getTransactionId());

        if (!matches) {
            clearPending();
        }

        return matches;
    }

    public boolean isPlatformUnavailable() {
        return !platform.isReady();
    }

    public void clearPending() {
        // getAndSet hands the task to one caller only, so it runs at most once even if two threads
        // clear together.
        Runnable r = pendingRunnable.getAndSet(null);
        if (r != null) {
            r.run();
        }

        // Runs whether or not a task was pending.
        platform.clearSession();
    }

    public boolean checkAndClear()
    {
        if (sessionState.isStarted()) {
            clearPending();
        }

        // Re-reads isStarted after clearing rather than reusing the first answer.
        return sessionState.isStarted();
    }

    public void setPendingRunnable(Runnable runnable) {
        pendingRunnable.set(runnable);
    }

    public boolean isApiBlocked() {
        // Negation of the same activation check that isReportingEnabled makes, but against this
        // model's accessor.
        return !AlvoVikClient.isAppActivatedLite2(isDebugLogging(), getPlatform());
    }

    public AlvoVikClient getApi() {
        return api;
    }

    public ModelCache getHost() {
        return host;
    }

    public IPlatformAccessor getPlatform() {
        return platform;
    }
}
