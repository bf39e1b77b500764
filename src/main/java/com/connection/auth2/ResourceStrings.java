package com.connection.auth2;

/**
 * An authentication message as it is sent: its type, the length of its body, and the body.
 */
public class ResourceStrings {
    private final int m_type;
    private final byte[] m_body;

    public ResourceStrings(int type, byte[] body) {
        m_type = type;
        m_body = body;
    }

    public byte[] toBytes() {
        byte[] type = AuthenticationMessage2.encodeInt(m_type);
        byte[] length = AuthenticationMessage2.encodeInt(m_body.length);
        byte[] bytes = new byte[type.length + length.length + m_body.length];
        System.arraycopy(type, 0, bytes, 0, type.length);
        System.arraycopy(length, 0, bytes, type.length, length.length);
        System.arraycopy(m_body, 0, bytes, type.length + length.length, m_body.length);
        return bytes;
    }
}
