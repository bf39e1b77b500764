package com.connection.auth2;

import java.util.Arrays;

public class EncryptedPayload {

    public final byte[] bytes;
    public final EncryptionType type;

    public EncryptedPayload(final byte[] _bytes, final EncryptionType _type) {
        bytes = _bytes;
        type = _type;
    }

    public EncryptedPayload(final byte[] _bytes) {
        this(_bytes, EncryptionType.NATIVE_API);
    }

    public static EncryptedPayload create(byte[] _bytes, EncryptionType _type) {
        return new EncryptedPayload(_bytes, _type);
    }

    public static EncryptedPayload createFallback(byte[] _bytes) {
        return new EncryptedPayload(_bytes, EncryptionType.FALLBACK);
    }

    public static EncryptedPayload createDefault(byte[] _bytes) {
        return new EncryptedPayload(_bytes);
    }

    public byte[] getBytes() {
        return bytes;
    }

    public boolean isFallback() {
        return type == EncryptionType.FALLBACK;
    }

    public boolean isNativeApi() {
        return type == EncryptionType.NATIVE_API;
    }

    public EncryptionType getType() {
        return type;
    }


    @Override
    public String toString() {
        return type + ":" + Arrays.toString(bytes);
    }
}
