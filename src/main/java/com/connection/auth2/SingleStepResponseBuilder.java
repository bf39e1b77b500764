package com.connection.auth2;

import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * The response to a single-step challenge: the challenge (timestamp, then nonce) signed with the token.
 */
public class SingleStepResponseBuilder {

    public static BigInteger build(BigInteger token, long timestamp, byte[] nonce) {
        byte[] challenge = ByteBuffer.allocate(Long.BYTES + nonce.length).putLong(timestamp).put(nonce).array();
        return ByteArrayUtils.buildSignedValue(challenge, token);
    }
}
