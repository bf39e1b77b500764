package com.connection.auth2;

import java.util.Arrays;

/**
 * The bytes of a stored token, with the form they are in: encrypted for the storage, or ready for
 * the protocol.
 */
public class TokenByteData {

    public enum ENCRYPTION {
        /** Encrypted with the storage key; only this form may be persisted. */
        STORAGE,
        /** Decrypted, ready to produce a session token. */
        PC_READY
    }

    public static final TokenByteData EMPTY = new TokenByteData(new byte[0], ENCRYPTION.STORAGE);

    private final byte[] m_bytes;
    private final ENCRYPTION m_encryption;

    public TokenByteData(byte[] bytes, ENCRYPTION encryption) {
        m_bytes = bytes;
        m_encryption = encryption;
    }

    public byte[] getBytes() {
        return m_bytes;
    }

    public ENCRYPTION getEncryption() {
        return m_encryption;
    }

    public boolean isEmpty() {
        return m_bytes == null || m_bytes.length == 0;
    }

    /**
     * The stored bytes carry no expiry that the client can read, so the expiry check stays in
     * force: a stored token counts as expired and the login asks for the user's credentials.
     */
    public boolean isExpired() {
        return true;
    }

    /**
     * The form and size only: the bytes themselves are never put in a log.
     */
    @Override
    public String toString() {
        return "TokenByteData[" + m_encryption + ", " + (m_bytes == null ? 0 : m_bytes.length) + " bytes]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TokenByteData)) {
            return false;
        }
        TokenByteData that = (TokenByteData) o;
        return m_encryption == that.m_encryption && Arrays.equals(m_bytes, that.m_bytes);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(m_bytes) + (m_encryption == null ? 0 : m_encryption.hashCode());
    }
}
