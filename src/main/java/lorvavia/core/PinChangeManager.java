package lorvavia.core;

import AlvoVik.IPlatformAccessor;
import AlvoVik.AlvoVikClient;
import AlvoVik.KeyCallbackError;
import AlvoVik.PlatformAccessorDelegate;
import AlvoVik.ServerEnvironment;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains logic for PIN change
 */
public final class PinChangeManager {

    /**
     * Main library
     */
    public AlvoVikClient keyApi;
    /**
     * SRP session
     */
    public DhSession srpSession;
    /**
     * OCRA challenge data
     */
    public JSONObject challengeData = new JSONObject();
    /**
     * The server client
     */
    public Account serverClient;
    /**
     * SRP retry count
     */
    public int srpRetryCount = 0;

    /**
     * Main constructor
     */
    public PinChangeManager(AlvoVikClient keyApi) {
        this.keyApi = keyApi;
        this.serverClient = new Account();
    }

    /**
     * Reads the stored keys and starts the PIN change
     *
     * @param debug    verbose logging
     * @param secure   flag passed to the server requests
     * @param userId   the SRP user name
     * @param password the SRP password
     * @param oldPin   the current PIN
     * @param srpId    the SRP ID
     * @param newPin   the new PIN
     * @param accessor the platform accessor
     * @param prefs    the preference store
     * @param callback the result callback to the application
     */
    public final void checkKeysPINChange(final boolean debug, final boolean secure, final String userId,
                                          final String password, final String oldPin, final String srpId,
                                          final String newPin, final IPlatformAccessor accessor,
                                          final PreferenceStore prefs, final PinChangeResultCallback callback)
            throws InterruptedException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {

        if (debug) accessor.log2("LorvaVia PIN Change", 1, "checkKeysPINChange() called for additional user");

        final PlatformAccessorDelegate fileStorage = keyApi.fileStorage;

        final JSONObject keyData = ColumnBase.readStoredKeys(debug, oldPin, srpId, fileStorage, prefs, accessor);
        if (keyData != null) {
            challengeData.put("ocraKey", keyData.get("ocraKey"));
            challengeData.put("serialNo", keyData.get("serialNo"));
            challengeData.put("counter", keyData.get("counter"));

            initializePINChange(debug, secure, userId, password, oldPin, srpId,
                    newPin, keyApi.serverEnvironment, accessor, prefs, fileStorage,
                    new PinChangeResultCallback() {
                        @Override
                        public void onResult(boolean status) {
                            if (debug) accessor.log2("LorvaVia PIN Change", 2,
                                    "Converting StartReturn result to FinishReturn result");
                            if (!CellHolder.requireActivated(debug, accessor, keyApi, fileStorage, callback))
                                return;
                            callback.onResult(true);
                        }

                        @Override
                        public void onError(KeyCallbackError errorCode) {
                            callback.onError(errorCode);
                        }
                    });

        } else {
            callback.onError(KeyCallbackError.FAILED_TO_READ_DATA);
        }
    }


    /**
     * Checks the UUID and then starts the PIN change
     *
     * @param debug       verbose logging
     * @param secure      flag passed to the server requests
     * @param userId      the SRP user name
     * @param password    the SRP password
     * @param oldPin      the current PIN
     * @param srpId       the SRP ID
     * @param newPin      the new PIN
     * @param accessor    the platform accessor
     * @param fileStorage the platform storage
     * @param callback    the result callback to the application
     */
    public void checkUUIDPINChange2(final boolean debug, final boolean secure, final String userId,
                                    final String password, final String oldPin, final String srpId,
                                    final String newPin, final IPlatformAccessor accessor,
                                    final PlatformAccessorDelegate fileStorage, final PinChangeResultCallback callback) {
        try {
            if (debug)
                accessor.log2("LorvaVia PIN Change", 1, "checkUUIDPINChange() called ");

            if (srpSession == null || !CellHolder.isNonEmpty(srpSession.getHashAlgorithm())) {
                srpSession = new DhSession(accessor);
            }

            final PreferenceStore prefs = keyApi.preferences;

            if (CellHolder.checkUuid(debug, srpId, accessor, keyApi, prefs, callback)) {
                accessor.log2("LorvaVia PIN Change", 2, "UUID not changed, proceeding to call checkKeysPINChange()");

                checkKeysPINChange(debug, secure, userId, password, oldPin, srpId, newPin,
                        accessor, prefs, callback);
            }

        } catch (Exception e) {
            accessor.log2("LorvaVia PIN Change", 4, "checkUUIDPINChange() hit an exception in execution");
            accessor.logException("LorvaVia PIN Change", "Exception: ", e);
            callback.onError(KeyCallbackError.ERROR);
        }
    }

    /**
     * Builds a new OCRA challenge/response based on the new PIN and the server response
     *
     * @param debug       verbose logging
     * @param oldPin      the current PIN
     * @param srpId       the SRP ID
     * @param newPin      the new PIN
     * @param accessor    the platform accessor
     * @param prefs       the preference store
     * @param fileStorage the platform storage
     * @param callback    the result callback to the application
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     * @throws JSONException
     */
    public final void constructChallengeResponsePINChange(final boolean debug, final String oldPin,
                                                           final String srpId, final String newPin, final IPlatformAccessor accessor,
                                                           final PreferenceStore prefs,
                                                           final PlatformAccessorDelegate fileStorage, final PinChangeResultCallback callback) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {

        if (debug) accessor.log2("LorvaVia PIN Change", 1, "constructChallengeResponsePINChange() called");

        final String challenge = CryptoUtils2.formatChallenge(challengeData.getString("challenge"));
        final String hashPin = CryptoUtils2.hashStrings(challengeData.getString("hashAlgo"), new String[]{newPin}).toUpperCase();

        final String ocraResponse = OcraCalculator.generateOcra(
                challengeData.getString("algo"),
                challengeData.getString("ocraKey"),
                Integer.toHexString(challengeData.getInt("counter")),
                challenge,
                hashPin,
                null,
                null);

        if (debug) accessor.log2("LorvaVia PIN Change", 2, "Generated OCRA response: " + ocraResponse);


        sendPinChange(debug, oldPin, srpId, ocraResponse, newPin, accessor, prefs, fileStorage, callback);
    }

    /**
     * Checks the server environment, the network and the server, then starts the SRP exchange
     *
     * @param debug       verbose logging
     * @param secure      flag passed to the server requests
     * @param userId      the SRP user name
     * @param password    the SRP password
     * @param oldPin      the current PIN
     * @param srpId       the SRP ID
     * @param newPin      the new PIN
     * @param config      the server configuration
     * @param accessor    the platform accessor
     * @param prefs       the preference store
     * @param fileStorage the platform storage
     * @param callback    the result callback to the application
     * @throws InterruptedException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     * @throws JSONException
     */
    public final void initializePINChange(final boolean debug, final boolean secure, final String userId,
                                           final String password, final String oldPin, final String srpId,
                                           final String newPin,
                                           ServerEnvironment config, final IPlatformAccessor accessor,
                                           final PreferenceStore prefs,
                                           final PlatformAccessorDelegate fileStorage, final PinChangeResultCallback callback)
            throws InterruptedException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {

        if (debug) accessor.log2("LorvaVia PIN Change", 1, "initializePINChange() called");

        if (config == null) { // User had no environment set
            accessor.log2("LorvaVia PIN Change", 4, "initializePINChange(): No Server Environment.");
            callback.onError(KeyCallbackError.NO_SERVER_ENVIRONMENT);
            return;
        }

        if (!CellHolder.requireNetwork(accessor, callback)) return;

        if (!CellHolder.initServer(debug, "CHANGE_PIN", accessor, serverClient, keyApi, callback)) return;

        srpRetryCount = 0;
        srpInitPINChange(debug, secure, userId, password, oldPin, srpId, newPin, accessor, prefs, fileStorage, callback);
    }

    /**
     * Sends the PIN change request to the server
     *
     * @param debug        verbose logging
     * @param oldPin       the current PIN
     * @param srpId        the SRP ID
     * @param ocraResponse OCRA challenge response
     * @param newPin       the new PIN
     * @param accessor     the platform accessor
     * @param prefs        the preference store
     * @param fileStorage  the platform storage
     * @param callback     the result callback to the application
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     * @throws JSONException
     */
    public final void sendPinChange(final boolean debug, final String oldPin, final String srpId,
                                     final String ocraResponse, final String newPin,
                                     final IPlatformAccessor accessor, final PreferenceStore prefs,
                                     final PlatformAccessorDelegate fileStorage, final PinChangeResultCallback callback) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {

        if (debug) accessor.log2("LorvaVia PIN Change", 1, "sendPinChange() called");

        srpRetryCount = 0;

        final String newPinEncrypted = CryptoUtils2.rsaEncrypt(newPin,
                new BigInteger(challengeData.getString("modulus"), 16),
                new BigInteger(challengeData.getString("exponent"), 16));

        final String pinChangeResponse = serverClient.changePin(debug, AlvoVikClient.testMode, ocraResponse, newPinEncrypted,
                challengeData.getString("serialNo"), keyApi.mgmtUrl, accessor);

        if (debug) accessor.log2("LorvaVia PIN Change", 2, "pin_change response: " + pinChangeResponse);

        if (keyApi.hasErrorInResponse(pinChangeResponse)) {
            KeyCallbackError e = AlvoVikClient.mapServerError(keyApi.getErrorFromResponse(pinChangeResponse));

            accessor.log2("LorvaVia PIN Change", 4, "(PIN change) pinChangeResponse: " + pinChangeResponse);

            callback.onError(e);
            return;
        }

        final boolean result = Boolean.parseBoolean(Account.getJsonValue(pinChangeResponse, "RESULT", accessor));

        if (!result) {
            accessor.log2("LorvaVia PIN Change", 4, "Server responded that PIN change failed.");
            callback.onError(KeyCallbackError.PIN_CHANGE_FAILED);
            return;
        }

        final boolean savedSuccessfully = ColumnBase.saveKeys(debug, newPin, srpId, challengeData, fileStorage, prefs, accessor);

        if (savedSuccessfully) {
            accessor.log2("LorvaVia PIN Change", 2, "keys saved.");
            callback.onResult(true);

        } else {
            callback.onError(KeyCallbackError.FAILED_TO_SAVE_DATA);
        }
    }

    /**
     * Attempts to finish the SRP exchange with M1
     *
     * @param debug       verbose logging
     * @param secure      flag passed to the server requests; together with debug it also logs the SRP values
     * @param oldPin      the current PIN
     * @param srpId       the SRP ID
     * @param newPin      the new PIN
     * @param accessor    the platform accessor
     * @param prefs       the preference store
     * @param fileStorage the platform storage
     * @param callback    the result callback to the application
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     * @throws JSONException
     */
    public final void srpCompletePINChange(final boolean debug, final boolean secure, final String oldPin,
                                            final String srpId, final String newPin,
                                            final IPlatformAccessor accessor, final PreferenceStore prefs,
                                            final PlatformAccessorDelegate fileStorage,
                                            final PinChangeResultCallback callback)
            throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {

        if (debug) accessor.log2("LorvaVia PIN Change", 1, "srpCompletePINChange() called");

        srpSession.setDhPrime(CryptoUtils2.computeSessionKey(
                srpSession.getDeviceId(),
                srpSession.getServerChallenge(),
                srpSession.getDhPublicValue().toString(16),
                srpSession.getActivationKey(),
                srpSession.getSignature(),
                srpSession.getModulus(),
                srpSession.getGenerator(),
                srpSession.getDhPrivateValue().toString(16),
                srpSession.getHashAlgorithm()));

        srpSession.setDhServerPublic(CryptoUtils2.computeClientProof(
                srpSession.getDeviceId(),
                srpSession.getServerChallenge(),
                srpSession.getDhPublicValue().toString(16),
                srpSession.getActivationKey(),
                srpSession.getSignature(),
                srpSession.getModulus(),
                srpSession.getGenerator(),
                srpSession.getDhPrivateValue().toString(16),
                srpSession.getHashAlgorithm(),
                accessor));

        srpSession.setDhSecret(CryptoUtils2.computeServerProof(
                srpSession.getActivationKey(),
                srpSession.getDhPrime(),
                srpSession.getDhServerPublic(),
                srpSession.getHashAlgorithm(),
                accessor));

        if (debug && secure) {
            accessor.log2("LorvaVia PIN Change", 2, "SRP username " + accessor.readSecondary(srpSession.getDeviceId()));
            accessor.log2("LorvaVia PIN Change", 2, "SRP salt " + srpSession.getSignature());
            accessor.log2("LorvaVia PIN Change", 2, "SRP a " + srpSession.getDhPublicValue().toString(16));
            accessor.log2("LorvaVia PIN Change", 2, "SRP A " + srpSession.getActivationKey());
            accessor.log2("LorvaVia PIN Change", 2, "SRP B " + srpSession.getDhPrivateValue().toString(16));
            accessor.log2("LorvaVia PIN Change", 2, "SRP K " + accessor.readSecondary(srpSession.getDhPrime().toString()));
            accessor.log2("LorvaVia PIN Change", 2, "SRP M1 " + srpSession.getDhServerPublic().toString(16));
            accessor.log2("LorvaVia PIN Change", 2, "SRP M2 Client " + srpSession.getDhSecret().toString(16));
        }

        final String httpCompleteAuthResponse =
                serverClient.completeAuth(debug, secure, srpSession.getDhServerPublic().toString(16),
                        keyApi.recoveryAuthUrl, accessor);

        if (keyApi.hasErrorInResponse(httpCompleteAuthResponse)) {
            final KeyCallbackError e =
                    AlvoVikClient.mapServerError(keyApi.getErrorFromResponse(httpCompleteAuthResponse));

            accessor.log2("LorvaVia PIN Change", 4, "(PIN change) httpCompleteAuthResponse: " + httpCompleteAuthResponse);

            callback.onError(e);
            return;
        }

        if (debug)
            accessor.log2("LorvaVia PIN Change", 2, "httpCompleteAuthResponse: " + httpCompleteAuthResponse);

        if (Account.jsonPropExists(httpCompleteAuthResponse, "reached_max_login", accessor)
                && Boolean.parseBoolean(Account.getJsonValue(httpCompleteAuthResponse, "reached_max_login", accessor))) {
            accessor.log2("LorvaVia PIN Change", 4, "Reached max login for " + accessor.readSecondary(srpSession.getDeviceId())
                    + "when attempting to COMPLETEAUTH");
            callback.onError(KeyCallbackError.MAX_LOGINS_REACHED);
            return;
        }

        if (Account.jsonPropExists(httpCompleteAuthResponse, "M2", accessor)
                && Account.getJsonValue(httpCompleteAuthResponse, "M2", accessor).equalsIgnoreCase("null")) {
            accessor.log2("LorvaVia PIN Change", 4, "Server rejected our M1");
            callback.onError(KeyCallbackError.M1_REJECTED);
            return;
        }

        // verify m2 server
        final String m2s = Account.getJsonValue(httpCompleteAuthResponse, "M2", accessor);
        final boolean isM2VerifiedSuccessfully = CryptoUtils2.verifyServerProof(
                m2s,
                srpSession.getActivationKey(),
                srpSession.getDhPrime(),
                srpSession.getDhServerPublic(),
                srpSession.getHashAlgorithm(),
                accessor);

        if (!isM2VerifiedSuccessfully) {
            accessor.log2("LorvaVia PIN Change", 4, "verifyM2 failed, server and client M2 do not match.");
            accessor.log2("LorvaVia PIN Change", 4, "Server M2: " + m2s);
            accessor.log2("LorvaVia PIN Change", 4, "Client M2: " + srpSession.getServerNonce());

            callback.onError(KeyCallbackError.CLIENT_SERVER_M2_MISMATCH);
            return;

        } else {
            accessor.log2("LorvaVia PIN Change", 2, "Server M2 verified successfully.");
        }

        startOcraInitializationPINChange(debug, oldPin, srpId, newPin, accessor, prefs, fileStorage,
                new PinChangeResultCallback() {

                    @Override
                    public void onResult(boolean status) {
                        accessor.log2("LorvaVia PIN Change", 2, "PIN change successful srpComplete.");
                        callback.onResult(true);
                    }

                    @Override
                    public void onError(KeyCallbackError errorCode) {
                        callback.onError(errorCode);
                    }
                }
        );
    }

    /**
     * Attempts to initialize the SRP exchange
     *
     * @param debug       verbose logging
     * @param secure      flag passed to the server requests
     * @param userId      the SRP user name
     * @param password    the SRP password
     * @param oldPin      the current PIN
     * @param srpId       the SRP ID
     * @param newPin      the new PIN
     * @param accessor    the platform accessor
     * @param prefs       the preference store
     * @param fileStorage the platform storage
     * @param callback    the result callback to the application
     * @throws InterruptedException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     * @throws JSONException
     */

    public final void srpInitPINChange(final boolean debug, final boolean secure, final String userId,
                                        final String password, final String oldPin, final String srpId,
                                        final String newPin,
                                        final IPlatformAccessor accessor,
                                        final PreferenceStore prefs, final PlatformAccessorDelegate fileStorage,
                                        final PinChangeResultCallback callback)
            throws InterruptedException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {

        if (debug) accessor.log2("LorvaVia PIN Change", 1, "srpInitPINChange() called");

        srpSession.setDeviceId(userId);
        srpSession.setServerChallenge(password);

        srpSession.setDhPublicValue(new BigInteger(256, new SecureRandom()));

        srpSession.setActivationKey(CryptoUtils2.computeClientPublic(
                srpSession.getDhPublicValue(),
                srpSession.getGenerator(),
                srpSession.getModulus()));

        final String httpAuthResponse = serverClient.initLogin(debug, secure, userId,
                srpSession.getActivationKey(), keyApi.recoveryAuthUrl, accessor);

        if (debug) accessor.log2("LorvaVia PIN Change", 2, "(PIN change) httpAuthResponse: " + httpAuthResponse);

        if (keyApi.hasErrorInResponse(httpAuthResponse)) {
            KeyCallbackError e = AlvoVikClient.mapServerError(keyApi.getErrorFromResponse(httpAuthResponse));

            accessor.log2("LorvaVia PIN Change", 4, "(PIN change) httpAuthResponse: " + httpAuthResponse);

            callback.onError(e);
            return;

        } else if (!srpSession.getHashAlgorithm().equals(Account.getJsonValue(httpAuthResponse, "hash", accessor))
                || !srpSession.getModulus().equals(Account.getJsonValue(httpAuthResponse, "N", accessor))
                || !srpSession.getGenerator().equals(Account.getJsonValue(httpAuthResponse, "g", accessor))
                || !srpSession.getDhGroup().equals(Account.getJsonValue(httpAuthResponse, "proto", accessor))) {

            // server values do not match the defaults, take over what the server has and retry
            accessor.log2("LorvaVia PIN Change", 2, "server values did not match with defaults, calling srpInit() again for try: "
                    + srpRetryCount);
            srpSession.setHashAlgorithm(Account.getJsonValue(httpAuthResponse, "hash", accessor));
            srpSession.setModulus(Account.getJsonValue(httpAuthResponse, "N", accessor));
            srpSession.setGenerator(Account.getJsonValue(httpAuthResponse, "g", accessor));
            srpSession.setDhGroup(Account.getJsonValue(httpAuthResponse, "proto", accessor));

            srpRetryCount++;
            TimeUnit.SECONDS.sleep(1);
            if (srpRetryCount >= 5) {
                accessor.log2("LorvaVia PIN Change", 4, "srpInitPINChange() was called too many times. Executing callback.fail()");
                callback.onError(KeyCallbackError.SRPINIT_LOOP_SAFEGUARD);
                return;

            }
            srpInitPINChange(debug, secure, userId, password, oldPin, srpId, newPin, accessor, prefs, fileStorage, callback);
            return;
        }

        // long passwords
        accessor.log2("LorvaVia PIN Change", 2,
                "long passwords enabled: "
                        + Boolean.parseBoolean(Account.getJsonValue(httpAuthResponse, "lp", accessor)));

        if (!Boolean.parseBoolean(Account.getJsonValue(httpAuthResponse, "lp", accessor))
                && srpSession.getServerChallenge().length() > 8) {
            srpSession.setServerChallenge(srpSession.getServerChallenge().substring(0, 8));
        }

        srpSession.setDhPrivateValue(new BigInteger(Account.getJsonValue(httpAuthResponse, "B", accessor), 16));
        srpSession.setSignature(Account.getJsonValue(httpAuthResponse, "s", accessor));

        srpCompletePINChange(debug, secure, oldPin, srpId, newPin, accessor, prefs, fileStorage, callback);
    }

    /**
     * Starts off the OCRA exchange after SRP finishes
     *
     * @param debug       verbose logging
     * @param oldPin      the current PIN
     * @param srpId       the SRP ID
     * @param newPin      the new PIN
     * @param accessor    the platform accessor
     * @param prefs       the preference store
     * @param fileStorage the platform storage
     * @param callback    the result callback to the application
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     * @throws JSONException
     */
    public final void startOcraInitializationPINChange(final boolean debug, final String oldPin, final String srpId,
                                                        final String newPin, final IPlatformAccessor accessor,
                                                        final PreferenceStore prefs,
                                                        final PlatformAccessorDelegate fileStorage,
                                                        final PinChangeResultCallback callback)
            throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {

        if (debug) accessor.log2("LorvaVia PIN Change", 1, "startOcraInitializationPINChange() called");

        final String ocraInitializationResponse = serverClient.getParams(debug, keyApi.mgmtUrl, accessor);

        if (debug)
            accessor.log2("LorvaVia PIN Change", 2, "(PIN change) ocraInitializationResponse: " + ocraInitializationResponse);

        if (keyApi.hasErrorInResponse(ocraInitializationResponse)) {
            KeyCallbackError e = AlvoVikClient.mapServerError(keyApi.getErrorFromResponse(ocraInitializationResponse));

            accessor.log2("LorvaVia PIN Change", 4, "(PIN change) ocraInitializationResponse: " + ocraInitializationResponse);

            callback.onError(e);
            return;
        }

        challengeData.put("algo", Account.getJsonValue(ocraInitializationResponse, "ALGO", accessor));
        challengeData.put("exponent", Account.getJsonValue(ocraInitializationResponse, "EXPONENT", accessor));
        challengeData.put("modulus", Account.getJsonValue(ocraInitializationResponse, "MODULUS", accessor));
        challengeData.put("hashAlgo", Account.getJsonValue(ocraInitializationResponse, "HASH_ALGO", accessor));
        challengeData.put("challenge", Account.getJsonValue(ocraInitializationResponse, "CHALLENGE", accessor).replace(" ", ""));

        if (debug) {
            accessor.log2("LorvaVia PIN Change", 2, "ocra.exponent: " + challengeData.getString("exponent"));
            accessor.log2("LorvaVia PIN Change", 2, "ocra.modulus: " + challengeData.getString("modulus"));
        }

        if (challengeData.getString("modulus") != null && !challengeData.getString("modulus").isEmpty()) {
            if (challengeData.getString("exponent") != null && !challengeData.getString("exponent").isEmpty()) {
                constructChallengeResponsePINChange(debug, oldPin, srpId, newPin, accessor, prefs, fileStorage,
                        callback);

            } else {
                accessor.log2("LorvaVia PIN Change", 4, "Error: modulus or exponent from GET_PARAMS is empty. Returning.");
                callback.onError(KeyCallbackError.MISSING_MODULUS_OR_EXPONENT);
            }

        } else {
            accessor.log2("LorvaVia PIN Change", 4, "Error: modulus or exponent from GET_PARAMS is empty. Returning.");
            callback.onError(KeyCallbackError.MISSING_MODULUS_OR_EXPONENT);
        }
    }
}
