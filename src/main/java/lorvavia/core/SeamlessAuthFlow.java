/*
 * Handles seamless authentication started from an incoming URL. startSeamless3 checks activation
 * and notification age, then processSeamlessAuthUrl splits the URL and sets apiContext.enabled and
 * apiContext.language. With enabled set, handleSeamlessAuth asks the server for a challenge
 * through requestSeamless; otherwise it decodes a challenge embedded in the URL and checks it in
 * verifyTwsChallenge. Later, finishSeamless2 posts the challenge response to apiContext.language,
 * so it depends on that earlier call. seamlessRequested lets requestSeamless run once per start.
 */
package lorvavia.core;

import AlvoVik.IPlatformAccessor;
import AlvoVik.KeyCallbackError;

import android.text.TextUtils;
import android.util.Base64;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class SeamlessAuthFlow {
    /**
     * Path segments that mark a URL as seamless and become the keyword in the built URL.
     */
    public static final String[] seamlessPrefixes = {"sa", "sa2", "wa", "wa2"};
    public static final String[] schemes = {"http:", "https:"};
    /**
     * Gateways containing any of these skip the default port and keyword path segment; matching is
     * by substring.
     */
    public static final String[] predefinedDomains = {"tradeportal.example", "tradeportal-eu.example", "tradeportal-hk.example", "shortportal.example", "shortportal-cn.example", "tradeportal-hk2.example", "shortportal-hk.example", "shortportal-hk2.example", "accountportal.example"};
    public Account paramsBuilder;
    public AlvoVik.AlvoVikClient apiContext;
    /**
     * Reset by startSeamless3 and set by requestSeamless, so only the first request per start
     * reaches the server.
     */
    public boolean seamlessRequested = false;

    public SeamlessAuthFlow(AlvoVik.AlvoVikClient apiContext) {
        this.apiContext = apiContext;
        this.paramsBuilder = new Account();
    }

    public final String buildSeamlessUrl(boolean debug, String gateway, String keyword, String[] array, IPlatformAccessor platformAccessor) {
        if (debug) {
            platformAccessor.log2("LorvaVia Seamless", 1, "parseSeamlessParams() called");
        }

        String url = "http:";
        // Plain http is chosen only when the gateway contains ":15000"; every other gateway gets
        // https.
        if (!gateway.contains(":15000")) url = "https:";

        url = url + "//" + gateway;
        boolean isPredefined = false;

        for (String domain: predefinedDomains) {
            if (gateway.contains(domain)) {
                isPredefined = true;
                break;
            }
        }

        // Unknown hosts get the default port and the keyword path segment
        if (!isPredefined) {
            platformAccessor.log2("LorvaVia Seamless", 2, "doesn't contain predefined domain");
            // A gateway containing any colon is treated as carrying its own port. For example,
            // gateway "h" with keyword "sa" and segments ["x"] yields https, host h, port 4001 and
            // path /sa/x.
            if (!gateway.contains(":")) {
                url = url + ":4001";
            }

            url = url + "/" + keyword;
        }

        if (platformAccessor.isEnabled()) {
            for (String element: array) {
                url = url + "/" + element;
            }
        } else {
            // Both branches join segments with "/", but an empty array leaves a trailing "/" only
            // here.
            url = url + "/" + TextUtils.join("/", array);
        }

        if (debug) {
            platformAccessor.log2("LorvaVia Seamless", 2, "parseSeamlessParams() result: " + url);
        }

        return url;
    }

    public String processSeamlessAuthUrl(boolean debug, String incomingUrl, IPlatformAccessor platformAccessor) {
        if (debug) {
            platformAccessor.log2("LorvaVia Seamless", 1, "processSeamlessAuthURL() called with " + incomingUrl);
        }

        // Splitting a URL with segments like "x:", "", "sa2", "h", "abc" puts the scheme at index
        // 0, an empty string at 1, and then the host or prefix. Trailing empty segments are
        // dropped by split.
        String[] parts = incomingUrl.split("/");
        // Too few segments returns null and leaves apiContext unchanged.
        if (parts.length < 4) {
            return null;
        }

        // The prefix sits right after "//", with the gateway next, so parts[3] is the gateway and
        // parts[2] the keyword.
        if (Arrays.asList(seamlessPrefixes).contains(parts[2])) {
            if (debug) platformAccessor.log2("LorvaVia Seamless", 2, "seamless id");
            this.apiContext.enabled = true;
            this.apiContext.language = this.buildSeamlessUrl(debug, parts[3], parts[2], Arrays.copyOfRange(parts, 4, parts.length), platformAccessor);
        } else if (Arrays.asList(schemes).contains(parts[0]) && Arrays.asList(seamlessPrefixes).contains(parts[3])) {
            if (debug) platformAccessor.log2("LorvaVia Seamless", 2, "seamless scheme with push notification");
            this.apiContext.enabled = true;
            this.apiContext.language = this.buildSeamlessUrl(debug, parts[2], parts[3], Arrays.copyOfRange(parts, 4, parts.length), platformAccessor);
        } else {
            if (debug) platformAccessor.log2("LorvaVia Seamless", 2, "mobileTWS");
            // Mobile TWS mode stores an empty base URL, which is non-null, so startSeamless3 still
            // proceeds.
            this.apiContext.enabled = false;
            this.apiContext.language = "";
        }

        // Only URLs with at least six segments are checked. Removing "/sa2" and swapping https for
        // http affect every occurrence in the stored base URL, and do nothing when it is empty.
        if (parts.length > 5 && parts[5].contains("TestOcra")) {
            platformAccessor.log2("LorvaVia Seamless", 2, "TestOcra mocked URL noted");
            this.apiContext.language = this.apiContext.language.replace("/sa2", "");
            if (parts[3].contains("localhost")) {
                platformAccessor.log2("LorvaVia Seamless", 2, "Using localhost for testing, switching to http.");
                this.apiContext.language = this.apiContext.language.replace("https", "http");
            }
        }

        if (debug) {
            platformAccessor.log2("LorvaVia Seamless", 2, "Seamless base url is: " + this.apiContext.language);
        }

        if (debug) {
            platformAccessor.log2("LorvaVia Seamless", 2, "Integration mode is seamless: " + this.apiContext.enabled);
        }

        return this.apiContext.language;
    }

    public final void handleSeamlessAuth(boolean debug, String seamlessAuthUrl, String uuid, IPlatformAccessor platformAccessor, PreferenceStore preferenceStore, UserCallback callback) throws NoSuchAlgorithmException, JSONException {
        if (this.apiContext.enabled) {
            requestSeamless(debug, this.apiContext.language, uuid, platformAccessor, preferenceStore, callback);
        } else {
            // Mobile TWS: the last path segment is a Base64-encoded JSON challenge
            int idx = seamlessAuthUrl.split("/").length - 1;
            String challenge = seamlessAuthUrl.split("/")[idx];
            String decodedChallenge = new String(Base64.decode(challenge.getBytes(), 0));
            // Bad Base64 or non-JSON text throws, which startSeamless3 reports as ERROR.
            JSONObject parsedChallenge = new JSONObject(decodedChallenge);
            if (debug) {
                platformAccessor.log2("LorvaVia Seamless", 2, "parsed: " + parsedChallenge);
            }

            verifyTwsChallenge(debug, parsedChallenge, uuid, platformAccessor, callback);
        }
    }

    public final void verifyTwsChallenge(boolean debug, JSONObject parsedChallenge, String uuid, IPlatformAccessor platformAccessor, UserCallback callback) throws NoSuchAlgorithmException, JSONException {
        // challenge, tokenSubtype and callback are all required; subtype 2 further requires a
        // verifier.
        if (parsedChallenge.has("challenge") && parsedChallenge.has("tokenSubtype") && parsedChallenge.has("callback")) {
            if (parsedChallenge.getInt("tokenSubtype") == 2 && !parsedChallenge.has("verifier")) {
                platformAccessor.log2("LorvaVia Seamless", 4, "The challenge object from mobile TWS specified a tokenSubtype of 2, but lacks a verifier.");
                callback.onError(KeyCallbackError.SEAMLESS_FROM_TWS_NO_VERIFIER);
                return;
            }

            // Spaces are removed from the challenge before verification and before it is passed
            // on.
            String chal = parsedChallenge.getString("challenge").replaceAll(" ", "");
            String cb = parsedChallenge.getString("callback");
            // Without a verifier, optString gives "", which is passed on as is.
            String verifier = parsedChallenge.optString("verifier");
            // The key is the SHA-1 hex of the uuid, without leading zeros.
            String key = KeyUtils.hashWithAlgorithm("SHA-1", uuid);
            // The challenge is checked before the callback, so a bad challenge is reported even if
            // the callback is also invalid.
            boolean challengeVerified = ColumnBase.verifyTwsChallenge(debug, chal, key, verifier, platformAccessor);
            if (!challengeVerified) {
                callback.onError(KeyCallbackError.COULD_NOT_VERIFY_CHALLENGE);
                return;
            }

            if (debug) {
                platformAccessor.log2("LorvaVia Seamless", 1, "Seamless from TWS: Challenge verified. Attempting to verify callback.");
            }

            boolean callbackVerified = ColumnBase.verifyTwsCallback(debug, cb, platformAccessor);
            if (!callbackVerified) {
                platformAccessor.log2("LorvaVia Seamless", 4, "Callback verification failed.");
                callback.onError(KeyCallbackError.SEAMLESS_FROM_TWS_INVALID_CALLBACK);
                return;
            }

            if (debug) {
                platformAccessor.log2("LorvaVia Seamless", 1, "Seamless from TWS: Callback verified. Checking if chgdev is enabled.");
            }

            boolean chgdev = false;
            // chgdev is true only for the string "enabled" in any letter case.
            if (parsedChallenge.has("chgdev") && parsedChallenge.getString("chgdev").equalsIgnoreCase("enabled")) {
                chgdev = true;
            }

            callback.onKeyStored(chal, cb, verifier, chgdev);
        } else {
            platformAccessor.log2("LorvaVia Seamless", 4, "The challenge object from mobile TWS is incomplete: " + parsedChallenge);
            callback.onError(KeyCallbackError.SEAMLESS_FROM_TWS_INCOMPLETE);
        }
    }

    public final void requestSeamless(boolean debug, String baseUrl, String uuid, IPlatformAccessor platformAccessor, PreferenceStore preferenceStore, UserCallback callback) throws JSONException {
        if (debug) {
            platformAccessor.log2("LorvaVia Seamless", 1, "seamlessRequest() called");
        }

        // A second call after the first within the same start returns without any callback.
        if (this.seamlessRequested) {
            platformAccessor.log2("LorvaVia Seamless", 2, "seamlessRequested is true, returning");
            return;
        }

        // The flag is set before the query, so a failed query still blocks later calls until
        // startSeamless3 resets it.
        this.seamlessRequested = true;
        String bodyResponse = this.paramsBuilder.sendQuery(debug, baseUrl, platformAccessor);
        if (debug) {
            platformAccessor.log2("LorvaVia Seamless", 2, "generatorSeamlessGetParamsResponse: " + bodyResponse);
        }

        if (this.apiContext.hasErrorInResponse(bodyResponse)) {
            String errStr = this.apiContext.getErrorFromResponse(bodyResponse);
            KeyCallbackError errorCode = AlvoVik.AlvoVikClient.mapServerError(errStr);
            platformAccessor.log2("LorvaVia Seamless", 4, "(seamless) generatorSeamlessGetParamsResponse: " + bodyResponse);
            callback.onError(errorCode);
        } else {
            JSONObject resp = new JSONObject(bodyResponse);
            if (resp.has("challenge") && resp.has("verifier")) {
                // On a failed uuid check this method returns without reporting anything itself.
                if (!CellHolder.checkUuid(debug, uuid, platformAccessor, this.apiContext, preferenceStore, callback)) {
                    return;
                }

                final String challenge = resp.getString("challenge").replaceAll(" ", "");
                final String verifier = resp.getString("verifier");
                callback.onAccountInfo(challenge, verifier);
            } else {
                platformAccessor.log2("LorvaVia Seamless", 4, "generatorSeamlessGetParamsResponse lacks either a challenge, a verifier, or both");
                callback.onError(KeyCallbackError.INCOMPLETE_SERVER_RESPONSE);
            }
        }
    }

    public void startSeamless3(final boolean debug, final String seamlessAuthUrl, final Date receivedOnPhone, final String uuid, final UserCallback callback) {
        final IPlatformAccessor platformAccessor = this.apiContext.platformAccessor;
        final PreferenceStore preferenceStore = this.apiContext.preferences;
        // Allows one server request for this new start.
        this.seamlessRequested = false;

        try {
            if (debug) {
                platformAccessor.log2("LorvaVia Seamless", 1, "startSeamless() called");
            }

            platformAccessor.log2("LorvaVia Seamless", 2, "seamless incoming url: " + seamlessAuthUrl);
            platformAccessor.log2("LorvaVia Seamless", 2, "seamless initially received on phone at: " + receivedOnPhone);

            if (!AlvoVik.AlvoVikClient.isAppActivatedLite2(debug, platformAccessor)) {
                platformAccessor.log2("LorvaVia Seamless", 4, "Error: an activated app is required.");
                callback.onError(KeyCallbackError.APP_NOT_ACTIVATED);
                return;
            }

            // That is 3 minutes: an age of 179000 ms proceeds, while 180000 ms or more is
            // rejected. A future timestamp gives a negative age and passes.
            long notificationDelayTime = 180000L;
            if (new Date().getTime() - receivedOnPhone.getTime() >= notificationDelayTime) {
                platformAccessor.log2("LorvaVia Seamless", 4, "Error: the seamless auth notification arrived over 3 minutes ago, it has probably expired.");
                callback.onError(KeyCallbackError.SEAMLESS_AUTH_EXPIRED);
                return;
            }

            // Sets the mode and base URL in apiContext that handleSeamlessAuth and finishSeamless2
            // read.
            String seamlessToApi = processSeamlessAuthUrl(debug, seamlessAuthUrl, platformAccessor);
            if (seamlessToApi != null) {
                handleSeamlessAuth(debug, seamlessAuthUrl, uuid, platformAccessor, preferenceStore, callback);
            } else {
                callback.onError(KeyCallbackError.INVALID_SEAMLESS_AUTH_URL);
            }

        } catch (Exception e) {
            platformAccessor.log2("LorvaVia Seamless", 4, "startSeamless() hit an exception in execution");
            platformAccessor.logException("LorvaVia Seamless", "Exception: ", e);
            callback.onError(KeyCallbackError.ERROR);
        }
    }

    public void finishSeamless2(boolean debug, String response, final PinChangeResultCallback callback) {
        final IPlatformAccessor platformAccessor = this.apiContext.platformAccessor;

        try {
            if (debug) {
                platformAccessor.log2("LorvaVia Seamless", 1, "finishSeamless() called. Preparing to send seamless challenge response to server");
            }

            // The response is posted to the base URL stored by processSeamlessAuthUrl.
            String seamlessPostResponse = this.paramsBuilder.sendCr(debug, response, this.apiContext.language, platformAccessor);
            if (debug) {
                platformAccessor.log2("LorvaVia Seamless", 2, "seamlessPostResponse: " + seamlessPostResponse);
            }

            boolean verifyResult;
            if (this.apiContext.hasErrorInResponse(seamlessPostResponse)) {
                String errStr = this.apiContext.getErrorFromResponse(seamlessPostResponse);
                KeyCallbackError errorCode = AlvoVik.AlvoVikClient.mapServerError(errStr);
                platformAccessor.log2("LorvaVia Seamless", 4, "(seamless) seamlessPostResponse: " + seamlessPostResponse);
                callback.onError(errorCode);
            } else {
                JSONObject resp = new JSONObject(seamlessPostResponse);

                // Fields are checked in order retval, result, auth_res; retval counts as success
                // only when it equals 1.
                if (resp.has("retval")) {
                    int retInt = resp.getInt("retval");
                    verifyResult = retInt == 1;
                } else if (resp.has("result")) {
                    verifyResult = resp.getBoolean("result");
                } else if (resp.has("auth_res")) {
                    verifyResult = resp.getBoolean("auth_res");
                } else {
                    platformAccessor.log2("LorvaVia Seamless", 4, "The seamless post response lacks a result.");
                    callback.onError(KeyCallbackError.INVALID_CHALLENGE_RESPONSE);
                    return;
                }

                if (verifyResult) {
                    // Success is reported only through onResult(true); any failure goes to
                    // onError.
                    callback.onResult(true);
                } else {
                    callback.onError(KeyCallbackError.INVALID_CHALLENGE_RESPONSE);
                }
            }
        } catch (Exception e) {
            platformAccessor.log2("LorvaVia Seamless", 4, "finishSeamless() hit an exception in execution");
            platformAccessor.logException("LorvaVia Seamless", "Exception: ", e);
            callback.onError(KeyCallbackError.ERROR);
        }
    }
}
