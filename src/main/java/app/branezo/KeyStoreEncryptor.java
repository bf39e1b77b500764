package app.branezo;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import utils.CommonUtils2;

/**
 * Reads back a secret kept encrypted with the app's key in the Android key store: the stored text
 * is the Base64 of the 12-byte IV followed by the AES/GCM cipher text.
 */
public final class KeyStoreEncryptor {
    public static final String KEY_STORE = "AndroidKeyStore";
    public static final String KEY_ALIAS = "LorvaViaAccessKey";
    public static final String TRANSFORMATION = "AES/GCM/NoPadding";
    public static final int IV_LENGTH = 12;
    public static final int TAG_LENGTH_BITS = 128;

    private KeyStoreEncryptor() {
    }

    /**
     * The plain text, or null when the key is gone or the text can't be decrypted with it.
     */
    public static String decryptString(String encrypted) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
            keyStore.load(null);
            Key key = keyStore.getKey(KEY_ALIAS, null);
            if (key == null) {
                CommonUtils2.logWarning("KeyStoreEncryptor: no key " + KEY_ALIAS);
                return null;
            }
            byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
            if (data.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            CommonUtils2.logErrorWithCause("KeyStoreEncryptor: decrypt failed", e);
            return null;
        }
    }
}
