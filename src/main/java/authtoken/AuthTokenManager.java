/*
 * Base for managers that store and restore an authentication token and produce session tokens from
 * it. Subclasses supply loadToken, persistLogin, clearTokenData, the token name and the log tag.
 * This class adds a one-slot cache of a decrypted token, keyed by the hash of the persisted
 * record, along with login handling, token production through AlertController and timestamp
 * renewal. Production results go back through TokenCallback rather than as return values.
 */
package authtoken;

import android.app.Activity;
import android.util.Pair;

import atws.shared.app.BaseClient;
import atws.shared.app.DeviceInfo;
import atws.shared.auth.token.KeyStoreAccessor;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.TokenStorage;

import com.connection.auth2.AlertController;
import com.connection.auth2.ByteArrayUtils;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.SessionCoding;
import com.connection.auth2.XYZSessionToken;
import com.connection.auth2.XYZSessionTokenType;

import java.math.BigInteger;

import control.Control;

import login.LoginCredentials;

import app.navigation.AppPlatformHolder;
import app.navigation.DialogFactory;

import utils.DateFormats;
import utils.Logger;

import java.util.Date;

public abstract class AuthTokenManager {

    /**
     * getTag() is called during field initialization, before a subclass's own instance fields are
     * set, so an override must not depend on them.
     */
    public final Logger logger = new Logger(getTag());

    /**
     * The first value is the hashCode of the persisted record the token came from, and the second
     * is the token in PC_READY form; null means nothing is cached.
     */
    public Pair<Integer, LoadedTokenData> cachedToken; // holds PC ready data
    
    public static BaseClient getBaseClient() {
        return BaseClient.getInstance();
    }

    public static Control getControl() {
        return Control.getInstance();
    }

    public static byte[] combineKeys(final BigInteger pc, final BigInteger k, final Logger log) throws SessionCoding.CodingException {
        // BigInteger.toByteArray may add a leading zero sign byte, so leading zeros are stripped
        // from both values before decoding.
        final byte[] pcBytes = ByteArrayUtils.stripLeadingZeros(pc.toByteArray());
        final byte[] kBytes = ByteArrayUtils.stripLeadingZeros(k.toByteArray());

        if (AlertController.isDebugEnabled()) {
            log.log("pc:" + pc.toString(16));
        }
        return SessionCoding.decodeSession(pcBytes, kBytes);
    }

    public abstract LoadedTokenData loadToken(final LoadedTokenDataList.ReadTokensMode readMode);

    public abstract String getTokenName();

    public void onLogin(MobileAuthParams authParams) {
        final BaseClient client = getBaseClient();
        // With a pending request the subclass persists the login. A failure there clears stored
        // token data, and so does the case without a pending request.
        if (client.hasPendingRequest()) {
            try {
                persistLogin(authParams);
            } catch (Throwable e) {
                getLogger().err("onLogin: failed to access", e);
                clearTokenData();
            }
        } else {
            clearTokenData();
        }
    }

    public abstract void persistLogin(MobileAuthParams authParams);

    public static SharedPersistentStorage getPersistentStore() {
        return AppPlatformHolder.getPersistentStore();
    }

    public static Activity getActivity() {
        return DialogFactory.getCurrentActivity();
    }

    public LoadedTokenData getCachedToken(final LoadedTokenDataList.ReadTokensMode readMode, final LoadedTokenData token) {
        final Pair<Integer, LoadedTokenData> cached = cachedToken;
        // A hit needs UseCacheTokens mode and a cache key equal to the given record's hashCode;
        // any other mode, such as ReadTokensFromPersistence, returns null.
        if (cached != null && readMode == LoadedTokenDataList.ReadTokensMode.UseCacheTokens && cached.first == token.hashCode()) {
            return cached.second;
        } else {
            return null;
        }
    }

    public void cacheToken(final LoadedTokenData token, final LoadedTokenData tokenList) {
        if (token != null && tokenList != null) {
            // The key is the hash of tokenList, the persisted record, while the stored value is
            // token; a null in either argument leaves the cache unchanged.
            cachedToken = new Pair<>(tokenList.hashCode(), token);
        }
    }

    public void clearCache() {
        cachedToken = null;
    }

    public abstract void clearTokenData();

    public void parseAndProduce(final String pc, final TokenCallback callback, final XYZSessionTokenType type) {
        // pc is parsed as a decimal number, and the last argument is the message used if parsing
        // fails.
        final BigInteger pcValue = ByteArrayUtils.parseBigIntegerOrNull(pc, 10, "Failed to parse pc:" + pc);
        produceToken(pcValue, callback, type);
    }

    public void produceToken(final BigInteger pc, final TokenCallback callback, final XYZSessionTokenType type) {
        final XYZSessionToken curToken = AlertController.getCurrentToken();
        // Production needs a current token with a token number; otherwise the callback gets an
        // error and no token is made.
        if (curToken != null && curToken.getTokenNumber() != null) {
            final BigInteger k;
            try {
                k = AlertController.createSessionToken(getTokenName(), type);
            } catch (IllegalStateException e) {
                callback.onTokenError(e.getMessage());
                return;
            }
            // pc is passed back unchanged, next to the new token k.
            callback.onTokenProduced(k, pc, type);
        } else {
            callback.onTokenError("Token produce requested while authorization data is missing!");
        }
    }

    /**
     * Starts the token request again when the server asks for a restart: the reason is logged and
     * a new token is produced from the current session key, as persistLogin does.
     */
    public void restartTokenRequest(final String error, final TokenCallback callback, final XYZSessionTokenType type) {
        // Logs with a true flag, where logDebug would pass isLoggingEnabled().
        getLogger().log("restartTokenRequest: " + error, true);
        produceToken(AlertController.getSessionKey(), callback, type);
    }

    public void syncTimestamp(final TokenStorage storage) {
        // Without storage, the renewal is only logged as an error.
        if (storage == null) {
            getLogger().err(String.format("Failed to sync %s token, storage is not available", getTokenName()));
            return;
        }
        final LoadedTokenData token = storage.getToken();
        try {
            // The old record is left untouched: a copy with a new timestamp is stored, and both
            // times are logged. Any throw while copying or storing is caught and logged.
            final LoadedTokenData tokenCopy = token.withNewTimeStamp();
            storage.storeToken(tokenCopy);
            logWithFlag(String.format("token timestamp prolonged from \"%s\" to \"%s\"", DateFormats.formatDateTime(new Date(token.getTimeStamp())), DateFormats.formatDateTime(new Date(tokenCopy.getTimeStamp()))), true);
        } catch (Throwable ex) {
            getLogger().err("Failed to save tst key!", ex);
        }
    }

    public Logger getLogger() {
        return logger;
    }

    public abstract String getTag();

    public void logDebug(final String message) {
        logger.log(message, isLoggingEnabled());
    }

    public void logWithFlag(final String message, boolean flag) {
        logger.log(message, flag);
    }

    public boolean isLoggingEnabled() {
        // Either the debug flag or a flagged simulator device enables debug logging.
        return AlertController.isDebugEnabled() || DeviceInfo.isSimulatorFlagged();
    }

    public boolean isUsable(final LoginCredentials credentials) {
        return !LoginCredentials.isEmpty(credentials) && !LoginCredentials.isGuest(credentials);
    }

    /**
     * Clears all the stored and/or cached secrets.
     */
    public void reset() {
        clearTokenData();
    }

    public interface TokenCallback {
        void onTokenProduced(final BigInteger k, final BigInteger pc, XYZSessionTokenType type);

        void onTokenError(String message);
    }

    public KeyStoreAccessor getKeyStore() {
        return getBaseClient().getKeyStoreAccessor();
    }

    public LoadedTokenData readPersistedToken() {
        // Reading in ReadTokensFromPersistence mode bypasses the cache lookup in getCachedToken.
        return loadToken(LoadedTokenDataList.ReadTokensMode.ReadTokensFromPersistence);
    }
}
