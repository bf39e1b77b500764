package com.connection.auth2;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.text.Log2;

/**
 * Byte array helpers of the authentication protocol.
 */
public class ByteArrayUtils {

    /** The source of the protocol's random values. */
    public static final SecureRandom random = new SecureRandom();

    /**
     * Drops the leading zero bytes, e.g. the sign byte that BigInteger.toByteArray puts before a
     * positive value whose top bit is set. An array of zeros only gives an empty array.
     */
    public static byte[] stripLeadingZeros(byte[] bytes) {
        int start = 0;
        while (start < bytes.length && bytes[start] == 0) {
            start++;
        }
        return start == 0 ? bytes : Arrays.copyOfRange(bytes, start, bytes.length);
    }

    /**
     * A copy of the bytes followed by count zero bytes.
     */
    public static byte[] padWithZeros(byte[] bytes, int count) {
        return Arrays.copyOf(bytes, bytes.length + count);
    }

    /**
     * Null when the text is not a number of the radix; the message is then logged.
     */
    public static BigInteger parseBigIntegerOrNull(String text, int radix, String errorMessage) {
        try {
            return new BigInteger(text, radix);
        } catch (NumberFormatException | NullPointerException e) {
            Log2.logError(errorMessage);
            return null;
        }
    }

    /**
     * The data signed with the key: the HMAC-SHA1 of the data under the key's bytes, as a positive
     * number.
     */
    public static BigInteger buildSignedValue(byte[] data, BigInteger key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(stripLeadingZeros(key.toByteArray()), "HmacSHA1"));
            return new BigInteger(1, mac.doFinal(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA1 is not available", e);
        }
    }
}
