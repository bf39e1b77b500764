/*
 * Pairs an encryption type with its key string; both getters throw NullPointerException when their
 * half is null.
 */
package com.connection.auth2;

import java.util.Objects;

import utils.PairData;

public class EncryptionKeyPair extends PairData<EncryptionType, String> {
    public EncryptionKeyPair(EncryptionType encryptionType, String key) {
        super(encryptionType, key);
    }

    public String getValue() {
        return Objects.requireNonNull(valTwo);
    }

    public EncryptionType getType() {
        return Objects.requireNonNull(valOne);
    }
}
