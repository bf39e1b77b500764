/*
 * Manages the permanent read-only token (PST) for the current client, from server request through
 * encrypted storage to later loading. requestReadOnlyAccess sends a request through Control and
 * hands it a ReadOnlyCallback; a produced key then flows to savePst. savePst combines the keys,
 * encrypts them through the inherited key store and stores the result in the read-only token
 * storage. loadToken reads the stored token back, decrypts it and caches it, and resetTokens,
 * resetAccessData and clearTokenData discard it. The errorMessage field is the state shared
 * between a failed request and the error dialog the Activity shows.
 */
package atws.shared.app;

import android.app.Activity;

import app.ids.StringIds;
import app.resources.AndroidResources;
import app.session.UserSession;
import java.math.BigInteger;

import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.ReadOnlyTokenStorage;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.TokenStorage;
import atws.shared.persistent.TwsPersistentSettings;

import app.navigation.AppPlatformHolder;

import authtoken.AuthTokenManager;

import com.connection.auth2.AuthProcessor;
import com.connection.auth2.AuthTokenUtilities;
import com.connection.auth2.AlertController;
import com.connection.auth2.EncryptedPayload;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.SessionCoding;
import com.connection.auth2.TokenMask;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.XYZSessionToken;
import com.connection.auth2.XYZSessionTokenType;

import control.AllowedFeatures;
import control.Control;

import java.security.InvalidParameterException;

import login.LoginCallback;
import login.LoginCredentials;

import utils.CommonUtils2;
import utils.FlaggedValue;
import utils.Logger;

/**
 * Helpers called here without a qualifier, such as getKeyStore, combineKeys, produceToken,
 * restartTokenRequest and the cache methods, are not declared in this class, so they come from
 * AuthTokenManager.
 */
public class ReadOnlyAccessController extends AuthTokenManager {

    /**
     * persistLogin compares this with the control's pending session id when the client is a
     * restricted demo.
     */
    public static Integer restrictedLevel = 1;
    public static Integer unrestrictedLevel = 2;
    /**
     * Written on the UI thread just before dialog 46 is shown, and also by the static
     * setErrorMessage; read through getErrorMessage.
     */
    public FlaggedValue errorMessage;
    /** The parameters of the current login; replaced when the authentication is reset. */
    public MobileAuthParams authParams;

    public void setAuthParams(MobileAuthParams authParams) {
        this.authParams = authParams;
    }

    /**
     * Connects login and token events to one Activity and one follow-up Runnable. A null activity
     * skips every dialog step, and a null callback skips the follow-up.
     */
    public class ReadOnlyCallback implements LoginCallback, TokenCallback {

        private final Runnable callback;
        private final Activity activity;

        public ReadOnlyCallback(Runnable callback, Activity activity) {
            this.callback = callback;
            this.activity = activity;
        }

        @Override
        public void onError(String error) {
            onTokenError(error);
        }

        @Override
        public void onRestart(String error) {
            // Retries with this same listener and the PERM_TOKEN type, so the retry keeps the
            // original activity and callback.
            ReadOnlyAccessController.this.restartTokenRequest(error, this, permanentTokenType());
        }

        @Override
        public void onTokenProduced(BigInteger ipTokenKey, BigInteger newKey, XYZSessionTokenType type) {
            // Removes the progress dialog that showProgressDialog opened, using the same id, and
            // posts the change to the UI thread through runOnUiThread.
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.removeDialog(45);
                    }
                });
            }
            // Without a new key there is nothing to save, so the path goes to onTokenError, which
            // resets tokens and shows the error dialog.
            if (newKey == null) {
                onTokenError("Read Only access arrived, while auth pc data is missing!");
                return;
            }

            // transformKey makes the key the handler's session key and returns it unchanged, so
            // savePst receives the same value.
            AlertController.transformKey(newKey);
            // The callback runs whenever savePst returns normally. That includes the branches
            // where savePst only clears the permanent token and returns null.
            try {
                savePst(ipTokenKey, newKey);
                if (callback != null) {
                    callback.run();
                }
            } catch (SessionCoding.CodingException ce) {
                CommonUtils2.logErrorWithCause("pst fail", ce);
                onTokenError("pst fail");
            } catch (InvalidParameterException ipe) {
                CommonUtils2.logErrorWithCause("pst fail", ipe);
                onTokenError("pst fail");
            }
        }

        @Override
        public void onTokenError(String error) {
            CommonUtils2.logErrorMessage("RO failed: " + error);
            // Clears the stored read-only login and the permanent tokens before any UI work, so
            // the reset also happens when activity is null.
            resetTokens();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.removeDialog(45);
                        // The message is set inside the same UI runnable, before showDialog, so
                        // getErrorMessage already returns it when dialog 46 is requested.
                        errorMessage = new FlaggedValue(AndroidResources.getString(StringIds.READ_ONLY_FAILED), error);
                        activity.showDialog(46);
                    }
                });
            }
        }

        @Override
        public long getTimeoutMs() {
            // A read-only request is given 30 seconds, that is 30000 ms.
            return 30000L;
        }

        /**
         * Cancelling does nothing here: the dialogs, the tokens and the callback stay as they are.
         */
        @Override
        public void onCancel() {
        }

        public void showProgressDialog() {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.showDialog(45);
                    }
                });
            }
        }
    }

    /**
     * Returns null for null input, and savePst answers that by calling clearTokenData. Otherwise
     * it encrypts the input as a PERM_TOKEN, marks the bytes as STORAGE-encrypted and stamps them
     * with the current time. Flags are 4 when the key store reports a fallback payload and 0
     * otherwise. ipData goes in the slot that loadToken later reads back as getResumeParams.
     */
    public LoadedTokenData createTokenData( byte[] input, String id, String ipData) {
        LoadedTokenData loadedTokenData = null;
        if( input != null) {
            XYZSessionTokenType type = permanentTokenType();
            EncryptedPayload payload = getKeyStore().createToken(input, type);
            TokenByteData byteData = new TokenByteData( payload.getBytes(), TokenByteData.ENCRYPTION.STORAGE);
            long flags = payload.isFallback() ? 4L : 0L;
            loadedTokenData = new LoadedTokenData( id, byteData, type, System.currentTimeMillis(), flags, ipData);
        }
        return loadedTokenData;
    }

    /**
     * Uses a listener with no follow-up Runnable, so the only effects are the token reset and, if
     * getActivity returns an Activity, the error dialog.
     */
    public void reportError( String error) {
        new ReadOnlyCallback(null, getActivity()).onTokenError(error);
    }

    /**
     * Runs on the background worker, so failures are only logged and never reach the UI. Whatever
     * bytes savePst returns, including null from its non-storing branches, are passed to
     * updateCredentialsFromBytes.
     */
    public void generateAndSave( final AuthProcessor processor) {
        BackgroundWorker.getInstance().enqueue( new Runnable() {
            @Override
            public void run() {
                logWithFlag("On B2FRO click processing!", true);
                final BigInteger ipTokenKey = AlertController.getSessionKey();
                final BigInteger newKey = processor.buildResponse();
                if (newKey == null) {
                    CommonUtils2.logErrorMessage("B2FRO failed to generate!");
                } else {
                    try {
                        // the processor's response goes first here, the session key second
                        byte[] pstOf = savePst(newKey, ipTokenKey);
                        getStorage().updateCredentialsFromBytes( pstOf);
                    } catch (Exception e) {
                        CommonUtils2.logErrorWithCause("Failed to save B2FRO!", e);
                    }
                }
            }
        });
    }

    @Override
    public String getTokenName() {
        return AuthTokenUtilities.getHardwareInfo();
    }

    @Override
    public String getTag() {
        return "PST: ";
    }

    /**
     * Chooses one of three branches. Credentials that are not usable clear the permanent token,
     * and a log line is added for prod-to-paper or shared demo logins. A logged-in client that is
     * not a restricted demo also clears it and logs the account status. Only the third branch
     * stores a token, and only that branch can return non-null bytes. A Throwable other than
     * CodingException is logged and swallowed, so bytes may be returned even if storing failed
     * after combineKeys.
     */
    public final byte[] savePst( BigInteger ipTokenKey, BigInteger newKey) throws SessionCoding.CodingException {
        UserSession session = getAppSettings().getAuthState();
        LoginCredentials lc = session != null ? session.getLoginUser() : null;
        byte[] bytes = null;
        if (!isUsable(lc)) {
            getPersistentStore().clearPermanentToken();
            if (LoginCredentials.isProdToPaper(lc)) {
                CommonUtils2.logMessageWithFlag("mapProdToPaper-ReadOnlyAccessController: Ignored to save Permanent token/pc due PROD login with PAPER mode", true);
            } else if (LoginCredentials.isSharedDemoUser(lc)) {
                CommonUtils2.logMessageWithFlag("modDemoUser-ReadOnlyAccessController: Ignored to save Permanent token/pc due login with SHARED DEMO user", true);
            }

        } else if (Control.getInstance().isLoggedIn() && !BaseClient.isRestrictedDemo()) {
            getPersistentStore().clearPermanentToken();
            BaseClient.logAccountStatus("ReadOnlyAccessController.savePst: PST is restricted due:");

        } else {
            String message = "savePst";
            // Only this masked form of the key appears in the log lines below.
            String maskedData = XYZSessionToken.maskToken(ipTokenKey);
            Logger logger = getLogger();
            try {
                bytes = combineKeys(ipTokenKey, newKey, logger);
                String newAccountId = BaseClient.getInstance().getUsername();
                // The SHA-1 hex of ipTokenKey is stored with the token rather than the key itself.
                LoadedTokenData loadedTokenData = createTokenData(bytes, newAccountId, AuthTokenUtilities.computeSha1Hex(ipTokenKey));
                if (loadedTokenData != null) {
                    getPersistentItem().storeToken(loadedTokenData);
                    // The read-only user name is recorded only after storeToken returns, so it is
                    // never set for a token that failed to store.
                    TwsPersistentSettings.instance.setRoUname(newAccountId);
                    logger.log(String.format("%sKey:Latest pst saved \"%s\" into persistence item \"%s\"", message, maskedData, loadedTokenData));
                } else {
                    clearTokenData();
                }
            } catch (SessionCoding.CodingException ex) {
                logger.err(String.format("saveStKey:Failed due broken store-token producing %s", maskedData), ex);
                // Rethrown so that the callers' onTokenError handlers can report the coding
                // failure.
                throw ex;
            } catch (Throwable e) {
                logger.err(message + "Key:Failed to save \"PST\"=" + maskedData, e);
            }
        }
        return bytes;
    }

    public void applyLogin(LoginCredentials lc) {
        // Normalizes the credentials before the session is restored from them.
        lc.normalize();
        getAppSettings().restoreSession(lc);
    }

    public final XYZSessionTokenType permanentTokenType() {
        return XYZSessionTokenType.PERM_TOKEN;
    }

    @Override
    public void clearTokenData() {
        SharedPersistentStorage sps = SharedPersistentStorage.getInstance();
        // With no shared storage only the log line and the cache clear happen.
        if (null != sps) {
            sps.clearPermanentToken();
        }
        getLogger().log("ReadOnlyAccessController.clearTokenData", true);
        clearCache();
    }

    @Override
    public LoadedTokenData loadToken( LoadedTokenDataList.ReadTokensMode readTokensMode) {
        TokenStorage storage = getPersistentItem();
        if (!storage.isUsable()) {
            logWithFlag("ReadOnlyAccessController.loadInitialTokenData: Key data is missing", true);
            return null;
        }
        LoadedTokenData loadedToken = storage.getToken();
        LoadedTokenData cachedToken = getCachedToken(readTokensMode, loadedToken);
        if (cachedToken != null) {
            return cachedToken;
        }
        Logger logger = getLogger();
        EncryptedPayload payload = null;
        try {
            payload = getKeyStore().refreshToken(loadedToken.toKeyMaterial(), loadedToken.getType());
        } catch (Throwable e) {
            logger.err(("loadInitialTokenData failed to decrypt" + loadedToken), e);
        }
        //decrypt & return if ok;
        LoadedTokenData tokenData = null;
        if (payload != null) {
            TokenByteData byteData = new TokenByteData(payload.getBytes(), TokenByteData.ENCRYPTION.PC_READY);
            tokenData = new LoadedTokenData(loadedToken.getId(), byteData, loadedToken.getType(), loadedToken.getTimeStamp(), loadedToken.getFlags(), loadedToken.getResumeParams());
            if (logger.extLogEnabled()) logger.log(String.format("loadInitialTokenData \"%s\" was retrieved from persistence ", tokenData));
        }
        cacheToken(tokenData, loadedToken);
        return tokenData;
    }

    @Override
    public void persistLogin( MobileAuthParams mobileAuthParams) {
        // Outside restricted demo this is always true, so tokens are reset and the method returns.
        // Inside restricted demo it is true only when the pending session id equals
        // restrictedLevel: an id of 1 resets the tokens, while an id of 2 continues.
        boolean paidLoggedIn = BaseClient.isRestrictedDemo() ? CommonUtils2.equalObjects(restrictedLevel, getControl().getPendingSessionId()) : true;
        if (paidLoggedIn) {
            CommonUtils2.logMessageWithFlag("ReadOnlyAccessController:onPaidLoggedIn: Read-Only(PST) has been restricted on server side.", true);
        }
        if (paidLoggedIn) {
            resetTokens();
            return;
        }
        boolean readAllowed = isPstAvailable() || TwsPersistentSettings.instance.isEnableReadOnlyLogin();
        if (readAllowed) {
            // Recorded whenever read-only access is allowed, whether or not a token is produced
            // afterwards.
            TwsPersistentSettings.instance.setReadOnlyAccessAdShown(true);
        }
        UserSession session = AppPlatformHolder.getSessionController().getAuthState();
        boolean paperLogin = session != null && LoginCredentials.isProdToPaper(session.getLoginUser());
        if (readAllowed || paperLogin) {
            // A prod-to-paper login clears the permanent token instead of producing one, even when
            // readAllowed is true.
            if (paperLogin) {
                getPersistentStore().clearPermanentToken();
            } else if (mobileAuthParams != null && mobileAuthParams.isPstRequested() && AlertController.isSoftToken()) {
                BigInteger newKey = AlertController.getSessionKey();
                produceToken(newKey, new TokenCallback() {
                    @Override
                    public void onTokenProduced(BigInteger ipTokenKey, BigInteger newKey, XYZSessionTokenType type) {
                        try {
                            savePst(ipTokenKey, newKey);
                            CommonUtils2.logMessageWithFlag("ReadOnlyAccessController.onPaidLoggedIn: PST was regenerated successfully", true);
                        } catch (SessionCoding.CodingException e) {
                            onTokenError(e.getMessage());
                        }
                    }

                    @Override
                    public void onTokenError(String error) {
                        // This listener has no activity, so it resets tokens but shows no dialog.
                        new ReadOnlyCallback(null, null).onError(error);
                        CommonUtils2.logErrorMessage(error);
                    }
                }, permanentTokenType());
            }
        }
    }

    public static ReadOnlyTokenStorage getPersistentItem() {
        return getPersistentStore().getPstStorage();
    }

    /**
     * Marks the stored token for removal instead of clearing it, so requestReadOnlyAccess restores
     * that token locally rather than asking the server.
     */
    public static void resetAccessData() {
        getPersistentItem().markForRemoval();
        BaseClient.getInstance().clearAvailableTokens(TokenMask.maskPermanent, false);
    }

    public static void resetTokens() {
        SharedPersistentStorage settingsStorage = getPersistentStore();
        if (null != settingsStorage) settingsStorage.clearReadOnlyLogin();
        BaseClient.getInstance().clearAvailableTokens(TokenMask.maskPermanent, false);
    }

    /**
     * The client whose session this controller guards.
     */
    public static BaseClient getAppSettings() {
        return BaseClient.getInstance();
    }

    public static BaseClient getStorage() {
        return getAppSettings();
    }

    public Integer getPaidLevel() {
        // Without a pending request there is no level to report, so null is returned.
        if (getStorage().hasPendingRequest()) {
            return AuthTokenManager.getControl().getPendingSessionId();
        }
        return null;
    }

    public boolean isPstAvailable() {
        SharedPersistentStorage settingsStorage = getPersistentStore();
        // True when the storage exists and either holds a read-only user or the Impact feature is
        // allowed.
        return settingsStorage != null && (settingsStorage.hasReadOnlyUser() || AllowedFeatures.isImpact());
    }

    public void runReadOnly( Runnable callback) {
        requestReadOnlyAccess( callback, getActivity());
    }

    /**
     * Fails at once when AlertController has no current token. If the stored token is not marked
     * for removal, it shows the progress dialog and leaves the result to the listener. Otherwise
     * it restores the token locally and runs the callback only when both the restored token and
     * the callback are non-null; neither case reports an error.
     */
    public void requestReadOnlyAccess( Runnable callback, Activity activity) {
        ReadOnlyCallback listener = new ReadOnlyCallback(callback, activity);
        if( AlertController.getCurrentToken() == null) {
            listener.onTokenError("Read only access requested, while auth data is missing!");
            return;
        }

        if (!getPersistentItem().isMarkedForRemoval()) {
            listener.showProgressDialog();
            Control.getInstance().sendReadOnlyRequest( listener);
        } else if (getPersistentItem().restoreToken() != null && callback != null) {
            callback.run();
        }
    }

    public FlaggedValue getErrorMessage() {
        return errorMessage;
    }

    /**
     * This static helper and the ones below delegate to the controller passed in, which must not
     * be null.
     */
    public static void logMessage( ReadOnlyAccessController callback, String message, boolean doLog) {
        callback.logWithFlag( message, doLog);
    }

    public static byte[] savePstOf( ReadOnlyAccessController callback, BigInteger ipTokenKey, BigInteger newKey) throws SessionCoding.CodingException {
        return callback.savePst(ipTokenKey, newKey);
    }

    /**
     * Returns the value it stored, so callers can assign and use it in one expression.
     */
    public static FlaggedValue setErrorMessage( ReadOnlyAccessController callback, FlaggedValue flaggedValue) {
        callback.errorMessage = flaggedValue;
        return flaggedValue;
    }

    public static XYZSessionTokenType permanentTokenTypeOf( ReadOnlyAccessController callback) {
        return callback.permanentTokenType();
    }

    public static void requestPst( ReadOnlyAccessController callback, String error, TokenCallback tokenCallback, XYZSessionTokenType tokenType) {
        callback.restartTokenRequest(error, tokenCallback, tokenType);
    }

}
