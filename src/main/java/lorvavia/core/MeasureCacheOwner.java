/*
 * Runs customer verification: it derives an HMAC proof from the stored OCRA key, the caller's
 * identifying values and the key counter, then sends both to the server. verifyCustomer does the
 * local steps (UUID and activation checks, key read, HMAC, re-save of the keys) and then the
 * network and session init; verifyCustomerIdentity sends the request and maps the answer onto a
 * PinChangeResultCallback. The customerInfo field is instance state that keeps its values between
 * calls, and it is the object written back as the stored key data.
 */
package lorvavia.core;

import AlvoVik.AlvoVikClient;
import AlvoVik.IPlatformAccessor;
import AlvoVik.KeyCallbackError;
import AlvoVik.PlatformAccessorDelegate;

import org.json.JSONObject;

public class MeasureCacheOwner {
    public AlvoVikClient keyApi;
    public Account client;
    /**
     * Filled by verifyCustomer with ocraKey, serialNo and counter, and then saved as the key data;
     * it is never cleared between calls.
     */
    public JSONObject customerInfo = new JSONObject();

    public MeasureCacheOwner(AlvoVikClient keyApi) {
        this.keyApi = keyApi;
        this.client = new Account();
    }

    /**
     * Maps validate-customer error strings to specific codes, for example "101" becomes
     * CV_101_INVALID_IB_KEY. Any unrecognised value becomes SERVER_ERROR, and a null input throws
     * NullPointerException from the string switch.
     */
    public static KeyCallbackError toErrorCode(String input) {
        KeyCallbackError res;
        switch (input) {
            case "WEB_SERVER_ERROR":
                res = KeyCallbackError.SE_WEB_SERVER_ERROR;
                break;
            case "100":
                res = KeyCallbackError.CV_100_SERVER_EXCEPTION;
                break;
            case "101":
                res = KeyCallbackError.CV_101_INVALID_IB_KEY;
                break;
            case "103":
                res = KeyCallbackError.CV_103_HMAC_FAILED;
                break;
            default:
                res = KeyCallbackError.SERVER_ERROR;
                break;
        }
        return res;
    }

    /**
     * Perform a Customer Verification action via the passed inputs.
     * @param verbose whether to log extra details
     * @param detectPassThrough passed on to the customer validation request
     * @param pin PIN for the user, plaintext
     * @param uuid UUID corresponding to the user
     * @param value1 identifying information used to identify the user
     * @param value2 identifying information used to identify the user
     * @param challengeResponse response to the verification challenge
     * @param pinChange Callback to inform the caller of what happened
     */
    public void verifyCustomer(boolean verbose, boolean detectPassThrough, String pin, String uuid,
                        String value1, String value2, String challengeResponse, PinChangeResultCallback pinChange) {
        // The platform accessor, storage and preferences all come from keyApi, not from
        // parameters.
        IPlatformAccessor platformAccessor = keyApi.platformAccessor;
        PlatformAccessorDelegate fileStorage = keyApi.fileStorage;
        PreferenceStore preferences = keyApi.preferences;

        try {
            if (verbose) {
                platformAccessor.log2("LorvaVia Customer Verify", 1, "custVerify() called");
            }
            if (! CellHolder.checkUuid(verbose, uuid, platformAccessor, keyApi, preferences, pinChange)) {
                return;
            }
            if (! CellHolder.requireActivated(verbose, platformAccessor, keyApi, fileStorage, pinChange)) {
                return;
            }
            String agentId = KeyUtils.hashWithAlgorithm("SHA-1", uuid);
            String ocraKey = null;
            String serialNo = null;
            // The keys are decrypted with the PIN; failure ends the call with FAILED_TO_READ_DATA
            // before any server contact.
            JSONObject data = ColumnBase.readStoredKeys(verbose, pin, uuid, fileStorage, preferences, platformAccessor);
            if (data == null) {
                pinChange.onError(KeyCallbackError.FAILED_TO_READ_DATA);
                return;
            } else {
                // Only these fields, plus counter below, are copied, so the object saved
                // afterwards holds what customerInfo contains rather than the whole decrypted
                // record.
                this.customerInfo.put("ocraKey", data.get("ocraKey"));
                this.customerInfo.put("serialNo", data.get("serialNo"));
            }

            serialNo = this.customerInfo.getString("serialNo");
            this.customerInfo.put("counter", data.get("counter"));
            ocraKey = this.customerInfo.getString("ocraKey");
            // The inputs are joined with colons before hashing. For example, "a", "b", "123456"
            // and counter 5 give "a:b:123456:5".
            String challenge = CryptoUtils2.hashString(value1 + ":" + value2 + ":" + challengeResponse + ":" + this.customerInfo.getString("counter"));
            // The OCRA key is hex-decoded and has its leading zero stripped before being used as
            // the HMAC key. The result is sent as hex in ebytes.
            byte[] encodedChallenge = CryptoUtils2.hmac(CryptoUtils.stripLeadingZero(CryptoUtils.hexToBytes(ocraKey)), challenge.getBytes());
            String ebytes = CryptoUtils.bytesToHex(encodedChallenge);
            // The keys are saved before any network work, so a save failure reports
            // FAILED_TO_SAVE_DATA without contacting the server.
            if (! ColumnBase.saveKeys(verbose, pin, uuid, this.customerInfo, fileStorage, preferences,
                    platformAccessor)) {
                pinChange.onError(KeyCallbackError.FAILED_TO_SAVE_DATA);
                return;
            } else {
                if (verbose) {
                    platformAccessor.log2("LorvaVia Customer Verify", 1,
                            "PhoneAuthUtils.phoneAuthSaveKeys() finished successfully, proceeding to init with server.");
                }

                try {
                    if (!CellHolder.requireNetwork(platformAccessor, pinChange)) {
                        return;
                    }
                    // The session is initialised before verifyCustomerIdentity runs, because that
                    // request reads keyApi.mgmtUrl.
                    if (! CellHolder.initServer(verbose, "CUST_VERIFY", platformAccessor, client, keyApi, pinChange)) {
                        return;
                    }

                    // The hashed agentId is passed into the parameter named uuid.
                    verifyCustomerIdentity(verbose, detectPassThrough, agentId, serialNo,
                            value1, value2, challengeResponse, ebytes,
                            platformAccessor, pinChange);
                    return;
                } catch (Exception e) {
                    platformAccessor.log2("LorvaVia Customer Verify", 4, "custVerify()'s inner method hit an exception in execution");
                    platformAccessor.logException("LorvaVia Customer Verify", "Exception: ", e);
                    pinChange.onError(KeyCallbackError.ERROR);
                }
            }
        } catch (Exception e1) {
            platformAccessor.log2("LorvaVia Customer Verify", 4, "custVerify() hit an exception in execution");
            platformAccessor.logException("LorvaVia Customer Verify", "Exception: ", e1);
            pinChange.onError(KeyCallbackError.ERROR);
        }
    }

    /**
     * Not wrapped in a try block, so any exception from the request or the parsing reaches the
     * caller's catch. Every normal path ends in exactly one callback.
     */
    public final void verifyCustomerIdentity(
            boolean verbose,
            boolean detectPassThrough,
            final String uuid,
            final String serialNumber,
            final String value1,
            final String value2,
            final String challengeResponse,
            final String encodedChallengeResponse,
            IPlatformAccessor platformAccessor,
            PinChangeResultCallback pinChange) {
        if (verbose) {
            platformAccessor.log2("LorvaVia Customer Verify", 1,"verifyCustomerIdentity() called");
        }
        String httpVerifyCustomerResponse = this.client.validateCustomer(verbose,
                detectPassThrough,
                uuid,
                serialNumber,
                value1, value2, challengeResponse,
                encodedChallengeResponse,
                this.keyApi.mgmtUrl, platformAccessor);
        if (verbose) {
            platformAccessor.log2("LorvaVia Customer Verify", 2, "httpVerifyCustomerResponse: " + httpVerifyCustomerResponse);
        }

        /* map to error codes returned by the validate customer api */
        if (keyApi.hasErrorInResponse(httpVerifyCustomerResponse)) {
            {
                // These errors go through toErrorCode rather than AlvoVikClient.mapServerError, so
                // the numeric codes get their own error values.
                String error = keyApi.getErrorFromResponse(httpVerifyCustomerResponse);
                KeyCallbackError res = toErrorCode(error);
                platformAccessor.log2("LorvaVia Customer Verify", 4, "httpVerifyCustomerResponse: " + httpVerifyCustomerResponse);
                pinChange.onError(res);
                return;
            }
        } else {
            platformAccessor.log2("LorvaVia Customer Verify", 2, "Customer Verification Succeeded: " + httpVerifyCustomerResponse);
            String result = Account.getJsonValue(httpVerifyCustomerResponse, "RESULT", platformAccessor);
            // Boolean.parseBoolean returns true only for "true", ignoring case. A missing or
            // different RESULT, including null, is reported as onResult(false), not as an error.
            boolean resb = Boolean.parseBoolean(result);
            pinChange.onResult(resb);
        }
    }
}
