/*
 * Runs the account-recovery flow against the management and recovery-auth servers and reports each
 * outcome through a single callback. A start method validates the environment, optionally records
 * a security feature, checks the hashed phone number, runs a key exchange in `srp`, and then
 * requests an SMS token. A later call to `validateRecovery2` with the received code fetches RSA
 * and OCRA parameters, derives an OCRA response from the exchange's session key, completes
 * recovery and saves the keys. Steps hand off by direct nested calls, so each step reports to the
 * callback at most once, and an exception thrown deep in the chain surfaces in the entry method's
 * catch. `srp`, `recoveryData` and `srpInitRetries` carry state between these steps, so the
 * SMS-token leg must finish on the same instance before `validateRecovery2` runs.
 */
package lorvavia.core;

import AlvoVik.AlvoVikClient;
import AlvoVik.IPlatformAccessor;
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

public final class RecoveryController {


    /**
     * Supplies the management and recovery-auth URLs, the test-mode and feature flags, and the
     * app, device and locale values sent on completion. It also provides the
     * `hasErrorInResponse`/`getErrorFromResponse` pair applied after every server call.
     */
    public AlvoVikClient sdkConfig;
    /**
     * Holds the key-exchange session. It stays null until `startRecovery3` or `startUuidRecovery`
     * creates it, and `srpInitRecovery2` and `srpCompleteRecovery` fill it.
     * `constructChallengeResponseRecovery2` later reads its session key, so calling
     * `validateRecovery2` before a completed exchange hits a null session and ends in the generic
     * ERROR.
     */
    public DhSession srp;
    /**
     * Single server client built in the constructor and used for every request in this class.
     */
    public Account serverApi;
    /**
     * Accumulates values across steps: GET_PARAMS fields, the derived `ocraKey` and `counter`,
     * then the completion results passed to `saveKeys`. No method here clears it, so a later run
     * overwrites the same keys.
     */
    public JSONObject recoveryData = new JSONObject();
    /**
     * Counts consecutive parameter mismatches in `srpInitRecovery2`. Only the two start methods
     * reset it to zero.
     */
    public int srpInitRetries = 0;

    /**
     * `srp` is deliberately left null here; a start method creates it on first use.
     */
    public RecoveryController(AlvoVikClient sdkConfig) {
        this.sdkConfig = sdkConfig;
        this.serverApi = new Account();
    }


    /**
     * Requests an SMS token when the authenticator data is lost. It succeeds when the server
     * returns no error and either omits RESULT or sends a RESULT that parses as true.
     */
    public final void askSmsToken(final boolean tfLoggerActive, final IPlatformAccessor platformAccessor, final PinChangeResultCallback callback) throws JSONException {

        if (tfLoggerActive) {
            platformAccessor.log2("LorvaVia Recovery", 1, "askSMSToken() called");
        }

        // A response flagged as an error is mapped to a callback error and never parsed as JSON
        // below.
        final String initRecoverDataLossResponse = serverApi.initRecoverAuthDataLoss(tfLoggerActive, sdkConfig.mgmtUrl, platformAccessor);
        if (tfLoggerActive) {
            platformAccessor.log2("LorvaVia Recovery", 2, "initRecoverDataLossResponse: " + initRecoverDataLossResponse);
        }
        if (sdkConfig.hasErrorInResponse(initRecoverDataLossResponse)) {
            final KeyCallbackError errorMapping = AlvoVikClient.mapServerError(sdkConfig.getErrorFromResponse(initRecoverDataLossResponse));

            if (tfLoggerActive) {
                platformAccessor.log2("LorvaVia Recovery", 4, "(recovery) initRecoverDataLossResponse: " + initRecoverDataLossResponse);
            }
            callback.onError(errorMapping);
            return;
        }

        final JSONObject recoverDataLossResponse = new JSONObject(initRecoverDataLossResponse);
        // A missing RESULT counts as success. Only an explicit value other than case-insensitive
        // "true" fails, e.g. "FALSE" or "no".
        if (recoverDataLossResponse.has("RESULT")) {
            if (!Boolean.parseBoolean(recoverDataLossResponse.getString("RESULT"))) {
                platformAccessor.log2("LorvaVia Recovery", 4, "askSMSToken(): Server reported INIT_RECOVER_AUTH_DATA_LOSS is false.");
                callback.onError(KeyCallbackError.INIT_RECOVER_DATA_AUTH_LOSS_FALSE);
                return;
            }
        }
        callback.onResult(true);
    }

    /**
     * Variant of `askSmsToken` for a changed device id. On success it replaces the stored hashed
     * id before reporting the result.
     */
    public final void askSmsTokenUuidChanged(final boolean tfLoggerActive, final String phoneNumber, final IPlatformAccessor platformAccessor, final PreferenceStore preferenceStore, final PinChangeResultCallback callback) {

        if (tfLoggerActive) {
            platformAccessor.log2("LorvaVia Recovery", 1, "askSMSTokenUUIDChanged() called");
        }

        final String initRecoverUUIDResponse = serverApi.initRecoverAuth(tfLoggerActive, sdkConfig.mgmtUrl, platformAccessor);
        if (tfLoggerActive) {
            platformAccessor.log2("LorvaVia Recovery", 2, "initRecoverUUIDResponse: " + initRecoverUUIDResponse);
        }
        if (sdkConfig.hasErrorInResponse(initRecoverUUIDResponse)) {
            final KeyCallbackError errorMapping = AlvoVikClient.mapServerError(sdkConfig.getErrorFromResponse(initRecoverUUIDResponse));

            if (tfLoggerActive) {
                platformAccessor.log2("LorvaVia Recovery", 4, "(recovery) initRecoverUUIDResponse: " + initRecoverUUIDResponse);
            }
            callback.onError(errorMapping);
            return;
        }
        // The old hash is removed first so `saveHashedUuid` writes a fresh value for this phone
        // number rather than finding a previous one in place.
        preferenceStore.remove("HASHED_1_UUID");
        ColumnBase.saveHashedUuid(tfLoggerActive, phoneNumber, preferenceStore, platformAccessor);
        callback.onResult(true);
    }


    /**
     * Confirms the hashed phone number with the server, then runs the key exchange. Only when the
     * exchange succeeds does it request the SMS token, choosing the variant by `uuidChanged`. It
     * needs `srp` already created by a start method.
     */
    public final void checkPhoneEnabled2(final boolean tfLoggerActive, final boolean tfTestLoggerActive, final String serialNumber, final String licenseCode, final String phoneNumberHash, final String phoneNumber, final boolean uuidChanged, final IPlatformAccessor platformAccessor, final PreferenceStore preferenceStore, final PinChangeResultCallback callback) throws InterruptedException {
        if (tfLoggerActive) {
            platformAccessor.log2("LorvaVia Recovery", 1, "checkPhoneEnabled() called");
        }

        final String checkPhoneEnabledResponse = this.serverApi.checkPhoneEnabled(tfLoggerActive, phoneNumberHash, sdkConfig.mgmtUrl, platformAccessor);
        if (tfLoggerActive) {
            platformAccessor.log2("LorvaVia Recovery", 2, "checkPhoneEnabledResponse: " + checkPhoneEnabledResponse);
        }
        if (sdkConfig.hasErrorInResponse(checkPhoneEnabledResponse)) {
            final KeyCallbackError errorMapping = AlvoVikClient.mapServerError(sdkConfig.getErrorFromResponse(checkPhoneEnabledResponse));

            if (tfLoggerActive) {
                platformAccessor.log2("LorvaVia Recovery", 4, "(recovery) checkPhoneEnabledResponse: " + checkPhoneEnabledResponse);
            }
            callback.onError(errorMapping);
            return;
        }

        // The outer callback receives exactly one outcome: from the SMS-token step on success, or
        // a generic ERROR if the exchange fails.
        srpInitRecovery2(tfLoggerActive, tfTestLoggerActive, serialNumber, licenseCode, platformAccessor, new PinChangeResultCallback() {
            @Override
            public void onResult(boolean success) {
                try {
                    // true when reached from `startUuidRecovery`, false from `startRecovery3`.
                    if (uuidChanged) {
                        askSmsTokenUuidChanged(tfLoggerActive, phoneNumber, platformAccessor, preferenceStore, callback);
                    } else {
                        askSmsToken(tfLoggerActive, platformAccessor, callback);
                    }
                } catch (Exception ex) {
                    platformAccessor.log2("LorvaVia Recovery", 4, "checkPhoneEnabled()'s inner function  hit an exception in execution");
                    platformAccessor.logException("LorvaVia Recovery", "Exception: ", ex);
                    callback.onError(KeyCallbackError.ERROR);
                    return;
                }
            }

            @Override
            public void onError(KeyCallbackError error) {
                platformAccessor.log2("LorvaVia Recovery", 4, "checkPhoneEnabled(): inner function, fail: " + error);
                callback.onError(KeyCallbackError.ERROR);
            }
        });
    }

    /*
    * Check if phone number currently registered to a device.
    *
    * @param  verbose              Whether to write debug logs
    * @param  phoneNumber          Phone number you want to check if registered
    * @param  callback             onEligibilityResult(hasDynamicAuthenticator, fromStandalone) as reported by the server,
    *                              otherwise onError
    */
    public void checkRecoveryEligibility3(final boolean verbose, final String phoneNumber, final EligibilityCallback callback) {
        // Uses the accessor and preferences held by `sdkConfig` instead of taking them as
        // parameters like the other entry methods. It does not touch `srp`.
        final IPlatformAccessor platformAccessor = sdkConfig.platformAccessor;
        final PreferenceStore preferenceStore = sdkConfig.preferences;
        try {
            if (verbose) {
                platformAccessor.log2("LorvaVia Recovery", 1, "checkRecoveryEligibility () called");
            }
            // Each guard returns false after it has already reported to the callback, so returning
            // here adds no second callback.
            if (!CellHolder.checkUuid(verbose, phoneNumber, platformAccessor, sdkConfig, preferenceStore, callback)) {
                return;
            }
            if (!CellHolder.requireNetwork(platformAccessor, callback)) {
                return;
            }


            // "CHECK_REGISTERED" tells `initServer` which operation this session is for; recovery
            // uses "RECOVERY" and a changed device id uses "UUID_CHANGED".
            if (!CellHolder.initServer(verbose, "CHECK_REGISTERED", platformAccessor, serverApi, sdkConfig, callback)) {
                return;
            }


            // The server only ever receives the SHA-1 hash of the phone number, computed the same
            // way as in the recovery paths.
            String phoneNumberHash = KeyUtils.hashWithAlgorithm("SHA-1", phoneNumber);
            final String phoneEnabledResponse = serverApi.phoneCurrentlyEnabled(verbose, phoneNumberHash, sdkConfig.mgmtUrl, platformAccessor);
            if (verbose) {
                platformAccessor.log2("LorvaVia Recovery", 2, "phoneEnabledResponse: " + phoneEnabledResponse);
            }
            if (sdkConfig.hasErrorInResponse(phoneEnabledResponse)) {
                final KeyCallbackError errorMapping = AlvoVikClient.mapServerError(sdkConfig.getErrorFromResponse(phoneEnabledResponse));

                if (verbose) {
                    platformAccessor.log2("LorvaVia Recovery", 4, "(recovery) phoneEnabledResponse: " + phoneEnabledResponse);
                }
                callback.onError(errorMapping);
                return;
            }

            // An absent flag is reported as false, e.g. a body holding only
            // HAS_DYNAMIC_AUTHENTICATOR:true yields (true, false).
            JSONObject responseObject = new JSONObject(phoneEnabledResponse);
            callback.onEligibilityResult(responseObject.has("HAS_DYNAMIC_AUTHENTICATOR") && responseObject.getBoolean("HAS_DYNAMIC_AUTHENTICATOR"),
                    responseObject.has("FROM_STANDALONE") && responseObject.getBoolean("FROM_STANDALONE"));
        } catch (final Exception ex) {
            platformAccessor.log2("LorvaVia Recovery", 4, "checkRecoveryEligibility() hit an exception in execution");
            platformAccessor.logException("LorvaVia Recovery", "Exception: ", ex);
            callback.onError(KeyCallbackError.ERROR);
        }
    }


    /**
     * Derives the OCRA response from the server challenge and the exchange's session key, then
     * sends it. It needs `recoveryData` filled by `startOcraInitializationRecovery2` and
     * `srp.getDhPrime()` set by `srpCompleteRecovery`.
     */
    public final void constructChallengeResponseRecovery2(final boolean tfLoggerActive, final String serialNumber, final String licenseCode, final IPlatformAccessor platformAccessor, final PreferenceStore preferenceStore, final PlatformAccessorDelegate platformAccessorDelegate, final PinChangeResultCallback callback) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {

        if (tfLoggerActive) {
            platformAccessor.log2("LorvaVia Recovery", 1, "constructChallengeResponseRecovery() called");
        }

        // The challenge was stored with spaces removed; `formatChallenge` prepares it for the
        // calculator.
        String ocraChallenge = CryptoUtils2.formatChallenge(recoveryData.getString("challenge"));

        // The suite string is the serial number hashed with the server's HASH_ALGO and
        // upper-cased, so it differs per device.
        final String ocraSuite = CryptoUtils2.hashStrings(recoveryData.getString("hashAlgo"), new String[]{serialNumber}).toUpperCase();

        // Only logged in test mode; the key derivation below hashes the raw bytes directly.
        final String[] bytesK = {new String(srp.getDhPrime().toByteArray())};

        // Get the hash of K
        String hashedK = CryptoUtils2.hashToHex(recoveryData.getString("hashAlgo"), new byte[][]{srp.getDhPrime().toByteArray()});

        // The OCRA key is a second hash over the hex text of hash(K) followed by the full
        // `licenseCode` bytes. This is the original argument, not the eight-character truncation
        // `srpInitRecovery2` may keep in the session. `getBytes()` uses the platform default
        // charset.
        recoveryData.put("ocraKey", CryptoUtils2.hashToHex(recoveryData.getString("hashAlgo"), new byte[][]{hashedK.getBytes(), licenseCode.getBytes()}));
        // The counter is fixed at 1, passed below as `Integer.toHexString(1)`, which is "1".
        recoveryData.put("counter", 1);


        // Test mode writes derived key material to the log.
        if (sdkConfig.testMode) {
            platformAccessor.log2("LorvaVia Recovery", 2, "hexToBytesK: " + bytesK[0]);
            platformAccessor.log2("LorvaVia Recovery", 2, "hashedSK: " + hashedK);
            platformAccessor.log2("LorvaVia Recovery", 2, "ocraKey: " + recoveryData.getString("ocraKey"));
        }

        // Get value of OcraCalculator....
        final String ocraCalculatorResponse = OcraCalculator.generateOcra(
                recoveryData.getString("algo"),
                recoveryData.getString("ocraKey"),
                Integer.toHexString(recoveryData.getInt("counter")),
                ocraChallenge,
                ocraSuite,
                null,
                null
        );

        if (sdkConfig.testMode) {
            platformAccessor.log2("LorvaVia Recovery", 2, "Generated OCRA response: " + ocraCalculatorResponse);
        }

        // The generated response travels in the parameter that `sendRecoveryChallengeResponse2`
        // names `ocraChallenge`.
        sendRecoveryChallengeResponse2(tfLoggerActive, ocraCalculatorResponse, serialNumber, licenseCode, platformAccessor, preferenceStore, platformAccessorDelegate, callback);
    }

    /**
     * Entry point for normal recovery. It runs its guards in order, prepares the exchange session,
     * opens a "RECOVERY" server session, then continues through the security-feature step or
     * directly to the phone check. Any exception thrown along the nested chain lands in the catch
     * below as ERROR.
     */
    public void startRecovery3(final boolean tfLoggerActive, final boolean tfTestLoggerActive, final String serialNumber, final String licenseCode, final String phoneNumber, ServerEnvironment serverEnvironment, final IPlatformAccessor platformAccessor, final PreferenceStore preferenceStore, final PlatformAccessorDelegate platformAccessorDelegate, final PinChangeResultCallback callback) {

        try {
            if (tfLoggerActive) {
                platformAccessor.log2("LorvaVia Recovery", 1, "recoveryInitialize() called");
            }

            if (!CellHolder.checkUuid(tfLoggerActive, phoneNumber, platformAccessor, sdkConfig, preferenceStore, callback)) {
                return;
            }

            if (!CellHolder.requireNetwork(platformAccessor, callback)) {
                return;
            }

            // Checked only after the device-id and network guards; `startUuidRecovery` checks it
            // first.
            if (serverEnvironment == null) {
                platformAccessor.log2("LorvaVia Recovery", 4, "initialize(): No Server Environment.");
                callback.onError(KeyCallbackError.NO_SERVER_ENVIRONMENT);
                return;
            }

            // A session that exists and has a hash algorithm is reused. One left with
            // server-supplied parameters from a previous mismatch keeps them, so the next login
            // starts with those values.
            if (srp == null || !CellHolder.isNonEmpty(srp.getHashAlgorithm())) {
                srp = new DhSession(platformAccessor);
            }

            // Reset on every start so the five-attempt limit in `srpInitRecovery2` applies per
            // recovery run.
            srpInitRetries = 0;

            if (!CellHolder.initServer(tfLoggerActive, "RECOVERY", platformAccessor, serverApi, sdkConfig, callback)) {
                return;
            }

            // With the flag set, `sendSecurityFeature2` computes the hash itself and repeats the
            // device-id check before reaching `checkPhoneEnabled2`. The feature value passed is
            // always empty here.
            if (sdkConfig.featureFlag) {
                String feature = "";
                sendSecurityFeature2(tfLoggerActive, tfTestLoggerActive, serialNumber, licenseCode, feature, phoneNumber, false, platformAccessor, preferenceStore, callback);
            } else {
                final String phoneNumberHash = KeyUtils.hashWithAlgorithm("SHA-1", phoneNumber);
                checkPhoneEnabled2(tfLoggerActive, tfTestLoggerActive, serialNumber, licenseCode, phoneNumberHash, phoneNumber, false, platformAccessor, preferenceStore, callback);
            }
        } catch (final Exception ex) {
            platformAccessor.log2("LorvaVia Recovery", 4, "startRecovery() hit an exception in execution");
            platformAccessor.logException("LorvaVia Recovery", "Exception: ", ex);
            callback.onError(KeyCallbackError.ERROR);
        }
    }


    /**
     * Completes recovery with the OCRA response and the RSA-encrypted licence and serial number.
     * It stores the server's results in `recoveryData`, and only when both RESULT and
     * ACTIVATION_RESULT are true does it save the keys and mark the app activated.
     */
    public final void sendRecoveryChallengeResponse2(final boolean tfLoggerActive, final String ocraChallenge, final String serialNumber, final String licenseCode, final IPlatformAccessor platformAccessor, final PreferenceStore preferenceStore, PlatformAccessorDelegate platformAccessorDelegate, final PinChangeResultCallback callback) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {

        if (tfLoggerActive) {
            platformAccessor.log2("LorvaVia Recovery", 1, "sendRecoveryChallengeResponse() called");
        }

        // MODULUS and EXPONENT are hex strings, e.g. exponent "10001" parses to 65537. Both values
        // are the same ones `startOcraInitializationRecovery2` checked for emptiness.
        String encryptedLicense = CryptoUtils2.rsaEncrypt(licenseCode, new BigInteger(recoveryData.getString("modulus"), 16), new BigInteger(recoveryData.getString("exponent"), 16));
        String encryptedSerialNumber = CryptoUtils2.rsaEncrypt(serialNumber, new BigInteger(recoveryData.getString("modulus"), 16), new BigInteger(recoveryData.getString("exponent"), 16));

        // `ocraChallenge` carries the OCRA response computed by
        // `constructChallengeResponseRecovery2`.
        final String completeRecoveryResponse = serverApi.completeRecoverAuth(
                tfLoggerActive,
                ocraChallenge,
                encryptedSerialNumber,
                encryptedLicense,
                sdkConfig.appName,
                sdkConfig.deviceModel,
                platformAccessor.getPlatformName(),
                sdkConfig.localeCode,
                sdkConfig.platformType,
                sdkConfig.mgmtUrl,
                platformAccessor

        );


        if (tfLoggerActive) {
            platformAccessor.log2("LorvaVia Recovery", 2, "completeRecovery: " + completeRecoveryResponse);
        }

        if (sdkConfig.hasErrorInResponse(completeRecoveryResponse)) {
            final KeyCallbackError errorMapping = AlvoVikClient.mapServerError(sdkConfig.getErrorFromResponse(completeRecoveryResponse));

            if (tfLoggerActive) {
                platformAccessor.log2("LorvaVia Recovery", 4, "(recovery) completeRecoveryResponse: " + completeRecoveryResponse);
            }
            callback.onError(errorMapping);
            return;
        }


        // These values are stored before being checked because `saveKeys` later receives the whole
        // `recoveryData` object.
        recoveryData.put("activation_result", Account.getJsonValue(completeRecoveryResponse, "ACTIVATION_RESULT", platformAccessor));
        recoveryData.put("RESULT", Account.getJsonValue(completeRecoveryResponse, "RESULT", platformAccessor));
        recoveryData.put("serialNo", Account.getJsonValue(completeRecoveryResponse, "SERIAL_NO", platformAccessor));

        // RESULT false means the OCRA check failed (ACTIVATION_FAILED_OCRA). RESULT true with
        // activation false gives ACTIVATION_FAILED. Both tests use case-insensitive "true".
        if (Boolean.parseBoolean(recoveryData.getString("RESULT"))) {
            if (!Boolean.parseBoolean(recoveryData.getString("activation_result"))) {
                platformAccessor.log2("LorvaVia Recovery", 3, "sendChallengeResponse() could not activate, try again later");
                callback.onError(KeyCallbackError.ACTIVATION_FAILED);
                return;
            }
        } else {
            platformAccessor.log2("LorvaVia Recovery", 3, "sendChallengeResponse() calculation failed");
            callback.onError(KeyCallbackError.ACTIVATION_FAILED_OCRA);
            return;
        }


        // Keys are saved only after both server flags pass, and the activation marker is written
        // only when saving succeeds.
        boolean knoxSaveResult = ColumnBase.saveKeys(tfLoggerActive, serialNumber, licenseCode, recoveryData, platformAccessorDelegate, preferenceStore, platformAccessor);
        if (knoxSaveResult) {
            platformAccessor.log2("LorvaVia Recovery", 2, "keys saved.");
            preferenceStore.putString("IBK_APP_ACTIVATED", "true");
            callback.onResult(true);
        } else {
            callback.onError(KeyCallbackError.FAILED_TO_SAVE_DATA);
        }

    }


    /**
     * Records a security feature for the hashed phone number when `featureFlag` is set, then
     * continues to `checkPhoneEnabled2` in both branches. A true RESULT from the server is only
     * logged and does not stop the flow.
     */
    public final void sendSecurityFeature2(final boolean tfLoggerActive, final boolean tfTestLoggerActive, final String serialNumber, final String licenseCode, final String securityFeature, final String phoneNumber, final boolean uuidChanged, final IPlatformAccessor platformAccessor, final PreferenceStore preferenceStore, final PinChangeResultCallback callback) throws InterruptedException, JSONException {

        if (tfLoggerActive) {
            platformAccessor.log2("LorvaVia Recovery", 1, "sendSecurityFeature() called");
        }

        // Repeated here because this method is public and may be entered directly, not only from
        // the start methods.
        if (!CellHolder.checkUuid(tfLoggerActive, phoneNumber, platformAccessor, sdkConfig, preferenceStore, callback)) {
            return;
        }

        final String phoneNumberHash = KeyUtils.hashWithAlgorithm("SHA-1", phoneNumber);

        // Reached only when called directly with the flag off; the start methods enter this method
        // only when the flag is set.
        if (!sdkConfig.featureFlag) {
            platformAccessor.log2("LorvaVia Recovery", 2, "Phone not jailbroken, skipping sendSecurityFeature and calling checkPhoneEnabled()");
            checkPhoneEnabled2(tfLoggerActive, tfTestLoggerActive, serialNumber, licenseCode, phoneNumberHash, phoneNumber, uuidChanged, platformAccessor, preferenceStore, callback);
            return;
        }

        // The literal "T" is sent unchanged alongside the test-mode flag and the hashed number.
        final String recordSecurityFeatureResponse = this.serverApi.recordSf(tfLoggerActive, sdkConfig.testMode, phoneNumberHash, securityFeature, "T", sdkConfig.mgmtUrl, platformAccessor);


        if (tfLoggerActive) {
            platformAccessor.log2("LorvaVia Recovery", 2, "recordSecurityFeatureResponse: " + recordSecurityFeatureResponse);
        }

        if (sdkConfig.hasErrorInResponse(recordSecurityFeatureResponse)) {
            final KeyCallbackError errorMapping = AlvoVikClient.mapServerError(sdkConfig.getErrorFromResponse(recordSecurityFeatureResponse));

            if (tfLoggerActive) {
                platformAccessor.log2("LorvaVia Recovery", 4, "(recovery) recordSecurityFeatureResponse: " + recordSecurityFeatureResponse);
            }
            callback.onError(errorMapping);
            return;
        }

        final JSONObject secFeatureResponseBody = new JSONObject(recordSecurityFeatureResponse);
        // A true RESULT is logged at error level but deliberately falls through to the phone
        // check.
        if (secFeatureResponseBody.has("RESULT") && Boolean.parseBoolean(secFeatureResponseBody.getString("RESULT"))) {
            platformAccessor.log2("LorvaVia Recovery", 4, "sendSecurityFeature(): Server reported that the app is jailbroken. This is not a breaking error");
        }

        checkPhoneEnabled2(tfLoggerActive, tfTestLoggerActive, serialNumber, licenseCode, phoneNumberHash, phoneNumber, uuidChanged, platformAccessor, preferenceStore, callback);
    }


    /**
     * Second half of the exchange. It derives the session key, client proof and expected server
     * proof from the values `srpInitRecovery2` stored, sends the client proof, and succeeds only
     * if the returned M2 passes `verifyServerProof`.
     */
    public final void srpCompleteRecovery(final boolean tfLoggerActive, final boolean tfTestLoggerActive, final IPlatformAccessor platformAccessor, final PinChangeResultCallback callback) {

        if (tfLoggerActive) {
            platformAccessor.log2("LorvaVia Recovery", 1, "srpCompleteRecovery started");
        }
        // The setter names do not match the roles. Going by the debug labels, the session key (K)
        // is stored via `setDhPrime`, and `getDhPublicValue` holds the random value labelled "a".
        // `getDhPrivateValue` holds the server's B.
        srp.setDhPrime(CryptoUtils2.computeSessionKey(srp.getDeviceId(), srp.getServerChallenge(), srp.getDhPublicValue().toString(16), srp.getActivationKey(), srp.getSignature(), srp.getModulus(), srp.getGenerator(), srp.getDhPrivateValue().toString(16), srp.getHashAlgorithm()));
        // The client proof (M1) goes into the field read back as `getDhServerPublic` and sent to
        // the server below.
        srp.setDhServerPublic(CryptoUtils2.computeClientProof(srp.getDeviceId(), srp.getServerChallenge(), srp.getDhPublicValue().toString(16), srp.getActivationKey(), srp.getSignature(), srp.getModulus(), srp.getGenerator(), srp.getDhPrivateValue().toString(16), srp.getHashAlgorithm(), platformAccessor));
        // The locally expected server proof is computed from A, K and M1 and stored via
        // `setDhSecret`.
        srp.setDhSecret(CryptoUtils2.computeServerProof(srp.getActivationKey(), srp.getDhPrime(), srp.getDhServerPublic(), srp.getHashAlgorithm(), platformAccessor));
        // Logging this material requires both flags, not just the normal logger.
        if (tfLoggerActive && tfTestLoggerActive) {
            platformAccessor.log2("LorvaVia Recovery", 2, "SRP username " + platformAccessor.readSecondary(srp.getDeviceId()));
            platformAccessor.log2("LorvaVia Recovery", 2, "SRP salt " + srp.getSignature());
            platformAccessor.log2("LorvaVia Recovery", 2, "SRP a " + srp.getDhPublicValue().toString(16));
            platformAccessor.log2("LorvaVia Recovery", 2, "SRP A " + srp.getActivationKey());
            platformAccessor.log2("LorvaVia Recovery", 2, "SRP B " + srp.getDhPrivateValue().toString(16));
            platformAccessor.log2("LorvaVia Recovery", 2, "SRP K " + platformAccessor.readSecondary(srp.getDhPrime().toString()));
            platformAccessor.log2("LorvaVia Recovery", 2, "SRP M1 " + srp.getDhServerPublic().toString(16));
            platformAccessor.log2("LorvaVia Recovery", 2, "SRP M2 Client " + srp.getDhSecret().toString(16));
        }

        // The proof is sent as hex to the recovery-auth URL, not the management URL.
        final String httpCompleteAuthResponse = serverApi.completeAuth(tfLoggerActive, tfTestLoggerActive, srp.getDhServerPublic().toString(16), sdkConfig.recoveryAuthUrl, platformAccessor);

        if (sdkConfig.hasErrorInResponse(httpCompleteAuthResponse)) {
            final KeyCallbackError errorMapping = AlvoVikClient.mapServerError(sdkConfig.getErrorFromResponse(httpCompleteAuthResponse));

            if (tfLoggerActive) {
                platformAccessor.log2("LorvaVia Recovery", 4, "(recovery) httpCompleteAuthResponse: " + httpCompleteAuthResponse);
            }
            callback.onError(errorMapping);
            return;
        } else {


            if (tfLoggerActive) {
                platformAccessor.log2("LorvaVia Recovery", 2, "(recovery) httpCompleteAuthResponse: " + httpCompleteAuthResponse);
            }

            // The max-login check runs before any proof comparison, so a locked account reports
            // MAX_LOGINS_REACHED even if M2 is present.
            if (Account.jsonPropExists(httpCompleteAuthResponse, "reached_max_login", platformAccessor)) {
                if (Boolean.parseBoolean(Account.getJsonValue(httpCompleteAuthResponse, "reached_max_login", platformAccessor))) {
                    platformAccessor.log2("LorvaVia Recovery", 4, "Reached max login for user " + platformAccessor.readSecondary(srp.getDeviceId()) + " when attempting to COMPLETEAUTH");
                    callback.onError(KeyCallbackError.MAX_LOGINS_REACHED);
                    return;
                }
            }

            if (Account.jsonPropExists(httpCompleteAuthResponse, "M2", platformAccessor)) {
                // The server signals a rejected M1 with the literal text "null" in any case, not
                // by omitting M2.
                if (Account.getJsonValue(httpCompleteAuthResponse, "M2", platformAccessor).equalsIgnoreCase("null")) {
                    platformAccessor.log2("LorvaVia Recovery", 4, "Server rejected our M1");
                    callback.onError(KeyCallbackError.M1_REJECTED);
                    return;
                }
            }


            String m2Server;
            m2Server = Account.getJsonValue(httpCompleteAuthResponse, "M2", platformAccessor);

            // `verifyServerProof` recomputes the check from A, K and M1 and compares it with the
            // server's M2; a match is the only path to success.
            if (CryptoUtils2.verifyServerProof(m2Server, srp.getActivationKey(), srp.getDhPrime(), srp.getDhServerPublic(), srp.getHashAlgorithm(), platformAccessor)) {

                platformAccessor.log2("LorvaVia Recovery", 2, "Server M2 verified successfully.");
                callback.onResult(true);
                return;
            }

            platformAccessor.log2("LorvaVia Recovery", 4, "verifyM2 failed, server and client M2 do not match.");
            platformAccessor.log2("LorvaVia Recovery", 4, "Server M2: " + m2Server);
            if (tfLoggerActive && tfTestLoggerActive) {
                platformAccessor.log2("LorvaVia Recovery", 4, "Client M2: " + srp.getServerNonce());
            }

            callback.onError(KeyCallbackError.CLIENT_SERVER_M2_MISMATCH);
        }
    }


    /**
     * Starts the key exchange. It loads the serial number as identity and the licence code as
     * secret, generates a fresh random value and its public counterpart, and sends that public
     * value. It then either retries with the server's parameters or stores B and the salt and
     * proceeds to `srpCompleteRecovery`.
     */
    public final void srpInitRecovery2(final boolean tfLoggerActive, final boolean tfTestLoggerActive, final String serialNumber, final String licenseCode, final IPlatformAccessor platformAccessor, final PinChangeResultCallback callback) throws InterruptedException {

        if (tfLoggerActive) {
            platformAccessor.log2("LorvaVia Recovery", 1, "srpInitRecovery() called");
        }

        // The licence code is kept as the secret and may be shortened below.
        srp.setDeviceId(serialNumber);
        srp.setServerChallenge(licenseCode);
        // The random value's bit length comes from the fixed `DhSession.CryptoParams.modulusHex`,
        // not from the session's current modulus. A new value is drawn on every retry.
        srp.setDhPublicValue(new BigInteger(new BigInteger(DhSession.CryptoParams.modulusHex, 16).bitLength(), new SecureRandom()));
        // The public value (logged as "A") is derived from the random value, generator and
        // modulus, then sent with the serial number.
        srp.setActivationKey(CryptoUtils2.computeClientPublic(srp.getDhPublicValue(), srp.getGenerator(), srp.getModulus()));

        final String httpAuthResponse = serverApi.initLogin(tfLoggerActive, tfTestLoggerActive, serialNumber, srp.getActivationKey(), sdkConfig.recoveryAuthUrl, platformAccessor);
        if (tfLoggerActive) {
            platformAccessor.log2("LorvaVia Recovery", 2, "(recovery) httpAuthResponse: " + httpAuthResponse);
        }

        if (sdkConfig.hasErrorInResponse(httpAuthResponse)) {
            final KeyCallbackError errorMapping = AlvoVikClient.mapServerError(sdkConfig.getErrorFromResponse(httpAuthResponse));

            if (tfLoggerActive) {
                platformAccessor.log2("LorvaVia Recovery", 4, "(recovery) httpAuthResponse: " + httpAuthResponse);
            }
            callback.onError(errorMapping);
            return;
        } else {
            // All four of hash, N, g and proto must match the session; any difference adopts the
            // server's values and restarts the exchange.
            if (!srp.getHashAlgorithm().equals(Account.getJsonValue(httpAuthResponse, "hash", platformAccessor))
                    || !srp.getModulus().equals(Account.getJsonValue(httpAuthResponse, "N", platformAccessor))
                    || !srp.getGenerator().equals(Account.getJsonValue(httpAuthResponse, "g", platformAccessor))
                    || !srp.getDhGroup().equals(Account.getJsonValue(httpAuthResponse, "proto", platformAccessor))) {

                platformAccessor.log2("LorvaVia Recovery", 2, "server values did not match with defaults, calling srpInit() again for try: " + srpInitRetries);

                srp.setHashAlgorithm(Account.getJsonValue(httpAuthResponse, "hash", platformAccessor));
                srp.setModulus(Account.getJsonValue(httpAuthResponse, "N", platformAccessor));
                srp.setGenerator(Account.getJsonValue(httpAuthResponse, "g", platformAccessor));
                srp.setDhGroup(Account.getJsonValue(httpAuthResponse, "proto", platformAccessor));

                // Trace: calls 1 to 4 mismatch and raise the counter to 1–4, each recursing after
                // a one-second sleep. On a fifth mismatch the counter reaches 5 and the flow
                // fails, so at most five login requests are sent.
                srpInitRetries++;
                // The sleep runs on the caller's thread before the limit check, so the failing
                // attempt still waits one second.
                TimeUnit.SECONDS.sleep(1);
                if (srpInitRetries >= 5) {
                    platformAccessor.log2("LorvaVia Recovery", 4, "srpInit() was called too many times. Executing callback.fail()");
                    callback.onError(KeyCallbackError.SRPINIT_LOOP_SAFEGUARD);
                    return;
                }
                // The recursive call uses the updated session parameters and reports to the same
                // callback.
                srpInitRecovery2(tfLoggerActive, tfTestLoggerActive, serialNumber, licenseCode, platformAccessor, callback);
                // The retry above already completes or fails the callback
                return;
            }

            platformAccessor.log2("LorvaVia Recovery", 2, "long passwords enabled: " + Boolean.parseBoolean(Account.getJsonValue(httpAuthResponse, "lp", platformAccessor)));
            // Without long-password support the secret is cut to 8 characters, e.g. "ABCD1234EFGH"
            // becomes "ABCD1234". Shorter secrets are left unchanged.
            if (!Boolean.parseBoolean(Account.getJsonValue(httpAuthResponse, "lp", platformAccessor))) {
                if (srp.getServerChallenge().length() > 8) {
                    srp.setServerChallenge(srp.getServerChallenge().substring(0, 8));
                }
            }
            // B arrives as hex; a non-hex value throws NumberFormatException, which reaches the
            // calling start method's catch as ERROR.
            srp.setDhPrivateValue(new BigInteger(Account.getJsonValue(httpAuthResponse, "B", platformAccessor), 16));
            srp.setSignature(Account.getJsonValue(httpAuthResponse, "s", platformAccessor));

            srpCompleteRecovery(tfLoggerActive, tfTestLoggerActive, platformAccessor, callback);
        }
    }


    /**
     * Fetches the parameters for the OCRA step (algorithm, RSA modulus and exponent, hash
     * algorithm and challenge) into `recoveryData`. It refuses to continue without a modulus and
     * exponent, then builds and sends the challenge response.
     */
    public final void startOcraInitializationRecovery2(final boolean tfLoggerActive, final String serialNumber, final String licenseCode, final IPlatformAccessor platformAccessor, final PreferenceStore preferenceStore, PlatformAccessorDelegate platformAccessorDelegate, final PinChangeResultCallback callback) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,IllegalBlockSizeException, NoSuchPaddingException, JSONException {

        if (tfLoggerActive) {
            platformAccessor.log2("LorvaVia Recovery", 1, "startOcraInitializationRecovery() called");
        }

        // Called only after the activation code has been accepted by `validateRecovery2`.
        final String ocraInitializationResponse = serverApi.getParams(tfLoggerActive, sdkConfig.mgmtUrl, platformAccessor);

        if (tfLoggerActive) {
            platformAccessor.log2("LorvaVia Recovery", 2, "startOcraInitializationRecovery Response: " + ocraInitializationResponse);
        }

        if (sdkConfig.hasErrorInResponse(ocraInitializationResponse)) {
            final KeyCallbackError errorMapping = AlvoVikClient.mapServerError(sdkConfig.getErrorFromResponse(ocraInitializationResponse));

            if (tfLoggerActive) {
                platformAccessor.log2("LorvaVia Recovery", 4, "(recovery) ocraInitializationResponse: " + ocraInitializationResponse);
            }
            callback.onError(errorMapping);
            return;
        }
        recoveryData.put("algo", (Account.getJsonValue(ocraInitializationResponse, "ALGO", platformAccessor)));
        recoveryData.put("exponent", Account.getJsonValue(ocraInitializationResponse, "EXPONENT", platformAccessor));
        recoveryData.put("modulus", Account.getJsonValue(ocraInitializationResponse, "MODULUS", platformAccessor));
        recoveryData.put("hashAlgo", Account.getJsonValue(ocraInitializationResponse, "HASH_ALGO", platformAccessor));
        // Spaces are stripped, e.g. "12 34 56" is stored as "123456".
        recoveryData.put("challenge", Account.getJsonValue(ocraInitializationResponse, "CHALLENGE", platformAccessor).replace(" ", ""));

        if (tfLoggerActive && sdkConfig.testMode) {
            platformAccessor.log2("LorvaVia Recovery", 2, "ocra.exponent: " + recoveryData.getString("exponent"));
            platformAccessor.log2("LorvaVia Recovery", 2, "ocra.modulus: " + recoveryData.getString("modulus"));

        }

        // Stops before any RSA encryption when either value is empty, since both are needed by
        // `sendRecoveryChallengeResponse2`.
        if (((recoveryData.getString("modulus") == null) || recoveryData.getString("modulus").isEmpty())
                || (recoveryData.getString("exponent") == null) || recoveryData.getString("exponent").isEmpty()) {

            platformAccessor.log2("LorvaVia Recovery", 4, "Error: modulus or exponent from GET_PARAMS is empty. Returning.");
            callback.onError(KeyCallbackError.MISSING_MODULUS_OR_EXPONENT);
            return;
        }

        constructChallengeResponseRecovery2(tfLoggerActive, serialNumber, licenseCode, platformAccessor, preferenceStore, platformAccessorDelegate, callback);

    }

    /**
     * Entry point when the device id has changed. It mirrors `startRecovery3` but skips the
     * device-id guard, checks the environment before the network, opens a "UUID_CHANGED" session
     * and passes `uuidChanged` = true, so the token step refreshes the stored hashed id.
     */
    public void startUuidRecovery(final boolean tfLoggerActive, final boolean tfTestLoggerActive, final String serialNumber, final String licenseCode, final String phoneNumber, ServerEnvironment serverEnvironment, final IPlatformAccessor platformAccessor, final PreferenceStore preferenceStore, final PinChangeResultCallback callback) {

        try {
            if (tfLoggerActive) {
                platformAccessor.log2("LorvaVia Recovery", 1, "startUUIDRecovery() called");
            }

            if (serverEnvironment == null) {
                platformAccessor.log2("LorvaVia Recovery", 4, "initialize(): No Server Environment.");
                callback.onError(KeyCallbackError.NO_SERVER_ENVIRONMENT);
                return;
            }

            if (!CellHolder.requireNetwork(platformAccessor, callback)) {
                return;
            }

            // Same reuse rule as in `startRecovery3`: a session that has a hash algorithm is kept.
            if (srp == null || !CellHolder.isNonEmpty(srp.getHashAlgorithm())) {
                srp = new DhSession(platformAccessor);
            }

            // Reset so the retry limit counts from zero for this run.
            srpInitRetries = 0;

            if (!CellHolder.initServer(tfLoggerActive, "UUID_CHANGED", platformAccessor, serverApi, sdkConfig, callback)) {
                return;
            }

            if (sdkConfig.featureFlag) {
                String feature = "";
                sendSecurityFeature2(tfLoggerActive, tfTestLoggerActive, serialNumber, licenseCode, feature, phoneNumber, true, platformAccessor, preferenceStore, callback);
            } else {
                final String phoneNumberHash = KeyUtils.hashWithAlgorithm("SHA-1", phoneNumber);
                checkPhoneEnabled2(tfLoggerActive, tfTestLoggerActive, serialNumber, licenseCode, phoneNumberHash, phoneNumber, true, platformAccessor, preferenceStore, callback);
            }
        } catch (final Exception ex) {
            platformAccessor.log2("LorvaVia Recovery", 4, "startRecovery() hit an exception in execution");
            platformAccessor.logException("LorvaVia Recovery", "Exception: ", ex);
            callback.onError(KeyCallbackError.ERROR);
        }
    }

    /**
     * Second entry point, used after the SMS code arrives. It validates the code with the server
     * and on success runs the OCRA initialisation, challenge response and key save. Exceptions
     * from that whole chain, including the crypto and JSON ones it declares, are caught below and
     * reported as ERROR.
     */
    public void validateRecovery2(final boolean tfLoggerActive, final String serialNumber, final String licenseCode, final String activationCode, final IPlatformAccessor platformAccessor, final PreferenceStore preferenceStore, final PlatformAccessorDelegate platformAccessorDelegate, final PinChangeResultCallback callback) {

        try {
            if (tfLoggerActive) {
                platformAccessor.log2("LorvaVia Recovery", 1, "validateRecovery() called");
            }

            // The code is sent to the management URL as entered; nothing here trims or formats it.
            final String acValidationResponse = serverApi.validateAccessCode(tfLoggerActive, activationCode, sdkConfig.mgmtUrl, platformAccessor);
            if (tfLoggerActive) {
                platformAccessor.log2("LorvaVia Recovery", 2, "activation code validation response: " + acValidationResponse);
            }
            if (sdkConfig.hasErrorInResponse(acValidationResponse)) {
                final KeyCallbackError errorMapping = AlvoVikClient.mapServerError(sdkConfig.getErrorFromResponse(acValidationResponse));

                if (tfLoggerActive) {
                    platformAccessor.log2("LorvaVia Recovery", 4, "(recovery) acValidationResponse: " + acValidationResponse);
                }
                callback.onError(errorMapping);
                return;
            } else {

                String resultCode = Account.getJsonValue(acValidationResponse, "RESULT", platformAccessor);
                // This comparison is exact and case-sensitive, unlike the `Boolean.parseBoolean`
                // checks elsewhere. "TRUE" or a missing RESULT is treated as an invalid code.
                if ("true".equals(resultCode)) {
                    platformAccessor.log2("LorvaVia Recovery", 2, "Activation Code is valid");
                    // Depends on `srp` holding a session key from the earlier exchange on this
                    // same instance.
                    startOcraInitializationRecovery2(tfLoggerActive, serialNumber, licenseCode, platformAccessor, preferenceStore, platformAccessorDelegate, callback);
                } else {
                    platformAccessor.log2("LorvaVia Recovery", 3, "Activation Code is invalid");
                    callback.onError(KeyCallbackError.SE_SMS_NOT_VALIDATED);
                }
            }
        } catch (final Exception ex) {
            platformAccessor.log2("LorvaVia Recovery", 4, "validateRecovery() hit an exception in execution");
            platformAccessor.logException("LorvaVia Recovery", "Exception: ", ex);
            callback.onError(KeyCallbackError.ERROR);
        }

    }

}
