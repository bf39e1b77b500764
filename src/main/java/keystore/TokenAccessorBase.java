package keystore;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import logs.TokenLog;

/**
 * Encrypts and decrypts token bytes with AES keys kept in the Android keystore, one key per alias.
 * The encrypted form is the 12 byte IV followed by the cipher text.
 *
 * @param <T> the kind of token, which the subclass maps to a key alias
 */
public abstract class TokenAccessorBase<T> {
    public static final String KEYSTORE = "AndroidKeyStore";
    public static final String TRANSFORMATION = "AES/GCM/NoPadding";
    public static final int IV_LENGTH = 12;
    public static final int TAG_BITS = 128;

    /**
     * Debug only: key creation for this alias fails on purpose.
     */
    public static KeyAliasProvider simulatedFailureAlias;

    private TokenLog m_tokenLog;

    /**
     * @return the keystore alias of the token kind, or null when it has none
     */
    public abstract String getKeyAlias(T token);

    /**
     * @return the time the key of the token kind stops being valid, or 0 for no limit
     */
    public abstract long getExpirationTime(T token);

    /**
     * Drops the tokens that the client holds encrypted with the key of the token kind.
     */
    public abstract void clearClientTokens(T token);

    public abstract TokenLog createLog();

    public abstract String formatDate(Date date);

    public abstract boolean isDebug();

    public abstract void logError(String message, Throwable th);

    public TokenLog tokenLog() {
        if (m_tokenLog == null) {
            m_tokenLog = createLog();
        }
        return m_tokenLog;
    }

    public byte[] encrypt(T token, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(token));
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(data);
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return out;
    }

    public byte[] decrypt(T token, byte[] data) throws Exception {
        SecretKey key = getKey(getKeyAlias(token));
        if (key == null) {
            throw new IllegalStateException("No keystore key for " + token);
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    /**
     * Deletes the key of the token kind; the client tokens encrypted with it can no longer be read,
     * so they are dropped too.
     */
    public void removeKey(T token, Context context) {
        String alias = getKeyAlias(token);
        if (alias == null) {
            return;
        }
        try {
            KeyStore keyStore = loadKeyStore();
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
                tokenLog().log(".removeKey removed key " + alias + " for " + token);
                clearClientTokens(token);
            }
        } catch (Exception e) {
            logError(".removeKey failed for " + alias, e);
        }
    }

    private static KeyStore loadKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        keyStore.load(null);
        return keyStore;
    }

    private static SecretKey getKey(String alias) throws Exception {
        KeyStore keyStore = loadKeyStore();
        return keyStore.containsAlias(alias) ? (SecretKey) keyStore.getKey(alias, null) : null;
    }

    private SecretKey getOrCreateKey(T token) throws Exception {
        String alias = getKeyAlias(token);
        if (alias == null) {
            throw new IllegalArgumentException("No keystore alias for " + token);
        }
        SecretKey key = getKey(alias);
        if (key != null) {
            return key;
        }
        if (simulatedFailureAlias != null && alias.equals(simulatedFailureAlias.alias())) {
            throw new IllegalStateException("Simulated key generation failure for " + alias);
        }
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);
        long expiration = getExpirationTime(token);
        if (expiration > 0) {
            builder.setKeyValidityEnd(new Date(expiration));
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        generator.init(builder.build());
        if (isDebug()) {
            tokenLog().debug(".createKey " + alias + (expiration > 0 ? " valid till " + formatDate(new Date(expiration)) : ""));
        }
        return generator.generateKey();
    }
}
