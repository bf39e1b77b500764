/*
 * Chooses which gateway host and port the client connects to next, and keeps retry, sticky-attempt
 * and hot-backup state across connect, login, redirect and logout events. Concrete subclasses
 * supply persistence, SSL choice, redirect configuration, reachability checks and host switching
 * through abstract hooks. Probed gateways per edition (from probeGateways and hostWithBackups) are
 * interleaved by buildHostList into m_hostList; m_hostIndex walks that list through
 * nextConnectionParams, and m_retryPolicy turns the position into waits and timeouts. When hot
 * backup is allowed, resolveHosts starts a resolver thread that drops backup hosts whose names do
 * not resolve to a valid address, and it then triggers a ping thread that reports unreachable
 * backups through replaceHost and refreshConnection. Thread references are guarded by
 * m_threadLock, while m_coverageLock carries the wait and notify for network availability.
 */
package com.connection.connect;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.threads.DumpableThread;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;

import utils.CommonUtils2;
import app.text.Log2;
import app.text.Logger;
import app.text.StatusResult;

/**
 * Most state lives in public fields that the event methods read and write without locking; only
 * the thread fields, the coverage flag and the login signal are handled under the three lock
 * objects.
 */
public abstract class BaseConnectLogic implements ConnectionLogic {
    /**
     * Set to DEFAULT_LOGIC in the static block below, so it is non-null before any setCurrentLogic
     * call. The field holds any ConnectionLogic, but the setter accepts only subclasses of this
     * class.
     */
    public static ConnectionLogic currentLogic;

    public static ConnectionLogic getCurrentLogic() {
        return currentLogic;
    }

    public static void setCurrentLogic(BaseConnectLogic connectionLogic) {
        currentLogic = connectionLogic;
    }

    /**
     * No-op logic returning neutral values: zero reconnect delay and socket timeout, a connect
     * timeout of -1, one attempt, and null from both connection-params methods, so callers must
     * handle null params while it is current.
     */
    public static final ConnectionLogic DEFAULT_LOGIC = new ConnectionLogic() {
        @Override
        public void onRedirectionFailed() {
        } // Nothing to do here

        @Override
        public void stopThreads() {
        } // Nothing to do here

        @Override
        public void onLogoutDisconnect() {
        } // Nothing to do here

        @Override
        public long getReconnectDelay() {
            return 0;
        }

        @Override
        public void dumpState() {
            Log2.logInfo("Default connection logic in use");
        }

        @Override
        public void onConnectionStatus(String status, String explanation, long authorizationDelay) {
            // Nothing to do here
        }

        @Override
        public int getConnectTimeout() {
            return -1;
        }

        @Override
        public void onReconnectionAttempt() {
            // Nothing to do here
        }

        @Override
        public void tryNextHost() {
            // Nothing to do here
        }

        @Override
        public void onNSAuthorizationStart() {
            // Nothing to do here
        }

        @Override
        public long getSocketTimeout() {
            return 0;
        }

        @Override
        public void onSocketOpened() {
            // Nothing to do here
        }

        @Override
        public void resolveHosts() {
            // Nothing to do here
        }

        @Override
        public void onConnectionAttempt() {
            // Nothing to do here
        }

        @Override
        public int getRetryAttempt() {
            return 0;
        }

        @Override
        public int getAttempts() {
            return 1;
        }

        @Override
        public void networkStatusChanged(Context ctx, boolean connected) {
        }

        @Override
        public void onLogin() {
        }

        @Override
        public void onRedirection(String redirectHostPort) {
        }

        @Override
        public ConnectionParams getConnectionParams(Edition userType, String url, boolean lookupOnly) {
            return null;
        }

        @Override
        public ConnectionParams getNextConnectionParams() {
            return null;
        }
    };

    protected static final long DEFAULT_LOGIN_TIME_MILLIS = 0;
    protected static final int DEFAULT_ATTEMPTS = 1;
    protected static final int DEFAULT_STICKY_ATTEMPTS = 0;
    /**
     * Number of consecutive tries kept on the same host once onNSAuthorizationStart arms the
     * sticky counter.
     */
    private static final int STICKY_ATTEMPTS = 5;
    /**
     * Base for the ping thread's waits: about 10 s before and after pinging and 25 s per ping
     * round, each shifted by random jitter of up to one second.
     */
    private static final long DNS_RETRY_DELAY = 10000;
    /**
     * One entry per edition pairing the redirect configuration key with the default host;
     * probeGateways iterates whatever getProbedHostConfigs returns.
     */
    public static final ProbedHostConfig[] HOST_CONFIGS =
    {
        new ProbedHostConfig(Edition.PRODUCTION, "REDIRECT_HOST_FOR_PAID", ConnectionParams.PAID_HOST.getHost()),
        new ProbedHostConfig(Edition.DEMO, "REDIRECT_HOST_FOR_DEMO", ConnectionParams.DEMO_HOST.getHost()),
        new ProbedHostConfig(Edition.FREE, "REDIRECT_HOST_FOR_FREE", ConnectionParams.FREE_HOST.getHost())
    };
    /**
     * Selectable server choices; each key is a server string in the forms accepted by
     * applyServerString, and an empty key leaves the default server in place.
     */
    public static final List<HostOption> PRODUCTION_HOSTS;
    public static final List<HostOption> NIGHTLY_HOSTS;
    public static final List<HostOption> ALL_HOSTS;

    static {
        // Each list is filled and then wrapped unmodifiable, and the variable is reused for the
        // next list only after the wrapper has been taken.
        List<HostOption> values = new ArrayList<HostOption>();
        values.add(new HostOption("", "Production (leave empty)"));
        values.add(new HostOption("iserver2", "Beta (iserver2)"));
        PRODUCTION_HOSTS = Collections.unmodifiableList(values);

        values = new ArrayList<HostOption>();
        values.add(new HostOption("iserver-nightly@ndcqa1.corp.example:4000", "Nightly (ext)"));
        values.add(new HostOption("iserver-sp@ndcqa1.corp.example:4000", "iserver-sp (ext)"));
        values.add(new HostOption("iserver-dg@ndcqa1.corp.example:4000", "iserver-dg (ext)"));
        values.add(new HostOption("iserver-av@ndcqa1.corp.example:4000", "iserver-av (ext)"));
        values.add(new HostOption("iserver-nyc4@ndcqa1.corp.example:4000", "iserver-nyc4 (ext)"));
        NIGHTLY_HOSTS = Collections.unmodifiableList(values);

        values = new ArrayList<HostOption>();
        values.add(new HostOption("iserver@10.0.2.2:7778", "Local"));
        values.add(new HostOption("iserver@int.tln:4000", "Tallinn PROD"));
        values.add(new HostOption("iserver2@int.tln:4000", "Tallinn Beta"));
        values.add(new HostOption("iserver-qa@int.tln:17020", "Tallinn QA"));
        values.add(new HostOption("iserver-nightly@int.tln:17020", "Tallinn Nightly"));

        values.add(new HostOption("iserver@int.bud:4000", "Budapest PROD"));
        values.add(new HostOption("iserver2@int.bud:4000", "Budapest Beta"));
        values.add(new HostOption("iserver-qa@int-qa.bud:4000", "Budapest QA"));
        values.add(new HostOption("iserver-nightly@int-qa.bud:4000", "Budapest Nightly"));
        values.add(new HostOption("iserver@10.0.2.2:7780", "Local custom"));
        values.add(new HostOption("iserver-sp@int.tln:17020", "Tallinn SP"));
        values.add(new HostOption("iserver@10.55.30.23:4000", "Mumbai PROD IP"));
        values.add(new HostOption("iserver@entndc1.corp.example:4000", "Mumbai PROD HOST"));
        ALL_HOSTS = Collections.unmodifiableList(values);
        currentLogic = DEFAULT_LOGIC;
    }

    /**
     * Guards m_resolverThread, m_pingThread and m_resloveFinished so at most one resolver and one
     * ping thread are registered at a time.
     */
    public final Object m_threadLock = new Object();
    /**
     * Guards m_coverage; the resolver thread waits on it while the network is down and
     * networkStatusChanged wakes it.
     */
    public final Object m_coverageLock = new Object();
    public final Object m_loginLock = new Object();
    public final Logger m_logger;
    /**
     * Holds the retry attempt number and computes waits and timeouts from it; reset whenever the
     * host sequence starts over.
     */
    public final TimeoutPolicy m_retryPolicy;
    public Edition m_userType;
    /**
     * Ordered host:port entries to try, built by buildHostList; null means the next
     * buildConnectionParams call rebuilds it.
     */
    public List<String> m_hostList;
    /**
     * Per edition, the main host followed by any hot-backup hosts; set by resolveHosts and
     * narrowed in place by the resolver thread. buildHostList reads it without a null check, so
     * resolveHosts must have run unless an explicit server host is set.
     */
    public Map<Edition, List<String>> m_probedGateways;
    public boolean m_coverage = false;
    /**
     * False while a resolver thread started by resolveHosts is running; startPingIfNeeded will not
     * start a ping until it is true again.
     */
    public boolean m_resloveFinished = true;
    public DumpableThread m_resolverThread;
    public DumpableThread m_pingThread;
    public int m_hostIndex;
    /**
     * Tries left on the current host; zero or less means nextConnectionParams advances the index
     * on every call.
     */
    public int m_stickyAttempts = DEFAULT_STICKY_ATTEMPTS;
    public String m_serverName = getDefaultServerName();
    /**
     * Time of the last onLogin; while it equals DEFAULT_LOGIN_TIME_MILLIS, onReconnectionAttempt
     * does nothing.
     */
    public long m_loginTimeMillis = DEFAULT_LOGIN_TIME_MILLIS;
    public int m_attempts = DEFAULT_ATTEMPTS;
    public boolean m_hotBackupAllowed;
    public ConnectionParams m_connectionParams;
    public String m_serverHost;
    /**
     * Host and port of the last login, used by buildHostList to move that gateway to the front.
     */
    public StatusResult m_lastConnectedHost;
    /**
     * Whether the persisted last login host has already been applied to the index;
     * saveLastConnectedHost clears it so the next build applies it again.
     */
    public boolean m_lastLoginHostSet = false;

    public BaseConnectLogic(boolean isPaidUS, boolean initialIsHostConnected, Logger logger) {
        m_logger = logger;
        m_hotBackupAllowed = isPaidUS;
        m_coverage = initialIsHostConnected;
        // The anonymous policy calls the subclass's isVerboseLogging on every check, so timeouts
        // turn on or off with the logging setting at runtime.
        m_retryPolicy = new TimeoutPolicy(logger) {
            @Override
            public boolean isTimeoutEnabled() {
                return isVerboseLogging();
            }
        };
    }

    public String getDefaultServerName() {
        return "iserver";
    }

    /**
     * Drops the redirect params and advances as a normal failed attempt, which also increments
     * m_attempts.
     */
    @Override
    public void onRedirectionFailed() {
        logConnectionEvent("onRedirectionFailed", null);
        m_connectionParams = null;
        getNextConnectionParams();
    }

    /**
     * Reads both thread fields into locals without taking m_threadLock and only interrupts them;
     * the references stay set, so startPingIfNeeded keeps treating the ping thread as present.
     */
    @Override
    public void stopThreads() {
        DumpableThread resolver = m_resolverThread;
        DumpableThread pinger = m_pingThread;

        if (resolver != null && resolver.isAlive()) {
            resolver.interrupt();
        }

        if (pinger != null && pinger.isAlive()) {
            pinger.interrupt();
        }
    }

    /**
     * Rewinds to the head of the host list and the first retry attempt, but keeps the current
     * params, host list and sticky count.
     */
    @Override
    public void reset() {
        m_attempts = DEFAULT_ATTEMPTS;
        m_hostIndex = 0;
        m_retryPolicy.resetAttempt();
    }

    /**
     * Clears the per-session state, including the chosen server, edition and last connected host,
     * so the next getConnectionParams call starts from scratch. Probed gateways, the hot-backup
     * flag, the sticky count and any resolver thread are left as they are.
     */
    @Override
    public void onLogoutDisconnect() {
        m_attempts = DEFAULT_ATTEMPTS;
        m_hostIndex = 0;
        m_connectionParams = null;
        m_hostList = null;
        m_serverName = getDefaultServerName();
        m_serverHost = null;
        m_userType = null;
        m_loginTimeMillis = DEFAULT_LOGIN_TIME_MILLIS;
        m_lastConnectedHost = null;
        m_retryPolicy.resetAttempt();
        logConnectionEvent("onLogoutDisconnect", null);
        DumpableThread pinger;
        // The ping thread is interrupted and unregistered under the lock so a later
        // startPingIfNeeded can start a fresh one.
        synchronized (m_threadLock) {
            pinger = m_pingThread;
            if (pinger != null) {
                pinger.interrupt();
                m_pingThread = null;
            }
        }
    }

    /**
     * Redirect targets are retried at once; otherwise the wait grows with how far the current
     * index sits from the main host, as measured by distanceToNextHost. After the first retry
     * attempt, newAttempt excludes position 0 from the backward scan.
     */
    @Override
    public long getReconnectDelay() {
        ConnectionParams connParams = m_connectionParams;

        if (connParams != null && connParams.isRedirectHost()) {
            return 0;
        }

        int distance = distanceToNextHost(m_hostList, m_hostIndex, m_retryPolicy.getAttempt() > 1);
        long wait = m_retryPolicy.computeWait(distance);
        return wait;
    }

    /**
     * Logs the hot-backup flag, then the probed gateways if present, then the current host list,
     * in a single log call.
     */
    @Override
    public void dumpState() {
        logHotBackupState();

        StringBuffer logBuf = new StringBuffer("Connection logic\n");

        List<String> hostList = m_hostList;

        Map<Edition, List<String>> gateways = m_probedGateways;

        if (gateways != null) {
            logBuf.append("Probed gateways: \n");
            logBuf.append(describeGateways(gateways));
        }

        logBuf.append(describeUsableConnections(hostList));

        m_logger.log(logBuf.toString(), true);
    }

    /**
     * The connect timeout depends only on the current retry attempt number.
     */
    @Override
    public int getConnectTimeout() {
        return TimeoutPolicy.socketTimeout(m_retryPolicy.getAttempt());
    }

    /**
     * In registerMode it applies the server string and builds a one-off params object that is
     * neither cached nor allowed to move m_hostIndex, although a rebuilt host list is still
     * stored. Otherwise params are cached in m_connectionParams until something clears them.
     */
    @Override
    public ConnectionParams getConnectionParams(Edition userType, String serverString, boolean registerMode) {
        if (registerMode) {
            applyServerString(serverString);
            return buildConnectionParams(true, userType);
        }

        // A change of edition, including the first call when m_userType is still null, resets the
        // whole host sequence. The server string is applied only here, so a different server
        // string for the same edition takes effect only after a reset such as onLogoutDisconnect.
        if (userType != m_userType) {
            m_connectionParams = null;
            logConnectionEvent("user type reset", null);
            m_hostList = null;
            m_hostIndex = 0;
            m_attempts = DEFAULT_ATTEMPTS;
            m_userType = userType;
            m_retryPolicy.resetAttempt();
            applyServerString(serverString);
        }

        if (m_connectionParams == null) {
            m_connectionParams = buildConnectionParams(false, userType);
        }

        return m_connectionParams;
    }

    /**
     * Acts once per login. It measures the distance for the host that would come next, wrapping to
     * index 1 as logCurrentAndNextHost does, and asks the policy how much timeout remains. At zero
     * the sequence restarts from index 0 with a fresh attempt count; otherwise the last connected
     * host is forgotten and the index advances without incrementing m_attempts.
     */
    @Override
    public void onReconnectionAttempt() {
        if (m_loginTimeMillis != DEFAULT_LOGIN_TIME_MILLIS) {
            List<String> hostList = m_hostList;

            int attemptToInc = m_retryPolicy.getAttempt() + 1;

            int nextHost = m_hostIndex + 1;

            boolean allHostProcessed = hostList != null && nextHost >= hostList.size();

            if (allHostProcessed) {
                nextHost = 1;
            }

            int distance = distanceToNextHost(hostList, nextHost, attemptToInc > 1);

            long remainingTimeout = m_retryPolicy.getRemainingTimeout(attemptToInc, distance);
            if (remainingTimeout == 0) {
                m_retryPolicy.resetAttempt();
                m_attempts = DEFAULT_ATTEMPTS;
                m_hostList = null;
                m_connectionParams = null;
                logConnectionEvent("onReconnectionAttempt", null);
                m_hostIndex = 0;
                m_connectionParams = getCurrentConnectionParams();
            } else {
                m_lastConnectedHost = null;
                nextConnectionParams(false);
            }

            // Clearing the login time stops further reconnection attempts from repeating this
            // logic until the next onLogin.
            m_loginTimeMillis = DEFAULT_LOGIN_TIME_MILLIS;
        }
    }

    /**
     * If the subclass can switch to the current host it switches directly; otherwise it advances
     * to the next host. With no current params nothing happens.
     */
    @Override
    public void tryNextHost() {
        ConnectionParams connectionParams = m_connectionParams;

        if (connectionParams != null) {
            String hostPort = connectionParams.getHostPort();
            if (isHostSwitchable(hostPort)) {
                switchToHost(hostPort);
            } else {
                nextConnectionParams(true);
            }
        }
    }

    /**
     * Arms the sticky count only when it is exhausted, so a second authorization start during a
     * sticky run does not restart the count.
     */
    @Override
    public void onNSAuthorizationStart() {
        m_logger.debug("onNSAuthorizationStart() m_stickyAttempts=" + m_stickyAttempts);
        if (m_stickyAttempts == 0) {
            m_logger.debug(" set m_stickyAttempts to " + STICKY_ATTEMPTS);
            m_stickyAttempts = STICKY_ATTEMPTS;
        }
    }

    @Override
    public long getSocketTimeout() {
        return m_retryPolicy.getSocketTimeout();
    }

    @Override
    public void onSocketOpened() {
        m_retryPolicy.markSocketOpen();
    }

    /**
     * Probing runs on the calling thread. The resolver receives m_probedGateways itself and
     * narrows it in place. Any earlier resolver is interrupted, and because it checks that it is
     * still registered before setting m_resloveFinished, it cannot mark the new run finished.
     */
    @Override
    public void resolveHosts() {
        m_probedGateways = probeGateways();
        if (m_hotBackupAllowed) {
            synchronized (m_threadLock) {
                DumpableThread oldResolver = m_resolverThread;
                if (oldResolver != null) {
                    oldResolver.interrupt();
                }

                m_resloveFinished = false;
                m_resolverThread = new HostResolverThread(m_probedGateways);
                m_resolverThread.start();
            }
        }
    }

    /**
     * Wraps the index back to 0 once it has run past the end of the list.
     */
    @Override
    public void onConnectionAttempt() {
        m_attempts++;
        List<String> hostList = m_hostList;
        if (hostList != null && m_hostIndex >= hostList.size()) {
            m_hostIndex = 0;
        }
    }

    @Override
    public int getRetryAttempt() {
        return m_retryPolicy.getAttempt();
    }

    @Override
    public int getAttempts() {
        return m_attempts;
    }

    /**
     * notifyAll wakes a resolver thread blocked on the coverage lock, and a local broadcast tells
     * listeners in the app that the connection is back.
     */
    @Override
    public void networkStatusChanged(Context ctx, boolean connected) {
        synchronized (m_coverageLock) {
            m_coverage = connected;
            m_logger.log("ConnectionLogic:coverage=" + m_coverage, true);

            if (m_coverage) {
                m_coverageLock.notifyAll();
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("atws.CONNECTION_RESTORED_WEBVIEW_ACTION"));

                CommonUtils2.logDebug("BaseConnectLogic.networkStatusChanged. Reconnect to notification has been sent");
            }
        }
    }

    /**
     * notify wakes at most one thread waiting on m_loginLock. The login time recorded below is
     * what enables onReconnectionAttempt.
     */
    @Override
    public void onLogin() {
        synchronized (m_loginLock) {
            m_loginLock.notify();
        }

        m_attempts = DEFAULT_ATTEMPTS;
        m_loginTimeMillis = System.currentTimeMillis();
        ConnectionParams connectionParams = m_connectionParams;
        logConnectionEvent("onLogin", connectionParams);

        if (connectionParams == null) {
            return;
        }

        // StatusResult holds the port as code and the host as message, matching what parseHostPort
        // produces for comparison in buildHostList.
        m_lastConnectedHost = new StatusResult(connectionParams.getPort(), connectionParams.getHost());

        saveLastConnectedHost(connectionParams);

        // The condition reduces to: not a redirect host, and either hot backup already allowed or
        // not redirected. For example, with hot backup off and isRedirected true the else branch
        // runs, turns hot backup on, re-probes gateways and rebuilds the host list from index 0
        // before trying to ping.
        if (!connectionParams.isRedirectHost() && (m_hotBackupAllowed || m_hotBackupAllowed == isRedirected())) {
            startPingIfNeeded();
        } else {
            m_hotBackupAllowed = m_hotBackupAllowed || isRedirected();
            logHotBackupState();
            resolveHosts();
            m_hostList = getHostsFor(m_userType);
            m_hostIndex = 0;

            if (m_logger.extLogEnabled()) {
                m_logger.log("Connected to redirected host");
            }
            startPingIfNeeded();
        }
    }

    /**
     * Maps the redirect target for the edition, parses it with a default port of 4000, and builds
     * params flagged as a redirect host, which getReconnectDelay retries with no wait.
     */
    @Override
    public void onRedirection(String redirectHostPort) {
        m_logger.debug("ConnectionLogic.onRedirection() redirectHostPort=" + redirectHostPort);
        String mappedHost = correctHostForType(redirectHostPort, m_userType);

        m_logger.debug(" corrected=" + mappedHost);

        StatusResult ipPort = parseHostPort(mappedHost);
        m_connectionParams = createConnectionParams(m_serverName, ipPort.getMessage(), ipPort.getCode(), true, getLastConnectTime(), useSsl(), isSslEnabled());
        logConnectionEvent("onRedirect", m_connectionParams);
        m_logger.debug("  created new redirect connection params: " + m_connectionParams);
    }

    @Override
    public ConnectionParams getNextConnectionParams() {
        return nextConnectionParams(true);
    }

    public ConnectionParams createConnectionParams(String serverName, String serverIP, int port, boolean redirectHost, long lastConnectTime, boolean useSslPort, boolean sslEnabled) {
        return new ConnectionParams(serverName, serverIP, port, redirectHost, lastConnectTime, useSslPort, sslEnabled);
    }

    /**
     * Builds params for the current index first as a snapshot. The retry attempt rises only when
     * that host is the list's first host, so one retry round passes per visit to the main host.
     * The sticky counter then decides whether the index advances.
     */
    public final ConnectionParams nextConnectionParams(boolean incIndex) {
        ConnectionParams currentConnectionParams = getCurrentConnectionParams();

        if (incIndex) {
            m_attempts++;
        }

        if (isCurrentHostInList(currentConnectionParams)) {
            m_retryPolicy.increaseAttempt();
        }

        boolean currentHostFirst = m_hostIndex == 0;

        boolean stickyAttemptsInUse = m_stickyAttempts > 0;
        m_logger.debug("getNextConnectionParams() m_currentIndex=" + m_hostIndex + ", m_stickyAttempts=" + m_stickyAttempts);

        // Example: after onNSAuthorizationStart sets 5, calls one to four decrement to 4, 3, 2 and
        // 1 and stay on the host; the fifth reaches 0 and advances. With the count at 0 it drops
        // to -1, advances and resets to 0.
        m_stickyAttempts--;

        if (m_stickyAttempts <= 0) {
            m_hostIndex++; // increase index of the host to connect to

            m_stickyAttempts = DEFAULT_STICKY_ATTEMPTS;
            m_logger.debug(" increase to next host index " + m_hostIndex);
        } else {
            m_logger.debug(" continue attempts to the same sticky host. More stickyAttempts " + m_stickyAttempts);
        }

        // Captures the index before the rebuild, so hostIndexIncreased is true only when
        // getCurrentConnectionParams itself changed the index, by clamping it to 1 past the end or
        // by moving it to the last login host.
        int m_currentIndex = m_hostIndex;
        m_connectionParams = getCurrentConnectionParams();
        boolean hostIndexIncreased = m_hostIndex != m_currentIndex;
        boolean hostChangedOnIndexRecreation = currentConnectionParams != null && !currentConnectionParams.getHost().equals(m_connectionParams.getHost());
        m_logger.debug(" connectionParams: " + m_connectionParams + ", hostChanged=" + hostChangedOnIndexRecreation);

        // Positions 0 and 1 of a built list hold the same host. So when a sticky run started at
        // index 0 and just moved to 1 without a host change, the index skips once more. For
        // example, in [A, A, B] the move goes from A straight to B instead of retrying A.
        if (currentHostFirst && stickyAttemptsInUse && m_hostIndex != 0 && !hostChangedOnIndexRecreation) {
            m_logger.debug(" do not repeat " + STICKY_ATTEMPTS + " attempts to the same very first host");
            m_hostIndex++; // don't repeat initial host. We've already tried STICKY_ATTEMPTS attempts
            m_logger.debug(" increase to next host index " + m_hostIndex);
            m_connectionParams = getCurrentConnectionParams();
            m_logger.debug("  m_connectionParams: " + m_connectionParams);
        }

        // The subclass is told to switch only when the rebuild moved the index or produced a
        // different host than the snapshot.
        if (hostIndexIncreased || hostChangedOnIndexRecreation) { // connection host could also be changed without incrementing the index
            switchToHost(m_connectionParams.getHostPort());
        }

        return m_connectionParams;
    }

    /**
     * Compares the host part only, ignoring ports, against the first list entry; it is false when
     * either the params or the list is missing or empty.
     */
    public final boolean isCurrentHostInList(ConnectionParams currentConnectionParams) {
        List<String> hostList = m_hostList;
        String host = currentConnectionParams != null ? currentConnectionParams.getHost() : null;
        StatusResult firstHost = (hostList != null && !hostList.isEmpty()) ? parseHostPort(hostList.get(0)) : null;
        return host != null && firstHost != null && CommonUtils2.equalStrings(host, firstHost.getMessage());
    }

    public final void logConnectionEvent(String event, ConnectionParams params) {
        m_logger.log(event + " params:" + params, true);
    }

    /**
     * Next index wraps to 1 rather than 0 because position 0 repeats the first host.
     */
    public final void logCurrentAndNextHost() {
        int currentIndex = m_hostIndex;
        List<String> hostList = m_hostList;
        if (hostList != null) {
            int nextIndex = currentIndex + 1;
            if (nextIndex >= hostList.size()) {
                nextIndex = 1;
            }

            m_logger.log("CURRENT HOST:" + hostList.get(currentIndex) + " NEXT :" + hostList.get(nextIndex), true);

        } else {
            m_logger.err("BaseConnectLogic.logCurrentAndNextHost: connection list has been destroyed.");
        }
    }

    public final void logHotBackupState() {
        m_logger.log("HOT BACKUP:" + (m_hotBackupAllowed ? "ON" : "OFF"), true);
    }

    /**
     * pingNeeded is evaluated outside the lock, but the null check and thread start happen under
     * m_threadLock, so at most one ping thread is registered.
     */
    public final void startPingIfNeeded() {
        boolean pingNeeded = isHotBackupPingNeeded();
        m_logger.log("pingNeeded=" + pingNeeded + ", m_hotBackupAllowed=" + m_hotBackupAllowed + ", m_resloveFinished=" + m_resloveFinished + ", m_pingThread=" + m_pingThread + ", isLoggedIn=" + isLoggedIn(), true);

        synchronized (m_threadLock) {
            if (pingNeeded && isLoggedIn() && m_hotBackupAllowed && m_resloveFinished) {
                if (m_pingThread == null) {
                    m_pingThread = new HostPingThread(getBackupPingName(), getPaidHostList());
                    m_pingThread.start();
                }
            }
        }
    }

    public String getBackupPingName() {
        return "HB Ping";
    }

    /**
     * Lets the inner thread classes trigger the ping on the enclosing instance.
     */
    public static void startPingFor(final BaseConnectLogic basicConnectionLogic) {
        basicConnectionLogic.startPingIfNeeded();
    }

    public final List<String> getHostsFor(Edition userType) {
        return buildHostList(userType, false);
    }

    /**
     * With an explicit server host the list is that host twice. Otherwise the probed gateways for
     * the mapped edition are taken, with the last connected gateway moved first, and interleaved
     * so the first two hosts recur. For example, [A, B, C, D] becomes [A, A, B, A, C, B, D], and
     * [A] becomes [A, A]. quiet suppresses logging only.
     */
    public final List<String> buildHostList(Edition userType, boolean quiet) {
        List<String> combinedHostList = new ArrayList<String>();
        if (m_serverHost != null) {
            combinedHostList.add(m_serverHost);
            combinedHostList.add(m_serverHost);
        } else {
            userType = mapUserType(userType);
            List<String> gatewaysForPaidUser = m_probedGateways.get(userType);

            if (gatewaysForPaidUser == null) {
                gatewaysForPaidUser = new ArrayList<String>();
            }

            // When the stored list is empty it is filled in place from a fresh probe, so the list
            // kept in m_probedGateways gains those entries too.
            if (gatewaysForPaidUser.isEmpty()) {
                gatewaysForPaidUser.addAll(probeGateways().get(userType));
            }

            List<String> lastGoodHostFirst = new ArrayList<String>();
            if (m_lastConnectedHost != null) {
                for (int i = 0; i < gatewaysForPaidUser.size(); i++) {
                    String hostPort = gatewaysForPaidUser.get(i);
                    // The match uses parseHostPort, so an entry without a port compares as port
                    // 4000; each match is inserted at the front.
                    if (m_lastConnectedHost.equals(parseHostPort(hostPort))) {
                        lastGoodHostFirst.add(0, hostPort);
                    } else {
                        lastGoodHostFirst.add(hostPort);
                    }
                }
            } else {
                lastGoodHostFirst.addAll(gatewaysForPaidUser);
            }
            if (isVerboseLogging() && !quiet) {
                m_logger.log("Adjusted PGL=" + lastGoodHostFirst.toString(), true);
            }
            for (int i = 0; i < lastGoodHostFirst.size(); i++) {
                if (i < 2) {
                    if (i == 0) { // the first host is added twice
                        combinedHostList.add(lastGoodHostFirst.get(i));
                    }
                    combinedHostList.add(lastGoodHostFirst.get(i));

                } else {
                    // For i of 2 or more, entry 0 or 1 is repeated before entry i, alternating
                    // between them.
                    combinedHostList.add(lastGoodHostFirst.get(i % 2));
                    combinedHostList.add(lastGoodHostFirst.get(i));
                }
            }

        }
        if (!quiet) {
            m_logger.log(describeUsableConnections(combinedHostList), true);
        }
        return combinedHostList;
    }

    /**
     * Builds a fresh map on each call: the redirected host from configuration wins over the
     * default host, is corrected for the edition, and is expanded with backups when
     * isHotBackupAllowed is true.
     */
    public Map<Edition, List<String>> probeGateways() {
        Map<Edition, List<String>> probedGateways = new HashMap<Edition, List<String>>();
        for (ProbedHostConfig pair : getProbedHostConfigs()) {
            Edition type = pair.key;
            String redirectedHostPort = getRedirectedHost(pair.m_redirectionConfigKey);
            if (redirectedHostPort == null) {
                redirectedHostPort = pair.m_defaultHost;
            }
            List<String> expandedHosts = hostWithBackups(correctHostForType(redirectedHostPort, type), isHotBackupAllowed());
            probedGateways.put(type, expandedHosts);
        }

        return probedGateways;
    }

    /**
     * The main host is always first. When backups are allowed and the host is neither an IP
     * address nor already a backup, one "-hb1" name is inserted before the first dot, else before
     * the colon, else at the end. For example, "main.domain:4000" gives ["main.domain:4000",
     * "main-hb1.domain:4000"], and "main" gives ["main", "main-hb1"].
     */
    public static List<String> hostWithBackups(String hostsString, boolean allowHotBackup) {
        List<String> hosts = new ArrayList<String>();
        hosts.add(hostsString); // add mainHost
        if (allowHotBackup && !isIpAddress(hostsString) && !isHotBackupHost(hostsString)) {

            int dotIndex = hostsString.indexOf("."); // find separator between host name and domain name
            if (dotIndex == -1) {
                dotIndex = hostsString.indexOf(":");
            }

            if (dotIndex == -1) {
                dotIndex = hostsString.length();
            }

            int backupHostCount = 1;
            if (dotIndex != -1) {
                String host = hostsString.substring(0, dotIndex);
                String domain = hostsString.substring(dotIndex);

                for (int i = 0; i < backupHostCount; i++) {
                    String hb = host + "-hb" + String.valueOf(i + 1) + domain;
                    hosts.add(hb);
                }
            }
        }
        return hosts;
    }

    /**
     * Matches "-hb" anywhere in the string, including the domain or port part.
     */
    public static boolean isHotBackupHost(String host) {
        return host.indexOf("-hb") != -1;
    }

    /**
     * Measures how far index lies from the surrounding copies of the main host at position 0. It
     * counts the entries after the previous main-host copy (scanning back, or wrapping from the
     * list end if none is found) plus the entries from index up to and including the next copy
     * (wrapping to position 1). For example, in [A, A, B, A, C, B, D], index 2 gives 0 + 2 = 2 and
     * index 4 gives 0 + 4 = 4. Index 0, a null list or an index past the end gives 1.
     */
    public static int distanceToNextHost(List<String> hostList, int index, boolean newAttempt) {
        int distance = 1; // same index always has weight 1

        if (hostList == null || hostList.size() <= index) {
            return distance;
        }

        boolean backupHost = false;
        boolean mainHostBefore = false;
        int i = 0;

        if (index > 0) {
            distance = 0;
            String mainHost = hostList.get(0); // main host is always 0

            // With newAttempt the backward scan stops at position 1, so the main host at position
            // 0 does not count as a previous copy.
            for (i = index - 1; i >= (newAttempt ? 1 : 0); i--) {
                if (mainHost.equals(hostList.get(i))) {
                    mainHostBefore = true;
                    break;
                }
                distance++;
            }

            if (!mainHostBefore) {
                for (i = hostList.size() - 1; i > index; i--) {
                    if (mainHost.equals(hostList.get(i))) {
                        break;
                    }
                    distance++;
                }
            }

            for (i = index; i < hostList.size(); i++) {
                distance++;
                if (mainHost.equals(hostList.get(i))) {
                    backupHost = true;
                    break;
                }
            }

            if (!backupHost) {
                for (i = 1; i < index; i++) {
                    distance++;
                    if (mainHost.equals(hostList.get(i))) {
                        break;
                    }
                }
            }
        }

        // Keeps the result at least 1 so computeWait never receives zero.
        if (distance <= 0) {
            distance = 1;
        }

        return distance;
    }

    /**
     * Swaps between paired plain and SSL ports to match the params' SSL flag: 4000 and 4001, 17000
     * and 17001, 17020 and 17021. Other ports pass through unchanged, and a change is logged.
     */
    public static int correctPort(ConnectionParams connectionParams) {
        int port = connectionParams.getPort();
        boolean ssl = connectionParams.isSsl();
        int correctedPort;
        if (ssl) {
            if (port == 4000) {
                correctedPort = 4001;
            } else if (port == 17000) {
                correctedPort = 17001;
            } else if (port == 17020) {
                correctedPort = 17021;
            } else {
                correctedPort = port;
            }
            if (correctedPort != port) {
                Log2.debug(String.format("port mismatch: changed %s to SSL port %s", Integer.valueOf(port),
                        Integer.valueOf(correctedPort)));
            }
        } else {
            if (port == 4001) {
                correctedPort = 4000;
            } else if (port == 17001) {
                correctedPort = 17000;
            } else if (port == 17021) {
                correctedPort = 17020;
            } else {
                correctedPort = port;
            }
            if (correctedPort != port) {
                Log2.debug(String.format("port mismatch: changed %s to non-SSL port %s", Integer.valueOf(port),
                        Integer.valueOf(correctedPort)));
            }
        }
        return correctedPort;
    }

    /**
     * Returns a new list copied from the PRODUCTION probed gateways; m_probedGateways must hold
     * that entry, or addAll receives null.
     */
    public List<String> getPaidHostList() {
        List<String> result = new ArrayList<String>();
        result.addAll(m_probedGateways.get(Edition.PRODUCTION));
        return result;
    }

    /**
     * Keeps entry 0 of each edition's list unchecked and keeps any later entry only if its host
     * part resolves to a valid address. The filtered list is written back into the shared map, and
     * m_hostList is rebuilt when the edition is the current one.
     */
    public class HostResolverThread extends DumpableThread {
        public final Map<Edition, List<String>> m_gatewaysToResolve;

        public HostResolverThread(Map<Edition, List<String>> gatewaysToResolve) {
            super("DNS Resolver");
            m_gatewaysToResolve = gatewaysToResolve;
        }

        @Override
        public void runTarget() {
            m_logger.log("Host resolver started", true);
            List<String> resolvedHosts = new ArrayList<String>();
            List<String> unresolvedHosts = new ArrayList<String>();
            ResolvedHost hijackedAddress = null;
            // Resolves a fixed name once per run; any address it returns becomes the reference
            // that isAddressValid rejects matches against.
            if (m_gatewaysToResolve.size() > 0) {
                hijackedAddress = resolveAddress("gw1-hb99.gateway.example");
            }

            if (hijackedAddress != null) {
                m_logger.log("Hijacked address:" + hijackedAddress, true);
            }
            boolean finished = false;
            for (Edition userType : m_gatewaysToResolve.keySet()) {
                List<String> hostList = m_gatewaysToResolve.get(userType);
                List<String> filteredHostList = new ArrayList<String>();
                if (!hostList.isEmpty()) {
                    filteredHostList.add(hostList.get(0));
                }
                for (int i = 1; i < hostList.size(); i++) {
                    if (!isAlive() || !isRunning()) {
                        m_logger.log("Host resolver interrupted", true);
                        finished = true;
                        break;
                    }
                    String hostPort = hostList.get(i);
                    // Results are cached across editions, so a host listed under several editions
                    // is resolved once and an unresolved one is dropped everywhere.
                    if (resolvedHosts.contains(hostPort)) {
                        filteredHostList.add(hostPort);
                        continue;
                    }

                    if (unresolvedHosts.contains(hostPort)) {
                        continue;
                    }

                    StatusResult ipPort = parseHostPort(hostPort);
                    // Only the host part of ipPort reaches resolveAddress, so the port adjustment
                    // does not affect resolution.
                    boolean sslHost = isSslHost(hostPortToString(ipPort));
                    ipPort = withSslPort(ipPort, sslHost);
                    // Blocks once until networkStatusChanged reports coverage; an interrupt during
                    // the wait ends the whole run, like the liveness check above.
                    synchronized (m_coverageLock) {
                        if (!m_coverage) {
                            try {
                                m_logger.log("No connection, waiting till restored", true);
                                m_coverageLock.wait(); // waits until the network is restored
                            } catch (InterruptedException e) {
                                finished = true;
                                m_logger.log("Host resolver interrupted", true);
                                break;
                            }
                        }
                    }
                    ResolvedHost resolvedHost = resolveAddress(ipPort.getMessage());
                    if (resolvedHost != null && isAddressValid(resolvedHost, hijackedAddress)) {
                        resolvedHosts.add(hostPort);
                        filteredHostList.add(hostPort);
                    } else {
                        unresolvedHosts.add(hostPort);
                    }
                }
                // An interrupted edition is not written back, while editions finished earlier keep
                // their filtered lists.
                if (finished) {
                    break;
                }
                m_gatewaysToResolve.put(userType, filteredHostList);
                if (m_userType == userType) {
                    m_hostList = getHostsFor(m_userType);
                }
            }
            // Only a resolver that ran to the end and is still the registered one marks resolution
            // finished. startPingFor is called either way, so a stale resolver still triggers a
            // ping check that fails while the newer resolver is unfinished.
            if (isAlive() && isRunning()) {
                synchronized (m_threadLock) {
                    if (m_resolverThread == this) {
                        m_resloveFinished = true;
                        m_logger.log("Host resolver finished:\n" + describeGateways(m_gatewaysToResolve), true);
                    }
                }
                startPingFor(BaseConnectLogic.this);
            }
        }
    }

    /**
     * Rejects addresses shorter than 4 bytes, all-zero addresses, and addresses whose first three
     * bytes match the probed address. Any non-zero byte, including one above 127 that reads as
     * negative, clears allZeros.
     */
    public static boolean isAddressValid(ResolvedHost address, ResolvedHost hijackedAddress) {
        boolean valid = false;
        if (address == null || address.getAddress().length < 4) {
            return false;
        }

        boolean checkHijack = hijackedAddress != null && hijackedAddress.getAddress().length > 3;

        boolean allZeros = true;
        byte[] val = address.getAddress();
        byte[] hijacked = hijackedAddress == null ? null : hijackedAddress.getAddress();

        for (int i = 0; i < val.length; i++) {
            if (allZeros && val[i] != 0) {
                allZeros = false;
            }

            if (checkHijack && i < 3) {
                if (val[i] != hijacked[i]) {
                    checkHijack = false;
                }
            }

            // Stops scanning once the address is known to be non-zero and not matching the
            // reference.
            if (!allZeros && !checkHijack) {
                break;
            }
        }

        if (allZeros) {
            Log2.logInfo("All zeros host detected:" + address, true);
        }

        if (checkHijack) {
            Log2.logInfo("Hijacked host detected:" + address + " hijacked host:" + hijackedAddress, true);
        }

        valid = !allZeros && !checkHijack;

        if (valid) {
            Log2.logInfo("Address is valid:" + address, true);
        }
        return valid;
    }

    /**
     * With SSL the result is always port 4001, even from 17020. Without SSL only 4001 is turned
     * back into 4000, so 17020 stays as it is. A new StatusResult is returned only when the port
     * changes.
     */
    public static StatusResult withSslPort(StatusResult ipPort, boolean sslNeeded) {
        int port = ipPort.getCode();
        if (sslNeeded) {
            if (port != 4001) {
                return new StatusResult(4001, ipPort.getMessage());
            }
        } else if (!sslNeeded) {
            if (port == 4001) {
                return new StatusResult(4000, ipPort.getMessage());
            }
        }
        return ipPort;
    }

    /**
     * Returns null when InetAddress cannot resolve the name; the third ResolvedHost argument is
     * always 0 here.
     */
    public ResolvedHost resolveAddress(String originalHostPort) {

        try {
            InetAddress inetAddress = InetAddress.getByName(originalHostPort);
            if (inetAddress != null) {
                return new ResolvedHost(inetAddress.getHostName(), inetAddress.getAddress(), 0);
            }
        } catch (UnknownHostException e) {
            m_logger.log("Host not found(ex):" + originalHostPort, true);
        }
        return null;
    }

    /**
     * Waits about 10 s, marks every host after the first as Unknown with its port set by useSsl,
     * and runs up to three ping rounds on the hosts not yet Up. After another wait it reports the
     * non-Up hosts through replaceHost and refreshConnection, but only if the client is still
     * connected and logged in and the base host still qualifies. It then unregisters itself.
     */
    public class HostPingThread extends DumpableThread {
        public final List<String> m_hostsToPing;

        public HostPingThread(final String name, List<String> hostsToPing) {
            super(name);
            m_hostsToPing = hostsToPing;
        }

        @Override
        public void runTarget() {
            m_logger.log("Host ping started. hostsToPing=" + m_hostsToPing, true);

            final Random r = new Random(); // adds up to one second of random jitter to each wait

            boolean finished = sleepJittered(DNS_RETRY_DELAY, "before ping", r);
            if (finished) {
                return;
            }

            // Values are the strings "Unknown", "Up" or "Down"; only "Up" counts as reachable in
            // later checks.
            Hashtable hostsStatus = new Hashtable();

            int size = m_hostsToPing.size();

            boolean sslHost = useSsl();

            String baseHost = null;

            for (int i = 0; i < size; i++) {
                String hostPort = m_hostsToPing.get(i);

                // The first entry is the main host; it is not pinged and is kept only for the
                // final check.
                if (i == 0) {
                    baseHost = hostPort;
                } else {
                    StatusResult ipPort = withSslPort(parseHostPort(hostPort), sslHost);
                    hostsStatus.put(ipPort, "Unknown");
                }
            }
            // A round returns true when it is interrupted or when no host is left that is not Up,
            // which ends the loop early; with a single-entry list the first round ends it at once.
            for (int i = 0; i < 3; i++) {
                finished = runPingAttempt(i, hostsStatus, r);
                if (finished) {
                    break;
                }
            }
            m_logger.log("hostsStatus after iterations=" + hostsStatus, true);

            if (isAlive() && isRunning()) {
                finished = sleepJittered(DNS_RETRY_DELAY, "after ping", r);
                if (finished) {
                    return;
                }

                String unresolved = describeUnresolved(hostsStatus);
                m_logger.log("Unresolved hosts:" + unresolved, true);
                List<String> paidHosts = getPaidHostsOf(BaseConnectLogic.this);
                boolean isLogin = isConnected();
                boolean isLoggedIn = isLoggedIn();
                // The paid list is read again here because the resolver may have narrowed it
                // during the pings.
                boolean isBaseHostInPaidList = paidHosts != null && paidHosts.contains(baseHost);

                StatusResult baseHostPort = parseHostPort(baseHost);
                StatusResult curHostPort = withSslPort(baseHostPort, sslHost);

                // The port check passes only when withSslPort leaves the base port unchanged. For
                // example, "h:4000" with SSL becomes 4001 and is skipped. replaceHost receives an
                // empty string when every backup came up.
                if (isLogin && isLoggedIn && isBaseHostInPaidList && baseHostPort.getCode() == curHostPort.getCode()) {
                    replaceHost(unresolved, baseHost);
                    refreshConnection();
                } else {
                    m_logger.log("Unresolved hosts status was ommitted due to connected=" + isLogin + " loggedIn=" + isLoggedIn + " baseHostStillInList=" + isBaseHostInPaidList + " Base Host port =" + baseHostPort.getCode() + " Cur. Base Host port(Use SSL)=" + curHostPort.getCode(), true);
                }
            }

            // Clears the registration only if it still points to this thread, so a newer ping
            // thread is not unregistered.
            synchronized (m_threadLock) {
                if (getPingThreadOf(BaseConnectLogic.this) == this) {
                    setPingThreadOf(BaseConnectLogic.this, null);
                }
            }

            m_logger.log("Host ping finished", true);
        }

        /**
         * Joins the host:port of every entry not marked Up with commas, in the table's enumeration
         * order.
         */
        public final String describeUnresolved(Hashtable hostsStatus) {
            StringBuffer result = new StringBuffer();
            Enumeration keys = hostsStatus.keys();
            int i = 0;
            StatusResult key;
            String status;
            while (keys.hasMoreElements()) {
                key = (StatusResult) keys.nextElement();
                status = (String) hostsStatus.get(key);
                if (!status.equals("Up")) {
                    if (i != 0) {
                        result.append(",");
                    }
                    result.append(hostPortToString(key));
                    i++;
                }
            }

            String unresolved = result.toString();
            return unresolved;
        }

        /**
         * The iteration thread works on a copy holding only the non-Up entries. After about 25 s
         * (10000 × 5 / 2, plus or minus jitter), results are merged back only if that thread has
         * ended and no per-host ping is still running. Otherwise the round's results are
         * discarded, and late writes land only in the copy.
         */
        public final boolean runPingAttempt(final int iterationCount, Hashtable hostsStatus, Random r) {
            Hashtable hostsToPing = copyUnresolved(hostsStatus);

            m_logger.log("Host ping attempt=" + iterationCount + ", hosts: " + hostsToPing, true);

            if (hostsToPing.isEmpty()) {
                return true;
            }

            HostPingIterationThread pingIterationThrd = new HostPingIterationThread(iterationCount, hostsToPing);
            pingIterationThrd.start();
            boolean finished = sleepJittered(DNS_RETRY_DELAY * 5 / 2, "attempt " + iterationCount, r);

            if (finished) {
                pingIterationThrd.interrupt();
            } else {
                if (pingIterationThrd.isAlive()) {
                    pingIterationThrd.interrupt();
                } else {
                    if (pingIterationThrd.isIdle()) {
                        for (Enumeration keys = hostsToPing.keys(); keys.hasMoreElements();) {
                            Object key = keys.nextElement();
                            hostsStatus.put(key, hostsToPing.get(key));
                        }
                    }
                }
            }
            return finished;
        }

        /**
         * Adds an offset from -1000 to 999 ms, so a 10000 ms request sleeps between 9000 and 10999
         * ms. It returns true when interrupted; sleep clears the thread's interrupt status when it
         * throws.
         */
        public final boolean sleepJittered(long time, final String timeTag, final Random r) {
            boolean finished = false;

            try {
                final long sleep = time + (r.nextInt(2000) - 1000);
                m_logger.log("wait " + timeTag + " for " + sleep + " ms", true);
                Thread.sleep(sleep);
            } catch (InterruptedException e) {
                finished = true;
                m_logger.log("Host ping interrupted at " + timeTag + " wait", true);
            }
            return finished;
        }

        /**
         * Builds a new table holding the entries whose status is anything but "Up".
         */
        public Hashtable copyUnresolved(Hashtable hostsStatus) {
            Hashtable hostsToPing = new Hashtable();
            {
                for (Enumeration keys = hostsStatus.keys(); keys.hasMoreElements();) {
                    Object key = keys.nextElement();
                    String value = (String) hostsStatus.get(key);
                    if (!value.equals("Up")) {
                        hostsToPing.put(key, value);
                    }
                }
            }
            return hostsToPing;
        }
    }

    /**
     * One ping round. m_running counts pings in progress so runPingAttempt can tell whether
     * results are complete; it is changed only while holding the m_hostsStatus monitor.
     */
    public class HostPingIterationThread extends DumpableThread {
        public final int m_iterationCount;
        public final Hashtable m_hostsStatus;
        public int m_running;

        public HostPingIterationThread(int iterationCount, Hashtable hostsStatus) {
            super("HB Ping iteration " + iterationCount);
            m_iterationCount = iterationCount;
            m_hostsStatus = hostsStatus;
        }

        @Override
        public void runTarget() {
            m_logger.log("Host ping iteration " + m_iterationCount + " started", true);
            for (Enumeration keys = m_hostsStatus.keys(); keys.hasMoreElements();) {
                final StatusResult hostPort = (StatusResult) keys.nextElement();

                if (m_hostsStatus.get(hostPort).equals("Up")) {
                    continue;
                }

                // With more than one host each is pinged on its own thread in parallel, and those
                // threads do not check for interruption. A single host is pinged inline, and only
                // while this thread is still running.
                if (m_hostsStatus.size() > 1) {
                    m_logger.log("starting thread to ping " + hostPort + "...", true);
                    new DumpableThread("HB Ping iteration " + m_iterationCount + " " + hostPort.getMessage()) {
                        @Override
                        public void onUncaught(Throwable t) {
                            m_logger.err("Host ping iteration " + m_iterationCount + " - Pinging " + hostPort.getMessage() + ":" + hostPort.getCode() + " error: " + t, t);
                        }

                        @Override
                        public void runTarget() {
                            pingHost(hostPort);
                        }
                    }.start();
                } else {
                    if (isAlive() && isRunning()) {
                        pingHost(hostPort);
                    } else {
                        m_logger.log("Host ping iteration " + m_iterationCount + " interrupted", true);
                        break;
                    }
                }
            }
        }

        /**
         * Without coverage it records nothing, so the host keeps its previous status.
         */
        public final void pingHost(StatusResult hostPort) {
            synchronized (m_hostsStatus) {
                m_running++;
            }
            if (!m_coverage) {
                m_logger.log("Host ping iteration " + m_iterationCount + " stopped - No connection", true);
                return;
            }
            boolean hostAvailable = BaseConnectLogic.this.isHostAvailable(hostPort);
            m_logger.log("Host ping iteration " + m_iterationCount + " - Pinging " + hostPort.getMessage() + ":" + hostPort.getCode() + "=" + hostAvailable, true);
            // Hashtable.put is synchronized, so the parallel ping threads can write results
            // concurrently.
            m_hostsStatus.put(hostPort, hostAvailable ? "Up" : "Down");
            synchronized (m_hostsStatus) {
                m_running--;
            }
        }

        public final boolean isIdle() {
            synchronized (m_hostsStatus) {
                return m_running == 0;
            }
        }
    }

    /**
     * key is the edition; m_defaultHost is used by probeGateways when the redirect configuration
     * key has no value.
     */
    public static class ProbedHostConfig {
        public final Edition key;
        public final String m_redirectionConfigKey;
        public final String m_defaultHost;

        public ProbedHostConfig(Edition key, String redirectionConfigKey, String defaultHost) {
            this.key = key;
            m_redirectionConfigKey = redirectionConfigKey;
            m_defaultHost = defaultHost;
        }

        public String getRedirectionConfigKey() {
            return m_redirectionConfigKey;
        }

        @Override
        public String toString() {
            return "ProbedHostConfig [m_key=" + key + ", m_redirectionConfigKey=" + m_redirectionConfigKey + ", m_defaultHost=" + m_defaultHost + "]";
        }
    }

    public abstract ProbedHostConfig[] getProbedHostConfigs();

    /** Shows the connection status; the base shows none, as its default logic does. */
    @Override
    public void onConnectionStatus(String status, String explanation, long authorizationDelay) {
    }

    /** Keeps the credentials a connection received; the base keeps none. */
    public void saveCredentials(String usrPwd, String dataTemplate, long validityTime) {
    }

    /**
     * Timestamp compared against the current time in isHotBackupPingNeeded.
     */
    public abstract long getLastHotBackupCheck();

    public abstract boolean isHotBackupEnabled();

    public abstract boolean isLoggedIn();

    /**
     * True when more than 86,400,000 ms (24 hours) have passed since the last hot-backup check and
     * hot backup is enabled.
     */
    public final boolean isHotBackupPingNeeded() {
        return System.currentTimeMillis() - getLastHotBackupCheck() > 86400000L && isHotBackupEnabled();
    }

    public abstract long getLastConnectTime();

    public abstract void persistLastHost(String lastLoginHost);

    public abstract boolean useSsl();

    public abstract boolean isSslEnabled();

    public abstract boolean isHostSwitchable(String hostPort);

    public abstract String getLastLoginHost();

    public abstract boolean isConnected();

    public abstract void switchToHost(String hostPort);

    /**
     * Persists the host name only, without the port, and clears the flag so the next build moves
     * the index to that host again.
     */
    public void saveLastConnectedHost(final ConnectionParams connectionParams) {
        String lastLoginHost = connectionParams.getHost();
        m_logger.log("saving lastConnectedHost: " + lastLoginHost, true);

        persistLastHost(lastLoginHost);
        m_lastLoginHostSet = false;
    }

    public final ConnectionParams getCurrentConnectionParams() {
        return buildConnectionParams(false, m_userType);
    }

    /**
     * Rebuilds the list when none exists or when an explicit server host is missing from it. The
     * index comes from m_hostIndex, may be replaced by the persisted last login host, and is
     * clamped to 1 past the end, since position 0 repeats the first host. Outside registerMode the
     * chosen index is stored back.
     */
    public final ConnectionParams buildConnectionParams(boolean registerMode, Edition userType) {
        List<String> hostList = m_hostList;

        if (hostList == null || CommonUtils2.isNotBlank(m_serverHost) && !hostList.contains(m_serverHost)) {
            hostList = buildHostList(userType, registerMode);
            m_hostList = hostList;
        }

        int index = m_hostIndex;
        index = selectLastHostIndex(index, hostList, registerMode);

        if (index >= hostList.size()) {
            index = 1;
        }

        if (!registerMode) {
            m_hostIndex = index;
        }

        String connectionHostPort = hostList.get(index);

        // Entries are corrected for the edition unless an explicit server host with its own port
        // is set. For example, "hostx" (parsed with default -1) is corrected, while "hostx:4001"
        // is used as listed.
        StatusResult ipPort = !CommonUtils2.isNotBlank(m_serverHost) || parseHostPortWithDefault(m_serverHost, -1).getCode() == -1 ? parseHostPort(correctHostForType(connectionHostPort, userType)) : parseHostPort(connectionHostPort);

        if (!registerMode) {
            logCurrentAndNextHost();
        }

        ConnectionParams connectionParams = createConnectionParams(m_serverName, ipPort.getMessage(), ipPort.getCode(), false, getLastConnectTime(), useSsl(), isSslEnabled());
        logConnectionEvent(registerMode ? "Create lookupOnly" : "Create", connectionParams);
        return connectionParams;
    }

    /**
     * Matches the persisted host by exact string against the list entries. In registerMode the
     * flag stays unset, so a later real build still applies it. Outside registerMode the flag is
     * set once a non-blank host is read, even if it was not found.
     */
    public int selectLastHostIndex(int index, List<String> hostList, boolean registerMode) {
        if (!m_lastLoginHostSet) {
            String lastHost = getLastLoginHost();
            if (CommonUtils2.isNotBlank(lastHost)) {
                int hostIndex = hostList.indexOf(lastHost);
                if (hostIndex != -1) {
                    if (!registerMode) {
                        m_logger.log(" lastLoginHost=" + lastHost + ", connection index updated to last connected host: " + hostIndex);
                    }
                    index = hostIndex;
                }
                if (!registerMode) {
                    m_lastLoginHostSet = true;
                }
            }
        }
        return index;
    }

    /**
     * Opens a plain TCP socket with a 5000 ms connect timeout. It returns true only if the connect
     * succeeds, and the socket is closed in every case.
     */
    public static boolean canConnect(final String serverName, final StatusResult ipPort, boolean sslHost) {
        ConnectionParams pair = new ConnectionParams(serverName, ipPort.getMessage(), ipPort.getCode(), sslHost, false);
        Socket socket = null;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(pair.getHost(), pair.getPort()), 5000);
            return true;
        } catch (final IOException e) {
            return false;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (final IOException ioe) {
                    // ignore
                }
            }
        }
    }

    /**
     * Formats each edition as "[TYPE:host;host;]" on its own line, in the map's key order.
     */
    public static String describeGateways(Map<Edition, List<String>> gatewaysToResolve) {
        StringBuffer hostListDesc = new StringBuffer();
        for (Edition type : gatewaysToResolve.keySet()) {
            List<String> hostsForType = gatewaysToResolve.get(type);
            hostListDesc.append("[" + type + ":");
            for (int i = 0; i < hostsForType.size(); i++) {
                hostListDesc.append(hostsForType.get(i)).append(";");
            }
            hostListDesc.append("]\n");
        }
        return hostListDesc.toString();
    }

    public static boolean isIpAddress(String hostname) {
        List<String> parts = Arrays.asList(parseHostPort(hostname).getMessage().split("\\."));
        if (parts.size() != 4) {
            return false;
        }
        for (String s : parts) {
            try {
                int i = Integer.parseInt(s);
                if (i < 0 || i > 255) {
                    return false;
                }
            } catch (NumberFormatException nfe) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns an empty string for a null or empty list, so callers can append the result
     * unconditionally.
     */
    public static String describeUsableConnections(List<String> hostList) {
        StringBuffer buffer = new StringBuffer();
        if (hostList != null && hostList.size() > 0) {
            buffer.append("Usable connections:");
            buffer.append('\n');
            for (int i = 0; i < hostList.size(); i++) {
                buffer.append(hostList.get(i));
                buffer.append('\n');
            }
        }
        return buffer.toString();
    }

    public static StatusResult parseHostPort(String hostPort) {
        return parseHostPortWithDefault(hostPort, 4000);
    }

    /**
     * Splits at the first colon unless it is at position 0, and reads the port up to an optional
     * ';'. For example, "h:4001;x" gives port 4001 and host "h", while ":4000" is taken whole as
     * the host with the default port. A non-numeric port throws NumberFormatException.
     */
    public static StatusResult parseHostPortWithDefault(String hostPort, int defaultPort) {
        int code;
        int idx = hostPort.indexOf(':');
        if (idx > 0) {
            String h = hostPort.substring(0, idx);
            String sCode = hostPort.substring(idx + 1);
            int idxComma = sCode.indexOf(';');
            if (idxComma > 0) {
                String s = sCode.substring(0, idxComma).trim();
                code = Integer.valueOf(s).intValue();
            } else {
                code = Integer.valueOf(sCode.trim()).intValue();
            }
            hostPort = h;
        } else {
            code = defaultPort;
        }
        StatusResult hp = new StatusResult(code, hostPort);
        return hp;
    }

    /**
     * "name@host[:port]" sets both name and host, with the host possibly replaced through the
     * alias table; "host:port" keeps the default name; any other non-blank text is a bare server
     * name with no host; blank restores the defaults. An '@' at position 0 does not count as a
     * separator.
     */
    public final void applyServerString(String serverString) {
        if (CommonUtils2.isNotBlank(serverString)) {
            int idx = serverString.indexOf('@');
            if (idx > 0) {
                m_serverName = serverString.substring(0, idx);
                m_serverHost = serverString.substring(idx + 1);
                String alias = m_serverHost.trim().toLowerCase();

                // The alias lookup runs on the trimmed, lowercased host, and a matched alias keeps
                // the port given in the server string.
                HostAlias hostAlias = HostAlias.resolveAlias(alias);
                if (hostAlias != HostAlias.NOT_FOUND) {
                    m_serverHost = hostAlias.m_host + (CommonUtils2.isNotBlank(hostAlias.m_port) ? ":" + hostAlias.m_port : "");
                }
            } else if (serverString.indexOf(':') > 0) {
                m_serverName = getDefaultServerName();
                m_serverHost = serverString;
            } else {
                m_serverName = serverString;
                m_serverHost = null;
            }
        } else {
            m_serverName = getDefaultServerName();
            m_serverHost = null;
        }
    }

    public abstract void refreshConnection();

    public abstract void replaceHost(String unresolved, String baseHost);

    /**
     * Picks which edition's probed gateways buildHostList uses.
     */
    public abstract Edition mapUserType(Edition userType);

    public abstract boolean isVerboseLogging();

    public abstract boolean isRedirected();

    /**
     * A null result makes probeGateways fall back to the config's default host.
     */
    public abstract String getRedirectedHost(String ckey);

    public abstract boolean isHostAvailable(StatusResult hostPort);

    public abstract boolean isSslHost(String hostPort);

    /**
     * Applied to redirect targets, probed hosts and list entries before they are parsed.
     */
    public abstract String correctHostForType(String masterHost, Edition userType);

    /**
     * Overridable; probeGateways reads it to decide whether to add backup hosts.
     */
    public boolean isHotBackupAllowed() {
        return m_hotBackupAllowed;
    }

    public static String hostPortToString(StatusResult pair) {
        return pair.getMessage() + ":" + String.valueOf(pair.getCode());
    }

    /**
     * Static accessors that read or write instance fields directly without locking; the setters
     * return the value they store.
     */
    public static List<String> getHostsOf(BaseConnectLogic basicConnectLogic, Edition type) {
        return basicConnectLogic.getHostsFor(type);
    }

    public static List<String> getPaidHostsOf(BaseConnectLogic basicConnectLogic) {
        return basicConnectLogic.getPaidHostList();
    }

    public static DumpableThread getPingThreadOf(BaseConnectLogic basicConnectLogic) {
        return basicConnectLogic.m_pingThread;
    }

    public static DumpableThread setPingThreadOf(BaseConnectLogic that, DumpableThread pingThread) {
        that.m_pingThread = pingThread;
        return pingThread;
    }

    public static Object getThreadLockOf(BaseConnectLogic basicConnectLogic) {
        return basicConnectLogic.m_threadLock;
    }

    public static boolean setResolveFinishedOf(BaseConnectLogic that, boolean resolveFinished) {
        that.m_resloveFinished = resolveFinished;
        return resolveFinished;
    }

    public static Logger getLoggerOf(BaseConnectLogic basicConnectLogic) {
        return basicConnectLogic.m_logger;
    }

    public static Object getCoverageLockOf(BaseConnectLogic basicConnectLogic) {
        return basicConnectLogic.m_coverageLock;
    }

    public static boolean isCoverageOf(BaseConnectLogic basicConnectLogic) {
        return basicConnectLogic.m_coverage;
    }

    public static Edition getUserTypeOf(BaseConnectLogic basicConnectLogic) {
        return basicConnectLogic.m_userType;
    }

    public static List<String> setHostListOf(BaseConnectLogic that, List<String> hostList) {
        that.m_hostList = hostList;
        return hostList;
    }

    public static DumpableThread getResolverThreadOf(BaseConnectLogic basicConnectLogic) {
        return basicConnectLogic.m_resolverThread;
    }

    public static String describeGatewaysOf(Map<Edition, List<String>> gatewaysToResolve) {
        return describeGateways(gatewaysToResolve);
    }

    /**
     * resolveAlias stores the port of the latest match in the shared enum constant, so m_port is
     * meaningful only right after the call, as applyServerString uses it.
     */
    public enum HostAlias {
        NOT_FOUND("", ""), INT_TLN("int.tln", "proxy1.internal.example"), INT_BUD("int.bud", "10.55.30.23"), INT_QA_BUD("int-qa.bud", "10.55.16.66"), ;
        public String m_port;

        public final String m_alias;
        public final String m_host;

        HostAlias(String alias, String host) {
            m_alias = alias;
            m_host = host;
        }

        public static HostAlias resolveAlias(String serverHost) {
            if (CommonUtils2.isNotBlank(serverHost)) {
                for (HostAlias alias : values()) {
                    if (alias == NOT_FOUND) {
                        continue;
                    }
                    String currentServerHost = null;
                    String hostName;
                    // The text after the colon becomes the port; with no colon the port is null
                    // and applyServerString appends none.
                    if (serverHost.contains(":")) {
                        final String[] split = serverHost.split("\\:");
                        hostName = split[0];
                        currentServerHost = split[1];
                    } else {
                        hostName = serverHost;
                    }
                    if (alias.m_alias.equalsIgnoreCase(hostName)) {
                        alias.m_port = currentServerHost;
                        return alias;
                    }
                }
            }
            return NOT_FOUND;
        }
    }

    /**
     * Rejects a null key or value so equals, hashCode and toString can use both without null
     * checks.
     */
    public abstract static class KeyValuePair<T, U> {
        public T key;
        public U value;

        public KeyValuePair(T key, U value) {
            if (key == null) {
                throw new IllegalArgumentException("Key is null");
            }
            if (value == null) {
                throw new IllegalArgumentException("Value 1 is null");
            }
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            // Any KeyValuePair subclass can be equal to another if both key and value match.
            if (!(o instanceof KeyValuePair)) {
                return false;
            }
            KeyValuePair that = (KeyValuePair) o;
            final boolean equalValue2 = CommonUtils2.equalObjects(this.key, that.key);
            final boolean equalsValue1 = CommonUtils2.equalObjects(this.value, that.value);
            return equalValue2 && equalsValue1;
        }

        @Override
        public int hashCode() {
            // Combines key hash plus 17 times the value hash, consistent with equals comparing
            // both.
            return this.key.hashCode() + this.value.hashCode() * 17;
        }

        @Override
        public String toString() {
            return this.key.toString() + " [" + this.value.toString() + "]";
        }
    }

    /**
     * In the option lists the key is the server string and the value is the label shown for it.
     */
    public static class HostOption extends KeyValuePair<String, String> {

        public HostOption(String key, String value) {
            super(key, value);
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }
}
