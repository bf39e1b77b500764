/*
 * Produces one-time OCRA responses locally from key material stored on the device, and wraps a few
 * server calls (custom help, test push) in the same set of pre-checks. The static helpers each
 * report failure through an ErrorCallback and return false, so a caller runs them in order (UUID
 * check, activation check, network check, server init) and stops at the first false without
 * sending a second callback. initServerWithUrl starts the server session and hands the returned
 * URLs to keyApi before any request that reads keyApi.mgmtUrl. Each public operation catches every
 * exception and reports it as a single callback error.
 */
package lorvavia.core;

import AlvoVik.AlvoVikClient;
import AlvoVik.IPlatformAccessor;
import AlvoVik.KeyCallbackError;
import AlvoVik.PlatformAccessorDelegate;
import AlvoVik.ServerEnvironment;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A customized class which enables the implementor to obtain an OCRA result without talking to the server.
 * It handles generation requests and makes sure the authentication server is still reachable/working
 */
public final class CellHolder {
    public static boolean verbose = false;

    /**
     * One shared SecureRandom instance, used only to produce the fallback digits in randomDigits.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Supplies the activation state, the server environment, error parsing and mgmtUrl to every
     * operation in this class.
     */
    public AlvoVikClient keyApi;
    /**
     * HTTP client used for session init and request calls; it is created once per holder and
     * reused by the instance methods.
     */
    public Account client;

    /**
     * Management endpoints that pingHosts probes one by one; initServerWithUrl does not read this
     * list.
     */
    public static final String[] authUrls = {
            "https://www.broker.example/sso/AuthenticatorMgr",
            "https://qa.broker.example/sso/AuthenticatorMgr",
            "https://ndcdyn.broker.example/sso/AuthenticatorMgr",
            "https://cdcdyn.broker.example/sso/AuthenticatorMgr",
            "https://www.broker-hk.example/sso/AuthenticatorMgr",
            "https://www.portal.example/sso/AuthenticatorMgr",
            "https://www.portal-hk.example/sso/AuthenticatorMgr",
            "https://192.168.79.10/sso/AuthenticatorMgr",
            "https://www.broker-cn.example/sso/AuthenticatorMgr"
    };

    /**
     * The Account client is created here, so each CellHolder owns its own client rather than
     * sharing one.
     */
    public CellHolder(AlvoVikClient keyApi) {
        this.keyApi = keyApi;
        this.client = new Account();
    }

    /**
     * Returns false after logging and calling errorCallback.onError(APP_NOT_ACTIVATED) exactly
     * once, so a caller must stop on false to avoid reporting twice.
     */
    public static boolean requireActivated(boolean verbose, IPlatformAccessor platformAccessor, AlvoVikClient keyApi,
                                    PlatformAccessorDelegate fileStorage, ErrorCallback errorCallback) {
        if (!keyApi.isAppActivated2(verbose, platformAccessor, fileStorage)) {
            platformAccessor.log2("LorvaVia Core", 4, "Error: an activated app is required.");
            errorCallback.onError(KeyCallbackError.APP_NOT_ACTIVATED);
            return false;
        }
        return true;
    }

    public static boolean isNonEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * nextInt(90000000) gives 0..89999999, and adding 10000000 shifts that to 10000000..99999999,
     * so the result always has exactly 8 digits and never a leading zero.
     */
    public static String randomDigits() {
        return String.valueOf(RANDOM.nextInt(90000000) + 10000000);
    }

    public static String maskFirstLabel(String url) {
        if (url == null || url.isEmpty()) {
            return url;
        }
        int dotIdx = url.indexOf('.');
        // With no dot, or a dot in the first position, there is nothing safe to keep, so the whole
        // value is dropped to an empty string.
        if (dotIdx == -1 || dotIdx == 0) {
            return "";
        }
        return new String(new char[dotIdx]).replace('\0', '*') + url.substring(dotIdx);
    }

    /**
     * Follows the same contract as requireActivated: on false it has already reported
     * NO_NETWORK_CONNECTIVITY.
     */
    public static boolean requireNetwork(IPlatformAccessor platformAccessor, ErrorCallback errorCallback) {
        if (!platformAccessor.isNetworkAvailable()) {
            platformAccessor.log2("LorvaVia Core", 4, "Error: no network connectivity..");
            errorCallback.onError(KeyCallbackError.NO_NETWORK_CONNECTIVITY);
            return false;
        }
        return true;
    }

    /**
     * Probes each URL in authUrls in sequence and counts the ones for which Account.checkResponse
     * succeeds. With 9 entries and 7 passing, it logs and returns "Passed 7/9".
     */
    public static String pingHosts(IPlatformAccessor platformAccessor) {
        platformAccessor.log2("LorvaVia Core", 2,"******INITIATING HOST PINGS******");
        int success = 0;
        for (String url: authUrls) {
            if (Account.checkResponse(url, platformAccessor)) ++success;
        }
        String statusMsg = "Passed " + success + "/" + authUrls.length;
        platformAccessor.log2("LorvaVia Core", 2, statusMsg);
        return statusMsg;
    }

    /**
     * Uses the default URL for keyApi.serverEnvironment, which also allows the production backup
     * retry and the redirect handling below.
     */
    public static boolean initServer(boolean verbose, final String returnUrlTarget, IPlatformAccessor platformAccessor,
                              Account client, AlvoVikClient keyApi, ErrorCallback errorCallback) throws JSONException {
        return initServerWithUrl(verbose, returnUrlTarget, null, platformAccessor, client, keyApi, errorCallback);
    }

    /**
     * A null customMgmtUrl marks the first attempt. Every recursive call passes a non-null URL, so
     * the backup retry and the redirect can each happen at most once, and recursion stops at that
     * depth.
     */
    public static boolean initServerWithUrl(boolean verbose, final String returnUrlTarget, final String customMgmtUrl, IPlatformAccessor platformAccessor,
                                     Account client, AlvoVikClient keyApi, ErrorCallback errorCallback) throws JSONException {

        if (verbose) {
            platformAccessor.log2("LorvaVia Core", 1, "runInitRequest() mode: " + returnUrlTarget + " ; customMgmtUrl: " + customMgmtUrl);
        }
        // A null target is sent as an empty string so that initSession always receives a value.
        String urlTarget = returnUrlTarget == null ? "" : returnUrlTarget;
        // Only the first attempt resolves the URL from the environment; retries use the URL they
        // were given.
        String url = customMgmtUrl == null ? SessionExchanger.authUrl(keyApi.serverEnvironment) : customMgmtUrl;
        String httpInitResponse = client.initSession(verbose, urlTarget, url, platformAccessor);
        // an empty response is parsed as an empty object so that the backup URL can still be tried
        JSONObject jsonHttpInitResponse = new JSONObject(isNonEmpty(httpInitResponse) ? httpInitResponse : "{}");
        // The masked client IP is written back into the same object, so both the log line below
        // and the object later passed to applyServerUrls carry the masked value.
        String clientIp = jsonHttpInitResponse.optString("CLIENT_IP");
        if (!clientIp.isEmpty()) {
            jsonHttpInitResponse.put("CLIENT_IP", maskFirstLabel(clientIp));
        }

        platformAccessor.log2("LorvaVia Core", 2, "httpInitResponse: " + jsonHttpInitResponse.toString());
        // An empty body or an error in the JSON sends PROD and CN first attempts to a backup URL.
        // In other environments, or on a retry, the code falls through to the ERROR and
        // VALID_VERSION checks.
        if (httpInitResponse == null || httpInitResponse.isEmpty() || keyApi.hasErrorInJson(jsonHttpInitResponse)) {
            // The customMgmtUrl == null test keeps a failed backup or redirected call from
            // retrying again.
            if ((keyApi.serverEnvironment == ServerEnvironment.PROD || keyApi.serverEnvironment == ServerEnvironment.CN) && customMgmtUrl == null) {
                platformAccessor.log2("LorvaVia Core", 2,"Received an error, but attempting to use backup URL since this is production.");
                String backupUrl = platformAccessor.hashValue("PROD_BACKUP_URL");
                if (backupUrl == null || backupUrl.isEmpty()) {
                    platformAccessor.log2("LorvaVia Core", 2, "Reverted to hardcoded backup URL. Note: Server may still have an error.");
                    backupUrl = "https://cdcdyn.broker.example/sso/AuthenticatorMgr";
                } else {
                    platformAccessor.log2("LorvaVia Core", 2, "Reverted to backup URL in StoredPreferences. Note: Server may still have an error.");
                }
                // A stored PROD_BACKUP_URL preference takes priority over the fixed backup
                // address.
                return initServerWithUrl(verbose, urlTarget, backupUrl, platformAccessor, client, keyApi, errorCallback);
            }
        }

        // A server ERROR value is mapped through mapServerError and ends the call with one
        // onError.
        String errorValue = jsonHttpInitResponse.optString("ERROR");
        if (!errorValue.isEmpty()) {
            KeyCallbackError error = AlvoVikClient.mapServerError(errorValue);
            platformAccessor.log2("LorvaVia Core", 4, "httpInitResponse: " + jsonHttpInitResponse.toString());
            errorCallback.onError(error);
            return false;
        }

        // getBoolean throws JSONException when VALID_VERSION is missing, for example on the "{}"
        // used for an empty response. That exception propagates to the caller, which is why this
        // method declares it.
        boolean valid_version = jsonHttpInitResponse.getBoolean("VALID_VERSION");
        if (!valid_version) {
            platformAccessor.log2("LorvaVia Core", 4, "Server reported an invalid version.");
            errorCallback.onError(KeyCallbackError.SERVER_INVALID_VERSION);
            return false;
        }
        String redirectUrl = jsonHttpInitResponse.optString("MGMT_URL");
        // The redirect is followed only on the first attempt, and only when MGMT_URL differs from
        // the current URL ignoring case. Comparing the URLs stops a server from redirecting to
        // itself.
        if (customMgmtUrl == null && isNonEmpty(redirectUrl) && ! url.equalsIgnoreCase(redirectUrl)) {
            platformAccessor.log2("LorvaVia Core", 2, "Redirect: " + url + " to " + redirectUrl);
            return initServerWithUrl(verbose, urlTarget, redirectUrl, platformAccessor, client, keyApi, errorCallback);
        }
        // Reached only after a valid version and no redirect, so the server URLs are applied only
        // from the final response.
        keyApi.applyServerUrls(jsonHttpInitResponse);
        return true;
    }

    /**
     * When the UUID has changed, the activation data is reset before returning false, because the
     * stored encrypted keys can no longer be read.
     */
    public static boolean checkUuidUnchanged(boolean verbose, final String uuid, IPlatformAccessor platformAccessor, AlvoVikClient keyApi,
                                              PreferenceStore preferences) throws NoSuchAlgorithmException {
        if (ColumnBase.isUuidChanged(verbose, uuid, preferences, platformAccessor)) {
            platformAccessor.log2("LorvaVia Core", 4,"UUID changed. Encrypted contents no longer readable.");
            keyApi.resetActivationData2(verbose);
            return false;
        }
        return true;
    }

    /**
     * Separates the two failures: a missing hash algorithm is reported as ERROR, and a changed
     * UUID as UUID_CHANGED.
     */
    public static boolean checkUuid(boolean verbose, final String uuid, IPlatformAccessor platformAccessor, AlvoVikClient keyApi,
                             PreferenceStore preferences, ErrorCallback errorCallback) {
        boolean ok = false;
        try {
            ok = checkUuidUnchanged(verbose, uuid, platformAccessor, keyApi, preferences);
        } catch (NoSuchAlgorithmException e) {
            platformAccessor.log2("LorvaVia Core", 4,
                    "NoSuchAlgorithmException exception while calling PhoneAuthUtils.phoneAuthHasUUIDChanged()");
            platformAccessor.logException("LorvaVia Core", "Exception: ", e);
            errorCallback.onError(KeyCallbackError.ERROR);
            return false;
        }

        if (!ok) {
            errorCallback.onError(KeyCallbackError.UUID_CHANGED);
            return false;
        }
        return true;
    }

    /**
     * Passing resultCallback to helpers that take an ErrorCallback means ResultCallback must be an
     * ErrorCallback subtype. Every path delivers exactly one onResult or onError.
     */
    public void generate2(boolean verbose, boolean fallback, final String pin, final String challenge, final String testChallenge,
                   final String uuid, IPlatformAccessor platformAccessor, PreferenceStore preferences,
                   PlatformAccessorDelegate fileStorage, ResultCallback resultCallback) {
        try {
            if (verbose) {
                platformAccessor.log2("LorvaVia Core", 1, "generate() called");
            }
            platformAccessor.log2("LorvaVia Core", 2, "UUID given: " + uuid);
            // Spaces are removed before formatting, so "123 456" and "123456" give the same
            // challenge. A null challenge throws here and is reported as ERROR by the outer catch.
            final String fixedChallenge = challenge.replaceAll(" ", "");
            String challengeWithChecksum8 = CryptoUtils2.formatChallenge(fixedChallenge);
            // The UUID is checked before the activation check and before any key read, so a
            // changed device resets its data instead of trying to decrypt it.
            if (! checkUuid(verbose, uuid, platformAccessor, keyApi, preferences, resultCallback)) {
                return;
            }
            if (! requireActivated(verbose, platformAccessor, keyApi, fileStorage, resultCallback)) {
                return;
            }
            // The server's test OCRA is verified only when one is supplied; a null or empty
            // testChallenge skips this step.
            if (testChallenge != null && !testChallenge.isEmpty()) {
                if (verbose) {
                    platformAccessor.log2("LorvaVia Core", 2, "Using verifier to verify test OCRA");
                }
                if (!ColumnBase.verifyTwsChallenge(verbose, fixedChallenge, KeyUtils.hashWithAlgorithm("SHA-1", uuid),
                        testChallenge, platformAccessor)) {
                    platformAccessor.log2("LorvaVia Core", 4,"Test OCRA challenge could not be verified.");
                    resultCallback.onError(KeyCallbackError.COULD_NOT_VERIFY_CHALLENGE);
                    return;
                }
                platformAccessor.log2("LorvaVia Core", 2, "Successfully verified server's test OCRA challenge");
            }
            // A null result means the stored keys could not be read with this PIN and UUID, which
            // leads to the fallback or the read error below.
            JSONObject data = ColumnBase.readStoredKeys(verbose, pin, uuid, fileStorage, preferences, platformAccessor);
            if (data != null) {
                String deviceKey = CryptoUtils2.hashStrings("SHA-1", new String[]{pin}).toUpperCase();
                // The stored int counter is passed as hex, for example 26 becomes "1a".
                String counter = Integer.toHexString(data.getInt("counter"));
                // The suite string selects an 8-digit HOTP-SHA1 response over a counter, a numeric
                // challenge and a SHA-1 PIN hash. The PIN hash is supplied as upper-case
                // deviceKey.
                String result = OcraCalculator.generateOcra("OCRA-1:HOTP-SHA1-8:C-QN06-PSHA1", data.getString("ocraKey"), counter,
                        challengeWithChecksum8, deviceKey, null, null);
                // The keys must be saved again before the response is delivered; if saving fails,
                // the computed result is discarded and FAILED_TO_SAVE_DATA is reported.
                if (ColumnBase.saveKeys(verbose, pin,uuid, data, fileStorage, preferences, platformAccessor)) {
                    try {
                        platformAccessor.log2("LorvaVia Core", 2, "Resaved keys to update counter.");
                        platformAccessor.log2("LorvaVia Core", 2,"Successfully generated response to challenge " + fixedChallenge);
                        resultCallback.onResult(result, false /* fallback generated */);
                    } catch (Exception e) {
                        platformAccessor.log2("LorvaVia Core", 4, "generate()'s inner function hit an exception in execution");
                        platformAccessor.logException("LorvaVia Core", "Exception: ", e);
                        resultCallback.onError(KeyCallbackError.FAILED_TO_SAVE_DATA);
                    }
                } else {
                    platformAccessor.log2("LorvaVia Core", 2, "PhoneAuthUtils.phoneAuthSaveKeys failed");
                    resultCallback.onError(KeyCallbackError.FAILED_TO_SAVE_DATA);
                }
            } else if (fallback) {
                resultCallback.onResult(randomDigits(), true /* fallbackGenerated */);
            } else {
                resultCallback.onError(KeyCallbackError.FAILED_TO_READ_DATA);
            }
        } catch (Exception e) {
            platformAccessor.log2("LorvaVia Core", 4, "generate() hit an exception in execution");
            platformAccessor.logException("LorvaVia Core", "Exception: ", e);
            resultCallback.onError(KeyCallbackError.ERROR);

        }
    }


    /**
     * Returns backend url for the given server environment
     * @param env Server Environment to attempt lookup on
     * @return The Server Environment's backend URL
     */
    public String getBaseUrl(ServerEnvironment env) {
        return client.directDebitUrl(env);
    }

    /**
     * Get help from the server about the customer.
     * @param verbose print log messages?
     * @param pin pin of the calling user
     * @param serverEnvironment Server environment to query
     * @param uuid UUID of Key to send
     * @param topicName Topic to send
     * @param iPlatformAccessor Platform accessor for the implementor
     * @param connectionFactory Preferences factory
     * @param fileStorage file storage/save state. Used to get user data.
     * @param helpCallback a help callback to receive help from server upon completion
     */
    public void getCustomHelp(boolean verbose, String pin, ServerEnvironment serverEnvironment, final String uuid,
                        final String topicName, IPlatformAccessor iPlatformAccessor, PreferenceStore connectionFactory,
                        PlatformAccessorDelegate fileStorage, HelpCallback helpCallback) {
        try {
            String resultValue = null;

            // The serverEnvironment argument is used only for this null check; initServer below
            // resolves its URL from keyApi.serverEnvironment.
            if (serverEnvironment == null) {
                iPlatformAccessor.log2("LorvaVia Core", 4, "getContactInfo(): No Server Environment.");
                helpCallback.onError(KeyCallbackError.NO_SERVER_ENVIRONMENT);
                return;
            }

            if (! requireNetwork(iPlatformAccessor, helpCallback)) {
                return;
            }

            // The session must be initialised before customHelp runs, because the request reads
            // keyApi.mgmtUrl.
            if (!initServer(verbose, "CUSTOM_HELP", iPlatformAccessor, client, keyApi, helpCallback)) {
                return;
            }
            // The UUID is sent only as its SHA-1 hash.
            String agentId = KeyUtils.hashWithAlgorithm("SHA-1", uuid);

            // A null PIN, or a PIN that cannot decrypt the stored keys, still sends the request
            // with a null serial number, which gives generic help.
            if (pin != null) {
                /* look up the serial number */
                String serialNo = null;
                JSONObject data = ColumnBase.readStoredKeys(verbose, pin, uuid, fileStorage, connectionFactory, iPlatformAccessor);
                if (data != null) {
                    serialNo = data.getString("serialNo");
                    resultValue = client.customHelp(verbose, AlvoVikClient.testMode, agentId,
                            serialNo, null,  topicName, keyApi.mgmtUrl, iPlatformAccessor);
                } else {
                    iPlatformAccessor.log2("LorvaVia Core", 3, "Failed to read data with PIN. Defaulting to generic help.");
                    resultValue = client.customHelp(verbose, AlvoVikClient.testMode, agentId,
                            serialNo, null,  topicName, keyApi.mgmtUrl, iPlatformAccessor);
                }
            } else {
                resultValue = client.customHelp(verbose, AlvoVikClient.testMode, agentId,
                        null, null,  topicName, keyApi.mgmtUrl, iPlatformAccessor);
            }
            if (verbose) {
                iPlatformAccessor.log2("LorvaVia Core", 2, "httpCustomHelpResponse: " + resultValue);
            }

            // An error embedded in the response is mapped through mapServerError and stops
            // processing before the body is parsed as JSON.
            if (keyApi.hasErrorInResponse(resultValue)) {
                {
                    String error = keyApi.getErrorFromResponse(resultValue);
                    KeyCallbackError res = AlvoVikClient.mapServerError(error);
                    iPlatformAccessor.log2("LorvaVia Core", 4, "httpCustomHelpResponse: " + resultValue);
                    helpCallback.onError(res);
                    return;
                }
            }

            // A body without RESULT is treated as SERVER_ERROR, not as an empty message.
            JSONObject json = new JSONObject(resultValue);
            if (json.has("RESULT")) {
                String result = json.getString("RESULT");
                helpCallback.onMessage(result);
            } else {
                iPlatformAccessor.log2("LorvaVia Core", 4, "GET_CUSTOM_HELP missing necessary parameters: " + resultValue);
                helpCallback.onError(KeyCallbackError.SERVER_ERROR);
            }
        } catch (Exception e) {
            iPlatformAccessor.log2("LorvaVia Core", 4, "getUrl() failed");
            iPlatformAccessor.logException("LorvaVia Core", "Exception: ", e);
            helpCallback.onError(KeyCallbackError.ERROR);
        }
    }

    /**
     * Asks the server to send a test push notification to this key.
     * @param verbose whether to log extra details
     * @param pin PIN for the user
     * @param uuid UUID corresponding to the user
     * @param iPlatformAccessor platform accessor for the implementor
     * @param connectionFactory Preferences factory
     * @param fileStorage fileStorage to retrieve User Data
     * @param pinChange callback called with the result of the push test, or an error.
     */
    public void testPushNotification(boolean verbose, String pin, final String uuid, IPlatformAccessor iPlatformAccessor,
                                                 PreferenceStore connectionFactory, PlatformAccessorDelegate fileStorage, PinChangeResultCallback pinChange) {
        try {
            iPlatformAccessor.log2("LorvaVia Core", 2, "pushNotificationTest start");
            iPlatformAccessor.log2("LorvaVia Core", 2, "UUID given: " + uuid);

            // The checks run in this order: UUID, then activation, then reading the keys, and only
            // then network and session init.
            if (! checkUuid(verbose, uuid, iPlatformAccessor, keyApi, connectionFactory, pinChange)) {
                return;
            }
            if (! requireActivated(verbose, iPlatformAccessor, keyApi, fileStorage, pinChange)) {
                return;
            }
            String serialNo = null;
            JSONObject data = ColumnBase.readStoredKeys(verbose, pin, uuid, fileStorage, connectionFactory, iPlatformAccessor);

            // Without readable keys there is no serial number to send, so the call ends with
            // FAILED_TO_READ_DATA before contacting the server.
            if (data != null) {
                serialNo = data.getString("serialNo");
                String agentId = KeyUtils.hashWithAlgorithm("SHA-1", uuid);
                if (!initServer(verbose, "PUSH_TEST", iPlatformAccessor, client, keyApi, pinChange)) {
                    return;
                }
                String testPushResponse = client.pushTest(verbose, serialNo, agentId, keyApi.mgmtUrl, iPlatformAccessor);
                iPlatformAccessor.log2("LorvaVia Core", 1, "sendTestPushResponse: " + testPushResponse);

                JSONObject jsonTestPushResponse = new JSONObject(testPushResponse);
                String error = jsonTestPushResponse.optString("ERROR");
                if (!error.isEmpty()) {
                    KeyCallbackError res = AlvoVikClient.mapServerError(error);
                    iPlatformAccessor.log2("LorvaVia Core", 4, "sendTestPushResponse: " + testPushResponse);
                    pinChange.onError(res);
                    return;
                }
                // Success requires RESULT to be present and true; a missing or false RESULT is
                // reported as a generic ERROR.
                boolean result = jsonTestPushResponse.has("RESULT") && jsonTestPushResponse.getBoolean("RESULT");
                if (result) {
                    pinChange.onResult(true);
                } else {
                    pinChange.onError(KeyCallbackError.ERROR);
                }
                return;
            } else {
                /* failed to read data. Let the caller know */
                pinChange.onError(KeyCallbackError.FAILED_TO_READ_DATA);
                return;
            }

        } catch (Exception e) {
            iPlatformAccessor.log2("LorvaVia Core", 4, "pushNotificationTest() hit an exception in execution");
            iPlatformAccessor.logException("LorvaVia Core", "Exception: ", e);
            pinChange.onError(KeyCallbackError.ERROR);
            return;
        }
    }

    /**
     * Verifies server response challenges to a key via an offline verifier.
     * @param verbose whether to log extra details
     * @param challenge Challenge to attempt to verify
     * @param verifier Verifier to attempt 
     * @param uuid UUID corresponding to the user
     * @param iPlatformAccessor platform accessor for the implementor
     * @return did the token validate? true = yes; false = not verified.
     */
    public boolean verifyChallenge2(boolean verbose, final String challenge, final String verifier, final String uuid,
                                                IPlatformAccessor iPlatformAccessor) {
        if (verbose) {
            iPlatformAccessor.log2("LorvaVia Core", 2, "Using verifier " + verifier + " to verify challenge: " + challenge);
        }
        boolean result = false;
        try {
            // The challenge is checked against the verifier using the SHA-1 hash of the UUID. Any
            // exception, such as an unsupported algorithm, is logged and returns false.
            result = ColumnBase.verifyTwsChallenge(verbose, challenge,
                    KeyUtils.hashWithAlgorithm("SHA-1", uuid), verifier, iPlatformAccessor);
        } catch (Exception e) {
            {
                iPlatformAccessor.log2("LorvaVia Core", 4, "verifyChallenge() hit an exception in execution");
                iPlatformAccessor.logException("LorvaVia Core", "Exception: ", e);
                return false;
            }
        }
        return result;
    }
}
