package com.connection.auth2;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The hashes of the session tokens a login offers, one per token type, so the server can tell
 * which tokens the client holds without the tokens being sent.
 */
public class SessionTokenHashes {
    private final Map<XYZSessionTokenType, String> m_hashes = new LinkedHashMap<XYZSessionTokenType, String>();

    public static SessionTokenHashes create() {
        return new SessionTokenHashes();
    }

    /** Adds the hash of a stored token's bytes; a missing token adds nothing. */
    public void addToken(XYZSessionTokenType type, TokenByteData data) {
        if (type != null && data != null && data.getBytes() != null) {
            m_hashes.put(type, AuthTokenUtilities.computeSha1Hex(new BigInteger(1, data.getBytes())));
        }
    }

    /** Adds the hash of a session token's number; a missing token adds nothing. */
    public void addSessionToken(XYZSessionToken token) {
        if (token != null && token.getTokenNumber() != null) {
            m_hashes.put(token.getType(), AuthTokenUtilities.computeSha1Hex(token.getTokenNumber()));
        }
    }

    /** Drops every hash (a login reply clears the session's hashes). */
    public void clear() {
        m_hashes.clear();
    }

    /** The hashes by token type, in the order they were added. */
    public Map<XYZSessionTokenType, String> getHashes() {
        return new LinkedHashMap<XYZSessionTokenType, String>(m_hashes);
    }

    /** The hashes as "typeId:hash" pairs separated by ';'; empty when there are none. */
    public String toHashString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<XYZSessionTokenType, String> entry : m_hashes.entrySet()) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(entry.getKey().id()).append(':').append(entry.getValue());
        }
        return sb.toString();
    }
}
