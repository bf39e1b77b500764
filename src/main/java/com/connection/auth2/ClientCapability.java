package com.connection.auth2;

/**
 * One capability the client announces on login: its id and its flags.
 */
public class ClientCapability {
    private final int m_id;
    private final long m_flags;

    public ClientCapability(int id, long flags) {
        m_id = id;
        m_flags = flags;
    }

    public int getId() {
        return m_id;
    }

    public long getFlags() {
        return m_flags;
    }

    @Override
    public String toString() {
        return m_id + "=" + m_flags;
    }
}
