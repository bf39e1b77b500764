/*
 * Keeps one short-lived stored token on disk so that a session can reconnect. saveStToken combines
 * the current token number with the session key, encrypts the result through the key store and
 * stores it with an expiry time, caching the unencrypted form. loadToken reads the record back,
 * drops it when expired, and decrypts it unless the cache already holds it. The record is read
 * only when auto-reconnect is on, and clearTokenData wipes both the storage and the cache.
 */
package authtoken;

import android.text.format.DateUtils;

import atws.shared.app.BaseClient;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.TokenStorage;
import atws.shared.persistent.TwsPersistentSettings;

import com.connection.auth2.AuthTokenUtilities;
import com.connection.auth2.AlertController;
import com.connection.auth2.EncryptedPayload;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.XYZSessionToken;
import com.connection.auth2.XYZSessionTokenType;

import java.math.BigInteger;

import control.AllowedFeatures;
import control.Control;


import utils.Logger;

public class StTokenManager extends AuthTokenManager {

    public final Logger tokenLogger = new Logger(getTag());
    /**
     * Evaluated once at class load: 10 minutes with Zenith auth and 45 otherwise, so maxAgeMillis
     * is 600000 or 2700000.
     */
    public static int maxAgeMinutes = AllowedFeatures.isZenithAuthEnabled() ? 10 : 45;
    public static long maxAgeMillis = maxAgeMinutes * DateUtils.MINUTE_IN_MILLIS;
    public static String tokenTag = "ST: ";

    public static final StTokenManager INSTANCE = new StTokenManager();

    public static boolean isSupportedType(final XYZSessionToken currentToken) {
        // The supported token kind follows the same feature flag: Zenith tokens when it is on,
        // soft tokens otherwise.
        return AllowedFeatures.isZenithAuthEnabled() ? currentToken.getType().isZenith() : currentToken.getType().isSoft();
    }

    public final LoadedTokenData readStoredToken(final boolean removeExpired) {
        if (TwsPersistentSettings.instance.isAutoReconnect()) {
            TokenStorage storage = getPersistence();
            if (storage != null && storage.isUsable()) {
                LoadedTokenData token = storage.getToken();
                // The stored timestamp is an expiry time, set in saveStToken as the save time plus
                // maxAgeMillis, so a record counts as expired once that time has passed.
                boolean isExpired = token.getTimeStamp() < System.currentTimeMillis();
                if (isExpired) {
                    // The expired record is deleted only with removeExpired, and either way null
                    // is returned for it.
                    if (removeExpired) {
                        storage.clearToken();
                    }
                }
                return isExpired ? null : token;
            }
        }
        return null;
    }

    public boolean hasStoredToken() {
        // Checks without deleting an expired record.
        return readStoredToken(false) != null;
    }

    public final void saveStToken() {
        final XYZSessionToken currentToken = AlertController.getCurrentToken();
        if (currentToken == null) {
            tokenLogger.err("saveStKey failed due 'K' isn't available.");
            return;
        }
        // An unsupported current token also clears the stored data and the cache.
        if (!isSupportedType(currentToken)) {
            tokenLogger.log(String.format("saveStKey failed due current 'K' is %s", currentToken.getType()), true);
            clearTokenData();
            return;
        }
        final BaseClient client = BaseClient.getInstance();
        XYZSessionTokenType tokenType = currentToken.getType();
        EncryptedPayload encK = null;
        byte[] pk = null;
        String pc = "";
        try {
            final BigInteger st = currentToken.getTokenNumber();
            final BigInteger sk = AlertController.getSessionKey();
            // A throw here is logged and leaves the values computed before it. If no key was
            // produced, nothing is encrypted and the else branch below clears the stored data.
            pk = combineKeys(st, sk, tokenLogger);
            pc = AuthTokenUtilities.computeSha1Hex(st);
        } catch (Throwable e) {
            tokenLogger.err(String.format("saveStKey failed due broken store-token producing %s", currentToken.describe()), e);
        }
        if (pk != null) {
            encK = getKeyStore().createToken(pk, tokenType);
        }
        if (encK != null) {
            final TokenByteData encTknByte = new TokenByteData(encK.getBytes(), TokenByteData.ENCRYPTION.STORAGE);
            // Example: with 45 minutes, a token saved at time t expires at t + 2700000 ms.
            final long timestamp = System.currentTimeMillis() + maxAgeMillis;
            long flags = currentToken.getFlags();
            if (XYZSessionToken.hasKTokenFlag(flags)) {
                // the stored copy does not carry the K token flag
                flags ^= 0x10L;
            }
            final LoadedTokenData newStore = new LoadedTokenData(client.getServerUrl(), encTknByte, tokenType, timestamp, flags, pc);
            try {
                // The encrypted record goes to storage, while the cache gets a PC_READY copy with
                // the same fields, keyed by this stored record, so the next loadToken in cache
                // mode skips decryption.
                getPersistence().storeToken(newStore);
                if (tokenLogger.extLogEnabled()) {
                    tokenLogger.log(String.format("saveStKey \"%s\" was saved into persistence item \"%s\"", currentToken.describe(), newStore));
                }
                final TokenByteData encAuxByte = new TokenByteData(pk, TokenByteData.ENCRYPTION.PC_READY);
                final LoadedTokenData cached = new LoadedTokenData(client.getServerUrl(), encAuxByte, tokenType, timestamp, flags, pc);
                cacheToken(cached, newStore);
            } catch (Throwable ex) {
                tokenLogger.err("saveStKey failed to save \"K\"=" + currentToken.describe(), ex);
            }
        } else {
            clearTokenData();
            tokenLogger.err("saveStKey failed to save \"K\"=" + currentToken.describe());
        }
    }

    public final TokenStorage getPersistence() {
        SharedPersistentStorage settings = getPersistentStore();
        return settings != null ? settings.getStStorage() : null;
    }

    public void saveIfLoggedIn() {
        final Control control = getControl();
        // Nothing happens when not logged in. When logged in without a pending request, the stored
        // data is cleared instead of saved.
        if (control.isLoggedIn()) {
            if (getBaseClient().hasPendingRequest()) {
                saveStToken();
            } else {
                clearTokenData();
            }
        }
    }

    @Override
    public void clearTokenData() {
        final TokenStorage storage = getPersistence();
        if (storage != null) {
            storage.clearToken();
            getLogger().log("StAccessController.clearTokenData", true);
        }
        // The cache is cleared even when storage is unavailable.
        clearCache();
    }

    @Override
    public LoadedTokenData loadToken(final LoadedTokenDataList.ReadTokensMode readMode) {
        // Reading with removeExpired set deletes an expired record as a side effect.
        final LoadedTokenData token = readStoredToken(true);
        if (token == null) {
            return null;
        }

        // The cache key is the hash of the persisted record, matching what saveStToken and the end
        // of this method store.
        LoadedTokenData result = getCachedToken(readMode, token);
        if (result != null) {
            return result;
        }

        EncryptedPayload decoded = null;
        try {
            // Any throw during decryption is logged and treated like a missing result, so null is
            // returned.
            decoded = getKeyStore().refreshToken(token.toKeyMaterial(), token.getType());
        } catch (Throwable e) {
            tokenLogger.err("loadInitialTokenData failed to decrypt" + token, e);
        }

        if (decoded != null) {
            final TokenByteData tokenByteData = new TokenByteData(decoded.getBytes(), TokenByteData.ENCRYPTION.PC_READY);
            // The decrypted copy keeps the record's id, type, timestamp, flags and resume
            // parameters; only the bytes and their encryption kind change.
            result = new LoadedTokenData(token.getId(), tokenByteData, token.getType(), token.getTimeStamp(), token.getFlags(), token.getResumeParams());
            if (tokenLogger.extLogEnabled()) {
                tokenLogger.log(String.format("loadInitialTokenData \"%s\" was retrieved from persistence ", result));
            }
            cacheToken(result, token);
            return result;

        } else {
            return null;
        }
    }

    @Override
    public String getTokenName() {
        // This empty name is what produceToken passes to AlertController.createSessionToken.
        return "";
    }

    @Override
    public void persistLogin(MobileAuthParams authParams) {
        // Nothing to store at login
    }

    @Override
    public String getTag() {
        return tokenTag;
    }
}
