package com.connection.auth2;

/** How stored key material is encrypted: by the platform's key store, or by the app's fallback. */
public enum EncryptionType {
    NATIVE_API,
    FALLBACK
}
