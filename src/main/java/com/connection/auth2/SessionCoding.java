/*
 * Scrambles a 64-byte payload with key bytes derived from a salt and keeps 20 of its bytes as a
 * token; it also rebuilds a 64-byte payload from such a token. Both directions pad the salt to 8
 * bytes and get their keys from buildKeyBytes, which runs strings through
 * EncryptionProvider.encrypt. Failures there escape as CodingException.
 */
package com.connection.auth2;

import app.text.CryptoUtils;
import lombok.SneakyThrows;

public class SessionCoding {
    public static class CodingException extends Exception {
        public CodingException(String message) {
            super(message);
        }

        public CodingException(Throwable e){
            super(e.getMessage());
        }
    }
    /**
     * Returns source itself when it is long enough; otherwise returns a copy zero-filled on the
     * left, so [1,2] with minSize 4 gives [0,0,1,2].
     */
    public static byte[] padLeft(byte[] source, int minSize) {
        if (source.length >= minSize) {
            return source;
        }
        final byte[] result = new byte[minSize];
        System.arraycopy(source, 0, result, minSize - source.length, source.length);
        return result;
    }

    /**
     * The first 16 key bytes come from the fixed host, the marker and the salt, and the last 16
     * from the current time in milliseconds and the salt. Each encryption result must hold at
     * least 16 bytes, or arraycopy throws.
     */
    public static byte[] buildKeyBytes(byte[] salt) {
        byte[] keybytes = new byte[32];
        final String hostName = "gw1.gateway.example";
        String xyzMarker = "mobileTWS";
        char sep = '\0';

        String str = hostName + sep + xyzMarker + new String(salt);
        byte[] encodedKeys = encryptString(str);
        System.arraycopy(encodedKeys, 0, keybytes, 0, 16);

        str = System.currentTimeMillis() + new String(salt);
        encodedKeys = encryptString(str);
        System.arraycopy(encodedKeys, 0, keybytes, 16, 16);
        return keybytes;
    }

    /**
     * payload needs at least 64 bytes, since indexes 0 to 63 are read.
     */
    public static byte[] encodeSession(byte[] payload, byte[] saltData)  {
        final int saltLength = 8;
        final int tokenLength = 20;
        byte[] salt = padLeft(saltData, saltLength);

        byte[] sessionData = new byte[payload.length];
        System.arraycopy(payload, 0, sessionData, 0, payload.length);

        byte[] keys = buildKeyBytes(salt);
        // The loop runs downwards so that sessionData[i - 1] is still unmodified when it is added.
        // Each byte becomes (original ^ key[i mod 16]) + the original previous byte, so only the
        // first 16 key bytes are used.
        for (int i = 63; i >= 0; i--) {
            int v;
            v = keys[i & 0x0F];
            sessionData[i] ^= v;
            if (i > 0) {
                sessionData[i] += sessionData[i - 1];
            }
        }

        byte[] encoded = new byte[tokenLength];
        // the token bytes sit at every third position of the scrambled data
        for (int b = tokenLength - 1; b >= tokenLength / 2; b--) {
            encoded[b] = sessionData[b * 3 + 2];
        }
        for (int b = tokenLength / 2 - 1; b >= 0; b--) {
            encoded[b] = sessionData[b * 3 + 1];
        }

        // The result passes through ByteArrayUtils.stripLeadingZeros; decodeSession pads its input
        // back to 20 bytes on the left.
        return ByteArrayUtils.stripLeadingZeros(encoded);
    }

    public static byte[] decodeSession(byte[] encodedData, byte[] saltData) {
        final int saltLength = 8;
        final int payloadLength = 64;  
        final int blankOffset = 3;

        byte[] tokenData = padLeft(encodedData, 20);
        byte[] salt = padLeft(saltData, saltLength);

        byte[] payload = new byte[payloadLength];
        // Positions not filled from the token keep their random bytes.
        CryptoUtils.fillRandomBytes(payload);

        byte[] keys = buildKeyBytes(salt);
        int a = 0;
        for (int b = 0; b < 10; a++, b++) {
            payload[b * blankOffset + 1] = tokenData[a];
        }
        for (int b = 10; b < 20; a++, b++) {
            payload[b * blankOffset + 2] = tokenData[a];
        }
        for (a = 0; a < 63; a++) {
            if (a > 0) {
                payload[a] -= payload[a - 1];
            }
            payload[a] ^= keys[a & 0xF];
        }
        return payload;
    }
    
    @SneakyThrows
    public static byte[] encryptString(String plainText) {
        try {
            byte[] plainTextBytes = plainText.getBytes();
            return EncryptionProvider.getInstance().encrypt(plainTextBytes);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CodingException(e);
        }
    }
}
