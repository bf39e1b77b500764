package com.connection.connect;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A host name with the raw address that a lookup gave for it, and the port it is reached on.
 */
public class ResolvedHost {
    private final String m_hostName;
    private final byte[] m_address;
    private final int m_port;

    public ResolvedHost(String hostName, byte[] address, int port) {
        m_hostName = hostName;
        m_address = address;
        m_port = port;
    }

    public String getHostName() {
        return m_hostName;
    }

    public byte[] getAddress() {
        return m_address;
    }

    public int getPort() {
        return m_port;
    }

    @Override
    public String toString() {
        String ip;
        try {
            ip = InetAddress.getByAddress(m_address).getHostAddress();
        } catch (UnknownHostException e) {
            ip = "?";
        }
        return m_hostName + "/" + ip + ":" + m_port;
    }
}
