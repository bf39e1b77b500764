package com.connection.auth2;

/**
 * A block of bytes carried in an authentication message; on the wire it follows its 4-byte length.
 */
public class ByteBlock {
    private final byte[] m_bytes;

    public ByteBlock(byte[] bytes) {
        m_bytes = bytes;
    }

    public byte[] getBytes() {
        return m_bytes;
    }

    /** The length and then the bytes, as the block is written after a message's header. */
    public byte[] getSuffixBytes() {
        byte[] length = AuthenticationMessage2.encodeInt(m_bytes.length);
        byte[] result = new byte[length.length + m_bytes.length];
        System.arraycopy(length, 0, result, 0, length.length);
        System.arraycopy(m_bytes, 0, result, length.length, m_bytes.length);
        return result;
    }
}
