package com.raltara.service;

import com.connection.connect.Connection;
import com.connection.connect.DisconnectReason;

import java.util.ArrayList;
import java.util.List;

/**
 * Owner of one push connection: it holds the push configuration, the connection that its
 * PushDispatcher reads and sends on, and the ids of the push requests already acknowledged, and it
 * follows what the dispatcher reports until the connection goes down.
 */
public class PushConnectionHandler {
    private static final String LOG_PREFIX = "PushConnectionHandler.";

    private final ConnectParams m_config;
    private volatile Connection m_connection;
    /** Ids of the recent push requests, oldest first. */
    private volatile List<String> m_peerList = new ArrayList<>();

    public PushConnectionHandler(ConnectParams config) {
        m_config = config;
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

    /** A push request carried a new address. */
    public void onAddressChanged(String address) {
        PushJobSchedulerService.logFlagged("onAddressChanged: " + address, true, LOG_PREFIX);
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
}
