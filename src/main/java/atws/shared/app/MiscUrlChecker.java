/*
 * Fetches the server's nossl flag before connecting and caches it per host. checkConmanSsl and
 * checkConmanSslWithHelper take the host from the production connection params. They skip the
 * request when the cache is fresh or the host is local; otherwise they start an asynchronous
 * request. Its MiscUrlCallback stores the nossl status and returned values, then runs the caller's
 * success action. The static fields pendingAction and checkInProgress are shared by every
 * callback. An exception while starting a request still runs success, so the caller continues.
 */
package atws.shared.app;

import app.keyvalue.KeyValueMap;
import app.navigation.AppPlatformHolder;
import common.BaseUtils;
import app.text.StatusResult;

import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.SslStatusStore;
import atws.shared.persistent.TwsPersistentSettings;

import com.connection.connect.BaseConnectLogic;
import com.connection.connect.ConnectionParams;
import com.connection.connect.Edition;

import control.Control;

import utils.AppConfig;
import utils.CommonUtils2;

import java.util.Map;

/**
 * Android platform helper functions for MiscUrls checking/reading.
 */
public class MiscUrlChecker {

    public static class MiscUrlCallback implements app.connection.logic.MiscUrls.Listener {

        public final Runnable m_successAction;
        public final Runnable m_failAction;
        public final String m_hostPort;
        /**
         * Set by the first success run, so onOpen and onResponse together start the success action
         * at most once per callback.
         */
        private boolean m_successRun;

        private void runSuccessOnce() {
            if (!m_successRun) {
                m_successRun = true;
                runIfPresent(m_successAction);
            }
        }

        public MiscUrlCallback(String hostPort, Runnable success, Runnable fail) {
            m_hostPort = hostPort;
            m_successAction = success;
            m_failAction = fail;
        }

        @Override
        public void onResponse(Map value) {

            // Only the exact string "1" maps to ENABLED; a missing or any other value maps to
            // DISABLED, never UNKNOWN.
            MiscUrlChecker.NoSslStatus nossl = NoSslStatus.fromBoolean("1".equals(value.get("nossl")) ? Boolean.TRUE : Boolean.FALSE);
            logMessage("SSL status:" + nossl + " :" + value);

            MiscUrlChecker.onSslStatus(m_hostPort, nossl);
            MiscUrlChecker.getStorage().setMiscUrls(value);
            // The shared pendingAction runs on every response, before success and whether or not a
            // check is marked in progress.
            runIfPresent(pendingAction);

            if (!MiscUrlChecker.isChecking()) {
                runSuccessOnce();
            }
        }

        @Override
        public void onOpen() {
            logConmanState("DONE " + m_hostPort);
            if (!MiscUrlChecker.isChecking()) {
                runSuccessOnce();
            }
        }

        @Override
        public void onClose() {
            // A close runs the fail action, which is null for checkConmanSsl and a full retry for
            // checkConmanSslWithHelper; it is not guarded, so each close runs it again.
            runIfPresent(m_failAction);
        }
    }

    public static void logMessage(String message) {
        logMiscUrl(message);
    }

    public static SharedPersistentStorage getStorage() { return getPersistentStore(); }

    public static TwsPersistentSettings getConnectionSettings() { return TwsPersistentSettings.instance; }

    public static SharedPersistentStorage getPersistentStore() { return SharedPersistentStorage.getInstance(); }

    public static Runnable pendingAction = null;
    /**
     * Both check methods reset this to false at their start, so callbacks run success unless
     * setChecking(true) is called afterwards.
     */
    public static boolean checkInProgress = false;

    public static boolean isChecking() {
        return checkInProgress;
    }

    public static void setChecking(boolean checking) {
        checkInProgress = checking;
    }

    public static void runIfPresent(Runnable run) {
        if (run != null)
            run.run();
    }

    public static class NoSslStatus {
        public static final NoSslStatus ENABLED = new NoSslStatus("NoSsl_ENABLED");
        public static final NoSslStatus DISABLED = new NoSslStatus("NoSsl_DISABLED");
        public static final NoSslStatus UNKNOWN = new NoSslStatus("NoSsl_UNKNOWN");

        public final String value;

        public NoSslStatus(String value) {
            this.value = value;
        }

        public static NoSslStatus fromString(String text) {
            // Exact, case-sensitive match on the constants' text; null or any other text gives
            // UNKNOWN.
            NoSslStatus ret = ENABLED;
            if (!ret.value.equals(text)) {
                ret = DISABLED;
                if (!ret.value.equals(text)) {
                    ret = UNKNOWN;
                }
            }
            return ret;
        }

        public static NoSslStatus fromBoolean(Boolean enabled) {
            return enabled == null
                    ? UNKNOWN
                    : enabled ? ENABLED : DISABLED;
        }

        public boolean isEnabled() {
            // Identity check, so only the shared ENABLED constant counts, not a new instance with
            // the same text.
            return this == ENABLED;
        }

        @Override
        public final String toString() {
            return value;
        }
    }


    public static void logMiscUrl(String str) {
        CommonUtils2.logMessageWithFlag("AMiscUrls: " + str, true);
    }

    public static ConnectionParams lookupConnectionParams(String anotherHostPort) {
        ConnectionParams cp = AppPlatformHolder.getSessionController().createConnection(Edition.PRODUCTION);
        CommonUtils2.logDebug(" lookupConnectionParams=" + cp);
        // An empty argument keeps the production params. Otherwise the parsed host replaces theirs
        // while the production port is kept.
        if (BaseUtils.isNotEmpty(anotherHostPort)) {
            StatusResult sr = BaseConnectLogic.parseHostPort(anotherHostPort);
            cp = new ConnectionParams(null, sr.getMessage(), cp.getPort(), Control.getInstance().isDebugMode(), false);
            CommonUtils2.logDebug("  lookupConnectionParams'=" + cp);
        }
        return cp;
    }

    public static boolean shouldSkipCheck(String host, boolean force, Long ts) {
        Map nossl = getStorage().conmanSsl.m_entries;
        logConmanState("CHECK " + host);

        // A forced check or an empty SSL cache always goes to the server. Otherwise a timestamp
        // younger than 604800000 ms (seven days) skips it. For example, one taken three days ago
        // skips, while a null or older one is checked unless the host starts with 10.0.2.2.
        if (force || nossl == null || nossl.size() <= 0) {
            // check forced or cache not initialized
        } else if (ts != null && (System.currentTimeMillis() - ts) < 604800000L) {
            logMiscUrl("MiscUrl check omitted. Cache valid");
            return true;

        } else if (host.startsWith("10.0.2.2")) {
            logMiscUrl("MiscUrl check omitted for local dev");
            return true;
        }
        return false;
    }

    public static void logConmanState(String state) {
        StringBuilder sb = new StringBuilder("Conman SSL:\n");
        if (BaseUtils.isNotEmpty(state)) {
            sb.append("AMiscUrls: ").append(state).append("\n");
        }
        sb.append("AMiscUrls: ").append("Conman SSL:").append(MiscUrlChecker.getStorage().getConmanSslState()).append("\n");
        sb.append("AMiscUrls: ").append("Non SSL Accepted:").append(MiscUrlChecker.getConnectionSettings().isNonSslConnectionAcceptedByUser()).append("\n");
        CommonUtils2.logMessageWithFlag(sb.toString(), true);
    }

    public static void onSslStatus(String anotherHostPort, MiscUrlChecker.NoSslStatus nossl) {
        // An enabled nossl status withdraws the user's earlier acceptance of a non-SSL connection
        // before the new status and time are stored for the host.
        if (nossl.isEnabled()) {
            getConnectionSettings().setNonSslConnectionAcceptedByUser(false);
        }
        getStorage().updateSslStatus(System.currentTimeMillis(), anotherHostPort, nossl);
        logConmanState("ON STATUS " + anotherHostPort + ", status=" + nossl);
    }

    public static void retryConmanCheck(String anotherHostPort, boolean force, final Runnable success) {
        checkConmanSsl(anotherHostPort, force, success);
    }

    public static void checkConmanSslWithHelper(final String anotherHostPort, boolean force, final Runnable success) {
        logMiscUrl("checkConmanSSL() anotherHostPort=" + anotherHostPort);
        checkInProgress = false;

        ConnectionParams cp = lookupConnectionParams(anotherHostPort);
        String host = cp.getHostPort();

        // Freshness here comes from the global misc-URL update time, not from the per-host SSL
        // entry that checkConmanSsl uses.
        if (shouldSkipCheck(host, force, getConnectionSettings().getMiscUrlsUpdateTime())) {
            runIfPresent(success);
            return;
        }

        MiscUrlCallback callback = new MiscUrlCallback(host, success,
                new Runnable() {
                    @Override
                    public void run() {
                        // The retry goes through checkConmanSsl with the same force flag and
                        // success action, not through this helper.
                        retryConmanCheck(anotherHostPort, force, success);
                    }
                });

        try {
            // These keys name the values requested from the server; nossl is the one onResponse
            // reads.
            MiscUrls.updateMiscUrls(callback, "whyib", "sign_up", "pass_reset",
                    "pass_reset_dir", "promo", "faq_tag", "demo", "log_upload",
                    "continue_application", "ibroker_auth", "nossl");
        } catch (Exception e) {
            logError("Exception during MiscUrl check", e);
            // A request that cannot start still runs success, so the caller continues without a
            // new SSL status.
            runIfPresent(success);
        }
    }

    public static void logError(String msg, Exception e) {
        CommonUtils2.logErrorWithCause("AMiscUrls: " + msg, e);
    }


    public static void checkConmanSsl(String anotherHostPort, boolean force, final Runnable success) {
        logMiscUrl("checkConmanSSL() anotherHostPort=" + anotherHostPort);
        checkInProgress = false;

        ConnectionParams cp = lookupConnectionParams(anotherHostPort);
        String host = cp.getHostPort();

        SharedPersistentStorage storage = getStorage();
        SslStatusStore.SslStatusEntry entry = storage.findSslEntry(host);

        // The cache age here is that of this host's own SSL entry; with no entry the age is
        // unknown, so only the local-host test can skip.
        if (shouldSkipCheck(host, force, entry != null ? Long.valueOf(entry.getTimestamp()) : null)) {
            runIfPresent(success);
            return;
        }

        MiscUrlCallback callback = new MiscUrlCallback(host, success, null);

        try {
            app.connection.logic.MiscUrls.getInstance().checkSslStatus(cp, callback);
        } catch (Exception e) {
            logError("Exception during MiscUrl check", e);
            runIfPresent(success);
        }
    }

    public static void probeSsl(final KeyValueMap response) {
        // The response is processed only when the SSL probe is enabled in AppConfig.
        if (!AppConfig.getInstance().isSslProbeEnabled()) {
            return;
        }

        final ConnectionParams cp = lookupConnectionParams(null);
        MiscUrlCallback callback = new MiscUrlCallback(cp.getHostPort(), null, null);

        // The response is applied as if it came from a check on the production host. It updates
        // the SSL status and stored values and runs pendingAction, with no success or fail action.
        callback.onResponse(response);
    }
}
