package com.connection.auth2;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fresh timestamp/nonce challenge of single-step auth; the response to it is signed with the token.
 */
public class SingleStepStChallenge {
    private static final int NONCE_LENGTH = 16;

    private final long m_timestamp;
    private final byte[] m_nonce;

    private SingleStepStChallenge(long timestamp, byte[] nonce) {
        m_timestamp = timestamp;
        m_nonce = nonce;
    }

    public static SingleStepStChallenge create() {
        byte[] nonce = new byte[NONCE_LENGTH];
        ByteArrayUtils.random.nextBytes(nonce);
        return new SingleStepStChallenge(System.currentTimeMillis(), nonce);
    }

    public long getTimestamp() {
        return m_timestamp;
    }

    public byte[] getNonce() {
        return m_nonce;
    }

    /**
     * {"t": timestamp, "rnd": nonce in hex}, the same form as the challenge of the rejoin parameters.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("t", m_timestamp);
            json.put("rnd", new BigInteger(1, m_nonce).toString(16));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
