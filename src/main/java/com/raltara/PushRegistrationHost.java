package com.raltara;

/**
 * Where PushRegistrar registers: the URL of the registration server, and a host name whose SSL
 * certificate is accepted for it besides the server's own (none when empty).
 */
public final class PushRegistrationHost {
    private final String m_host;
    private final String m_allowedSslHost;

    public PushRegistrationHost(String host, String allowedSslHost) {
        m_host = host;
        m_allowedSslHost = allowedSslHost;
    }

    public String host() {
        return m_host;
    }

    public String allowedSslHost() {
        return m_allowedSslHost;
    }
}
