package com.connection.connect;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** A message the connection writes to the server. */
public interface Message2 {
    /** The wire text of the message. */
    String encode();

    /** The text of the message as it may go to the log. */
    String sanitizeForLog(String text);

    /** How long the sender waits for the reply, in milliseconds. */
    long getTimeout();

    /** The tag the reply to this message carries. */
    String getResponseTag();

    boolean isPriority();

    void setAcknowledged(boolean acknowledged);

    boolean isSecure();

    /** Whether the message goes encrypted when the connection encrypts. */
    boolean isEncrypted();

    /** Whether the message carries data that must not be logged. */
    boolean isSensitive();

    /** An error report goes encrypted as a secure error message. */
    default boolean isError() {
        return false;
    }

    /** Told that the message, marked encrypted, goes as text (over SSL); by default it changes nothing. */
    default void setTextOption(boolean textOption) {
    }

    default boolean needsChecksum() {
        return false;
    }

    /** The reply latency this message measured, in milliseconds; no message carries one yet. */
    default long getLatency() {
        return 0L;
    }

    /** The server whose latency the message measured; none yet. */
    default String getServer() {
        return null;
    }

    /** The MD5 of the text, in hex, that an encrypted message carries to be checked. */
    default String checksum(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 is not available", e);
        }
    }

    /** A message that writes itself as raw bytes. */
    interface Encodable {
        byte[] toBytes();
    }
}
