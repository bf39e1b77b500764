/*
 * Encrypts, decrypts and drops session tokens held under Android KeyStore keys, choosing the key
 * by mapping each XYZSessionTokenType to one of two aliases in STORE_KEY_ALIAS. createToken first
 * calls removeKey for the type and encrypts through the inherited encrypt. When that fails and the
 * type allows it, createToken builds a fallback payload from Base64 and CryptoUtils with the
 * configured encryption key. refreshToken reverses whichever path the payload's native flag shows,
 * and the default-key helpers run both with NONE. In debug builds each new instance may set the
 * inherited simulated key failure from persisted settings.
 */
package atws.shared.auth.token;

import android.content.Context;
import android.util.Base64;

import app.navigation.AppPlatformHolder;
import app.text.CryptoUtils;
import app.text.SessionTokenService;
import utils.CommonUtils2;

import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.TwsPersistentSettings;

import authtoken.TstController;

import com.connection.auth2.AlertController;
import com.connection.auth2.EncryptedPayload;
import com.connection.auth2.TokenMask;
import com.connection.auth2.XYZSessionTokenType;

import java.util.Date;

import host.TagLogger;

import keystore.KeyAliasProvider;
import keystore.TokenAccessorBase;

import utils.AppConfig;
import utils.DateFormats;

import logs.TokenLog;

/**
 * Responsibility:
 * General set of methods used by authentication components
 * to encrypt, decrypt and drop KeyStore-saved tokens.
 */
public class KeyStoreAccessor extends TokenAccessorBase<XYZSessionTokenType> implements SessionTokenService {

    /**
     * The string of each constant is its keystore alias; alias() and toString both return it.
     */
    public enum STORE_KEY_ALIAS implements KeyAliasProvider {
        FINGERPRINT_TST_KEY_STORE_ALIAS("TST"),
        COMMON_NONE_EXPIRED_KEY_STORE_ALIAS("COMMON_NONE_EXPIRED_KEY");

        private final String m_alias;

        STORE_KEY_ALIAS(String alias) {
            m_alias = alias;
        }

        @Override
        public String toString() {
            return m_alias;
        }

        /**
         * For debug only.
         */
        private static STORE_KEY_ALIAS findByAlias(String alias) {
            // Null or empty text never matches, so no simulation is set.
            if (CommonUtils2.isEmptyText(alias)) {
                return null;
            }
            for (STORE_KEY_ALIAS item : values()) {
                if (CommonUtils2.equalStrings(item.m_alias, alias)) {
                    return item;
                }
            }
            return null;
        }

        @Override
        public String alias() {
            return m_alias;
        }
    }

    {
        // debug builds may simulate a key failure for the stored alias
        if (AppConfig.getInstance().isDebugMode()) {
            // Runs for every new instance; a stored value that matches no alias leaves the static
            // simulation as it was.
            String alias = TwsPersistentSettings.instance.getGenerateKeysFatalErrorSimulation();
            STORE_KEY_ALIAS keyStoreAlias = STORE_KEY_ALIAS.findByAlias(alias);
            if (keyStoreAlias != null) {
                TokenAccessorBase.simulatedFailureAlias = keyStoreAlias;
            }
        }
    }

    /**
     * @return null when the token type has no keystore alias
     */
    public static String getKeyStoreAlias(XYZSessionTokenType token, TokenLog log) {
        // Stays null for a null token or for any type not listed below.
        String keyStoreAlias = null;

        if (token != null) {
            switch (token) {
                // These six types share one keystore key, so replacing or dropping it affects all
                // of them.
                case NONE:
                case K_IN_MEMORY:
                case SOFT_TOKEN:
                case PERM_TOKEN:
                case SST_TOKEN:
                case ZENITH_KEY:
                    keyStoreAlias = STORE_KEY_ALIAS.COMMON_NONE_EXPIRED_KEY_STORE_ALIAS.alias();
                    break;
                // both TST_TOKEN and TST_PIN_TOKEN are using the same alias for key store
                case TST_TOKEN:
                case TST_PIN_TOKEN:
                    keyStoreAlias = STORE_KEY_ALIAS.FINGERPRINT_TST_KEY_STORE_ALIAS.alias();
                    break;
            }
        }

        // The log is used only here, so it must be non-null whenever the alias comes back null.
        if (keyStoreAlias == null) {
            log.err("Failed to provide keystore alias for token:" + token);
        }

        return keyStoreAlias;
    }

    public void clearTokens(Context context) {
        // NONE maps to the common alias, so this drops the key shared by NONE, K_IN_MEMORY,
        // SOFT_TOKEN, PERM_TOKEN, SST_TOKEN and ZENITH_KEY; the TST key is kept.
        removeKey(XYZSessionTokenType.NONE, context);
    }

    @Override
    public String getKeyAlias(XYZSessionTokenType token) {
        return getKeyStoreAlias(token, tokenLog());
    }

    @Override
    public long getExpirationTime(XYZSessionTokenType token) {
        // Only TST_TOKEN expires, at the current time plus TOKEN_LIFETIME; TST_PIN_TOKEN shares
        // its key yet gets 0, like every other type.
        if (token == XYZSessionTokenType.TST_TOKEN) {
            return System.currentTimeMillis() + TstController.TOKEN_LIFETIME;
        }

        return 0;
    }

    @Override
    public void clearClientTokens(XYZSessionTokenType token){
        if (token == null) {
            return;
        }
        BaseTwsPlatform currentPlatform = BaseTwsPlatform.currentPlatform();
        // Client tokens are cleared only once the platform's data is ready; before that, the call
        // does nothing.
        if (currentPlatform != null && currentPlatform.isDataReady()) {
            BaseClient.getInstance().clearAvailableTokens(TokenMask.fromId(token.id()), true);
        }
    }

    /**
     * Encrypts the token value with the keystore key for the given token type.
     * When that fails and the token type allows it, a fallback encoding is used.
     *
     * @return EncryptedPayload, or null when encryption failed
     */
    @Override
    public EncryptedPayload createToken(byte[] tokenValue, XYZSessionTokenType sessionTokenType) {
        EncryptedPayload encryptedPayload;

        Context context = AppPlatformHolder.getApplicationHolder().getApplication().getApplicationContext();
        // removeKey for this type runs before each encryption, whichever path then produces the
        // payload.
        removeKey(sessionTokenType, context);

        try {
            byte[] outDataBytes = encrypt(sessionTokenType, tokenValue);
            encryptedPayload = EncryptedPayload.createDefault(outDataBytes);
        } catch (Throwable e) {
            encryptedPayload = null;
            tokenLog().err(
                    String.format(".encryptData failed to encrypt data by key=%s", sessionTokenType),
                    e);
        }

        // try with fallback routine
        if (encryptedPayload == null && sessionTokenType.isFallbackEncryptionAllowed()) {
            try {
                // Fallback chain: the token bytes go to Base64, are read as UTF-8 text, then pass
                // through xorDecodeToBytes with the configured key; refreshToken undoes this with
                // xorEncode followed by a Base64 decode.
                byte[] stringBytes = Base64.encode(tokenValue, Base64.DEFAULT);
                String plutoNaive = new String(stringBytes, "UTF-8");
                byte[] migrateEncoded = CryptoUtils.xorDecodeToBytes(plutoNaive, AppConfig.getInstance().encryptionKey().getBytes());

                // createFallback marks the payload so that refreshToken later takes its non-native
                // branch.
                encryptedPayload = EncryptedPayload.createFallback(migrateEncoded);

                tokenLog().log(String.format(".encryptData %s encrypted by fallback case", sessionTokenType));
            } catch (Throwable e) {
                tokenLog().err(
                        String.format(".encryptData failed to fallback-encrypt data by key=%s", sessionTokenType),
                        e);
            }
        }

        // Null when both attempts fail, or when encryption failed and the type does not allow
        // fallback.
        return encryptedPayload;
    }

    /**
     * Decrypts the payload with the keystore key, or with the fallback decoding for non-native payloads.
     *
     * @return decrypted payload, or null when decryption failed
     */
    @Override
    public EncryptedPayload refreshToken(EncryptedPayload encryptedByKeystore, XYZSessionTokenType sessionTokenType) {
        byte[] sstTokenAsBytes = null;
        // The branch follows the payload's own flag, not the type, so a fallback payload is
        // decoded even for a type that does not allow fallback.
        if (encryptedByKeystore.isNativeApi()) {
            try {
                sstTokenAsBytes = decrypt(sessionTokenType, encryptedByKeystore.getBytes());
            } catch (Exception e) {
                tokenLog().err(
                        String.format(".decryptData Failed to decrypt dataIn by key=%s", sessionTokenType),
                        e);
            }
        } else {
            try {
                String migrateDecrypt = CryptoUtils.xorEncode(encryptedByKeystore.getBytes(), AppConfig.getInstance().encryptionKey().getBytes());
                sstTokenAsBytes = Base64.decode(migrateDecrypt.getBytes("UTF-8"), Base64.DEFAULT);
            } catch (Throwable e) {
                tokenLog().err(String.format(".decryptData failed to fallback-decrypt data by key=%s", sessionTokenType));
            }
        }

        EncryptedPayload payload = null;
        if (sstTokenAsBytes != null) {
            // The result keeps the input's type, so callers can still tell native payloads from
            // fallback ones.
            payload = new EncryptedPayload(sstTokenAsBytes, encryptedByKeystore.getType());
        }
        return payload;
    }

    public EncryptedPayload decryptWithDefaultKey(EncryptedPayload encryptedPayload) {
        // NONE selects the common alias key, the same one clearTokens drops.
        return refreshToken(encryptedPayload, XYZSessionTokenType.NONE);
    }

    public EncryptedPayload encryptWithDefaultKey(byte[] payload) {
        return createToken(payload, XYZSessionTokenType.NONE);
    }

    @Override
    public TokenLog createLog() {
        return new TagLogger("KeyStoreAccessor");
    }

    @Override
    public String formatDate(Date date) {
        return DateFormats.formatDate(date);
    }

    @Override
    public boolean isDebug() {
        return AlertController.isDebugEnabled();
    }

    @Override
    public void logError(String message, Throwable th) {
        tokenLog().err(message, th);
    }
}
