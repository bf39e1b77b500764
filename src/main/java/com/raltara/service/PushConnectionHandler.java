package com.raltara.service;

import android.content.Context;

import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.connect.AuthTimeoutMonitor;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionListener;
import com.connection.connect.ConnectionLogic;
import com.connection.connect.ConnectionParams;
import com.connection.connect.ConnectionState;
import com.connection.connect.DisconnectReason;
import com.connection.connect.Edition;
import com.connection.connect.Message2;
import com.connection.connect.MessageDispatcher;
import com.connection.connect.MessageQueue;
import com.connection.connect.MessageWriter;
import com.raltara.PushRegistrar;
import com.raltara.PushRegistrationHost;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.connection.logic.BaseRequest;
import base.ValueList;
import app.text.AuthError;
import app.text.Log2;

import atws.shared.fyi.FyiNotificationLogic;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owner of one push connection: it holds the push configuration, the connection that its
 * PushDispatcher reads and sends on, and the ids of the push requests already acknowledged, and it
 * follows what the dispatcher reports until the connection goes down.
 */
public class PushConnectionHandler {
    private static final String LOG_PREFIX = "PushConnectionHandler.";

    /** The push connection that the push job opened last (ApplicationHolder.getPushService). */
    private static volatile PushConnectionHandler s_current;

    private final ConnectParams m_config;
    private volatile Connection m_connection;
    private volatile boolean m_started;
    /** Ids of the recent push requests, oldest first. */
    private volatile List<String> m_peerList = new ArrayList<>();

    public PushConnectionHandler(ConnectParams config) {
        m_config = config;
    }

    public static PushConnectionHandler getCurrent() {
        return s_current;
    }

    /**
     * The push job's work: registers the device at the push service farm (PushRegistrar), which
     * answers the endpoint and its URL "raltara://host:port@endpoint", and opens the push
     * connection to that host with the endpoint URL as its token; its PushDispatcher does the
     * secure connect and the logon.
     */
    public static PushConnectionHandler open(String farm, String device, String logonId) throws IOException {
        PushRegistrar.RegistrationResult reg = PushRegistrar.register(new PushRegistrationHost(farm, null), device, null, device);
        if (reg.getError() != null) {
            PushJobSchedulerService.logFlagged("registration failed: " + reg.getError(), true, LOG_PREFIX);
            return null;
        }
        String hostPort = reg.getEndpointUrl().substring("raltara://".length(), reg.getEndpointUrl().indexOf('@'));
        LoadedTokenData token = new LoadedTokenData(reg.getEndpointUrl(),
            new TokenByteData(reg.getSharedKey().toByteArray(), TokenByteData.ENCRYPTION.PC_READY), XYZSessionTokenType.SST_TOKEN);
        PushConnectionHandler handler = new PushConnectionHandler(new ConnectParams().setHost(hostPort).setToken(token)
            .setDevice(device).setLogonId(logonId));
        int colon = hostPort.lastIndexOf(':');
        ConnectionParams params = new ConnectionParams("RaltaRa", hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)), false, false);
        Connection conn = handler.new PushSocket(params);
        handler.setConnection(conn);
        s_current = handler;
        conn.startConnection(handler.new SocketListener(conn));
        return handler;
    }

    public boolean isStarted() {
        return m_started;
    }

    public ConnectParams getConfig() {
        return m_config;
    }

    public Connection getConnection() {
        return m_connection;
    }

    /** The connection that this handler's dispatcher runs on, set by whoever opens it. */
    public void setConnection(Connection connection) {
        m_connection = connection;
    }

    public List<String> getPeerList() {
        return m_peerList;
    }

    public void setPeerList(List<String> peerList) {
        m_peerList = new ArrayList<>(peerList);
    }

    /** The secure connect is done; the dispatcher sends the push logon next. */
    public void onNsConnectSucceeded() {
        PushJobSchedulerService.logFlagged("onNsConnectSucceeded: " + m_config.getHost(), true, LOG_PREFIX);
    }

    /** The push logon succeeded. */
    public void onServiceStarted() {
        PushJobSchedulerService.logFlagged("onServiceStarted: " + m_config.getHost(), true, LOG_PREFIX);
        m_started = true;
    }

    public void onConnected() {
        PushJobSchedulerService.logFlagged("onConnected: " + m_config.getHost(), true, LOG_PREFIX);
    }

    /**
     * The server no longer takes this configuration (its token was refused or changed): the
     * connection is closed for good.
     */
    public void onConfigChanged(String reason) {
        PushJobSchedulerService.logFlagged("onConfigChanged: " + reason, true, LOG_PREFIX);
        Connection conn = m_connection;
        if (conn != null) {
            disconnect(DisconnectReason.createSimple(conn.getSettings(), "Push config changed: " + reason), true);
        }
    }

    /**
     * A push request carried its data: a notification (JSON: ID, title, body, badge), shown as the
     * app's notification as the app's push messages are (FyiNotificationLogic).
     */
    public void onAddressChanged(String address) {
        PushJobSchedulerService.logFlagged("onAddressChanged: " + address, true, LOG_PREFIX);
        try {
            JSONObject json = new JSONObject(address);
            FyiNotificationLogic.handleMessage(json.optString("title"), json.optString("body"), json);
        } catch (JSONException e) {
            PushJobSchedulerService.logException("push data is no notification: " + address, e, LOG_PREFIX);
        }
    }

    /**
     * The server sent the client to another peer: the configuration takes the peer as its host and
     * this connection, which stays bound to the old host, is closed.
     */
    public void redirectToPeer(String peer) {
        PushJobSchedulerService.logFlagged("redirectToPeer: " + peer, true, LOG_PREFIX);
        m_config.setHost(peer);
        Connection conn = m_connection;
        if (conn != null) {
            disconnect(DisconnectReason.createSimple(conn.getSettings(), "Redirected to " + peer), true);
        }
    }

    /** Closes the connection for good after a secure-session error. */
    public void disconnectGracefully() {
        Connection conn = m_connection;
        if (conn != null) {
            disconnect(conn.createDisconnectReason("Push connection closed"), true);
        }
    }

    public void disconnect(DisconnectReason reason, boolean permanent) {
        PushJobSchedulerService.logFlagged("disconnect: " + reason + (permanent ? " (permanent)" : ""), true, LOG_PREFIX);
        Connection conn = m_connection;
        if (conn != null) {
            conn.disconnectInternal(reason, permanent);
        }
    }

    /** The push connection: a PushDispatcher reads it, a PushConnection writes it. */
    private class PushSocket extends Connection {
        PushSocket(ConnectionParams params) {
            super(params, null, Log2.getPushLog() != null ? Log2.getPushLog() : Log2.getDelegate());
        }

        @Override public String getAddress() { return getSettings().getHost(); }
        @Override public String getPeerName() { return getSettings().getHost(); }
        @Override public boolean shouldReconnect() { return true; }
        @Override public ConnectionState createConnectionWrapper() { return BaseRequest.createInstance(getSettings()); }
        @Override public MessageDispatcher newDispatcher(long connectionId, long sequence, MessageQueue queue, ConnectionParams settings) {
            return new PushDispatcher(PushConnectionHandler.this, "PUSH-IN-" + connectionId + "-" + sequence, queue, settings);
        }
        @Override public MessageWriter createMessageWriter() { return new PushConnection("PUSH-OUT-" + getConnectionId(), this); }
        @Override public void onSocketOpened(ConnectionState connectionState) { }
        @Override public boolean isAuthFinished() { return m_started; }
        @Override public void onBackoff(int attemptNumber, ConnectionLogic reconnectState, long backoff) { }
        @Override public void onConnecting(ConnectionLogic reconnectState) { }
        @Override public AuthTimeoutMonitor createAuthMonitor() {
            return new AuthTimeoutMonitor(logger) {
                @Override public void onTimeout() { disconnectGracefully(); }
                @Override public ConnectionLogic getTimeoutSettings() { return m_logic; }
            };
        }
        @Override public ConnectionLogic getReconnectState() { return m_logic; }
        @Override public void writeMessage(Message2 message) { }
        @Override public boolean isFlushPending() { return false; }
    }

    /** Once the socket is open the dispatcher runs and the secure connect starts. */
    private class SocketListener implements ConnectionListener {
        private final Connection m_conn;

        SocketListener(Connection conn) {
            m_conn = conn;
        }

        @Override public void onRetry() { }
        @Override public boolean isReady() { return true; }
        @Override public void onConnected(long gatewayVersion, boolean tempBan) {
            m_conn.startDispatcher();
            m_conn.sendMessage(m_conn.getActiveDispatcher().secureConnectMessage());
        }
        @Override public void onDisconnected(DisconnectReason reason, Connection connection) { log("onDisconnected: " + reason); }
        @Override public void log(String msg) { PushJobSchedulerService.log(msg, LOG_PREFIX); }
        @Override public void onRedirect(String serverName) { redirectToPeer(serverName); }
        @Override public void onSecureConnect() { }
        @Override public void onAuthError(AuthError error) { onConfigChanged(String.valueOf(error)); }
        @Override public void onError(String msg) { log("onError: " + msg); }
        @Override public void onIdle() { }
        @Override public void onUnsupportedVersions(ValueList versions) { }
    }

    /** The push connection's attempts: a second apart, without an authentication timeout, always to the same host. */
    private final ConnectionLogic m_logic = new ConnectionLogic() {
        @Override public void onRedirectionFailed() { }
        @Override public void stopThreads() { }
        @Override public void onLogoutDisconnect() { }
        @Override public long getReconnectDelay() { return 1000; }
        @Override public void dumpState() { }
        @Override public void onConnectionStatus(String status, String explanation, long authorizationDelay) { }
        @Override public int getConnectTimeout() { return 20000; }
        @Override public void onReconnectionAttempt() { }
        @Override public void tryNextHost() { }
        @Override public void onNSAuthorizationStart() { }
        @Override public long getSocketTimeout() { return 20000; }
        @Override public void onSocketOpened() { }
        @Override public void resolveHosts() { }
        @Override public void onConnectionAttempt() { }
        @Override public int getRetryAttempt() { return 0; }
        @Override public int getAttempts() { return 0; }
        @Override public void networkStatusChanged(Context ctx, boolean connected) { }
        @Override public void onLogin() { }
        @Override public void onRedirection(String redirectHostPort) { }
        @Override public ConnectionParams getConnectionParams(Edition userType, String url, boolean lookupOnly) { return null; }
        @Override public ConnectionParams getNextConnectionParams() { return m_connection.getSettings(); }
    };
}
