package com.connection.connect;

/**
 * Where and how to connect to the server: the host and port, whether the socket is SSL and whether
 * the host came from a redirection.
 */
public class ConnectionParams {
    public static final ConnectionParams PAID_HOST = new ConnectionParams("PAID", "gw1.corp.example", 4001, true, false);
    public static final ConnectionParams DEMO_HOST = new ConnectionParams("DEMO", "gw-demo.corp.example", 4001, true, false);
    public static final ConnectionParams FREE_HOST = new ConnectionParams("FREE", "gw-free.corp.example", 4001, true, false);

    private final String m_serverName;
    private final String m_host;
    private final int m_port;
    private final boolean m_redirectHost;
    private final long m_lastConnectTime;
    private final boolean m_useSslPort;
    private final boolean m_sslEnabled;
    /** A connection made only to probe the server; no message sets it yet. */
    private boolean m_probe;

    public ConnectionParams(String serverName, String host, int port, boolean ssl, boolean redirectHost) {
        this(serverName, host, port, redirectHost, 0, ssl, ssl);
    }

    public ConnectionParams(String serverName, String host, int port, boolean redirectHost, long lastConnectTime, boolean useSslPort, boolean sslEnabled) {
        m_serverName = serverName;
        m_host = host;
        m_port = port;
        m_redirectHost = redirectHost;
        m_lastConnectTime = lastConnectTime;
        m_useSslPort = useSslPort;
        m_sslEnabled = sslEnabled;
    }

    public String getServerName() {
        return m_serverName;
    }

    public String getHost() {
        return m_host;
    }

    public int getPort() {
        return m_port;
    }

    public String getHostPort() {
        return m_host + ":" + m_port;
    }

    public long getLastConnectTime() {
        return m_lastConnectTime;
    }

    public boolean isRedirectHost() {
        return m_redirectHost;
    }

    /** The host:port that the server redirected to, or null when these params are not a redirection. */
    public String getRedirectHost() {
        return m_redirectHost ? getHostPort() : null;
    }

    public boolean isSsl() {
        return m_useSslPort;
    }

    /** The socket itself is SSL. */
    public boolean isSecure() {
        return m_useSslPort && m_sslEnabled;
    }

    /** Without SSL, the messages are encrypted by the app's own secure connect. */
    public boolean usesEncryption() {
        return !isSecure();
    }

    /** Over SSL, messages marked encrypted go as text. */
    public boolean hasTextOption() {
        return isSecure();
    }

    public boolean isProbe() {
        return m_probe;
    }

    /** A QA server, named like "iserver-qa". */
    public boolean isQaMode() {
        return m_serverName != null && m_serverName.toLowerCase().contains("-qa");
    }

    @Override
    public String toString() {
        return "ConnectionParams[" + m_serverName + "@" + getHostPort() + (m_redirectHost ? " redirect" : "") + (m_useSslPort ? " ssl" : "") + (m_sslEnabled ? "" : " sslOff") + "]";
    }
}
