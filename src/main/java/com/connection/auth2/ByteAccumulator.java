package com.connection.auth2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Collects bytes into a SHA-1 digest: toBytes() gives the digest of what was appended since the
 * last call and starts again, so H(s | H(I ":" P)) is built by appending, digesting, and appending
 * the digest.
 */
public class ByteAccumulator {
    private static final String ALGORITHM = "SHA-1";

    private final MessageDigest m_digest;

    private ByteAccumulator(MessageDigest digest) {
        m_digest = digest;
    }

    public static ByteAccumulator create() {
        return new ByteAccumulator(newDigest());
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance(ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(ALGORITHM + " is not available", e);
        }
    }

    public void append(byte[] bytes) {
        m_digest.update(bytes);
    }

    public void appendByte(byte b) {
        m_digest.update(b);
    }

    /** The digest of the bytes appended so far; the accumulator is empty afterwards. */
    public byte[] toBytes() {
        return m_digest.digest();
    }

    /** The digest of the given bytes alone; what was appended so far is kept. */
    public byte[] digestOf(byte[] bytes) {
        return newDigest().digest(bytes);
    }
}
