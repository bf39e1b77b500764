package com.connection.auth2;

import java.math.BigInteger;

/**
 * A session token of the authentication protocol: its number, its type and its flags.
 */
public class XYZSessionToken {
    /** The token is a K token, derived from the session's shared secret. */
    public static final long K_TOKEN_FLAG = 0x2L;
    /** The token's stored bytes use the fallback encryption. */
    public static final long FALLBACK_FLAG = 0x4L;
    /** The stored token is to be removed. */
    public static final long REMOVE_FLAG = 0x8L;

    private final BigInteger m_tokenNumber;
    private final XYZSessionTokenType m_type;
    private final long m_flags;

    /**
     * A session key held in memory only.
     */
    public XYZSessionToken(BigInteger tokenNumber) {
        this(tokenNumber, XYZSessionTokenType.K_IN_MEMORY, 0L);
    }

    public XYZSessionToken(BigInteger tokenNumber, XYZSessionTokenType type, long flags) {
        m_tokenNumber = tokenNumber;
        m_type = type;
        m_flags = flags;
    }

    public static XYZSessionToken createWithType(BigInteger tokenNumber, XYZSessionTokenType type, long flags) {
        return new XYZSessionToken(tokenNumber, type, flags);
    }

    public static XYZSessionToken createPermToken(BigInteger secret) {
        return new XYZSessionToken(secret, XYZSessionTokenType.PERM_TOKEN, K_TOKEN_FLAG);
    }

    public static boolean hasKTokenFlag(long flags) {
        return (flags & K_TOKEN_FLAG) != 0;
    }

    public static boolean hasFallbackFlag(long flags) {
        return (flags & FALLBACK_FLAG) != 0;
    }

    public static boolean hasRemoveFlag(long flags) {
        return (flags & REMOVE_FLAG) != 0;
    }

    /**
     * The names of the flags set, e.g. " [K,FALLBACK]".
     */
    public static String describeFlags(long flags) {
        StringBuilder sb = new StringBuilder(" [");
        if (hasKTokenFlag(flags)) {
            sb.append("K,");
        }
        if (hasFallbackFlag(flags)) {
            sb.append("FALLBACK,");
        }
        if (hasRemoveFlag(flags)) {
            sb.append("REMOVE,");
        }
        if (sb.charAt(sb.length() - 1) == ',') {
            sb.setLength(sb.length() - 1);
        }
        return sb.append("] 0x").append(Long.toHexString(flags)).toString();
    }

    /**
     * The token for a log: only the first and last 4 hex digits are shown.
     */
    public static String maskToken(BigInteger token) {
        if (token == null) {
            return "null";
        }
        String hex = token.toString(16);
        if (hex.length() <= 8) {
            return "****";
        }
        return hex.substring(0, 4) + "..." + hex.substring(hex.length() - 4);
    }

    public BigInteger getTokenNumber() {
        return m_tokenNumber;
    }

    public XYZSessionTokenType getType() {
        return m_type;
    }

    public long getFlags() {
        return m_flags;
    }

    /**
     * A soft token derived from this token's number with the suffix; null when it can't be derived.
     */
    public XYZSessionToken deriveToken(String suffix) {
        BigInteger derived = m_tokenNumber == null ? null : AlertController.deriveToken(m_tokenNumber, suffix);
        return derived == null ? null : new XYZSessionToken(derived, XYZSessionTokenType.SOFT_TOKEN, m_flags);
    }

    public String describe() {
        return m_type + " " + maskToken(m_tokenNumber) + (m_flags != 0 ? describeFlags(m_flags) : "");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof XYZSessionToken)) {
            return false;
        }
        XYZSessionToken that = (XYZSessionToken) o;
        return m_type == that.m_type && (m_tokenNumber == null ? that.m_tokenNumber == null : m_tokenNumber.equals(that.m_tokenNumber));
    }

    @Override
    public int hashCode() {
        return 31 * (m_tokenNumber == null ? 0 : m_tokenNumber.hashCode()) + (m_type == null ? 0 : m_type.hashCode());
    }

    @Override
    public String toString() {
        return "XYZSessionToken[" + describe() + "]";
    }
}
