/*
 * Sends direct-debit approve, reject and lookup requests and check-image requests for an activated
 * device, then turns each JSON reply into a callback result. Each request method runs the same
 * steps. It checks the device id and activation through CellHolder, reads the stored key record
 * through ColumnBase, prepares the server with initServer, and makes one apiClient call against
 * clientConfig.mgmtUrl. It then parses the reply: a non-empty "ERROR" or "error", or a "code"
 * other than 0, goes to callback.onError, and anything else goes to the callback's success method.
 * Approve and reject also build an HMAC decision from the stored ocraKey and save the key record
 * before the call. The cached variants skip the key record and send null serial and hashed device
 * id.
 */
package AlvoVik;

import lorvavia.core.CellHolder;
import lorvavia.core.CryptoUtils;
import lorvavia.core.CryptoUtils2;
import lorvavia.core.ColumnBase;
import lorvavia.core.KeyDerivedCallback;
import lorvavia.core.KeyUtils;
import core.LoginLanguage;
import lorvavia.core.PinChangeResultCallback;
import lorvavia.core.PreferenceStore;
import lorvavia.core.Account;
import ui.TradePageCounterAdapter;

import com.google.android.gms.common.util.ArrayUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is set once in the constructor and shared by all request methods, so an instance
 * serves one client configuration and one device id.
 */
public final class DirectDebitsApi {
    /**
     * Used for logging, the device id, the lock check and base64 image decoding, and passed to
     * every CellHolder, ColumnBase and apiClient call.
     */
    public IPlatformAccessor platform;
    /**
     * File storage handed to the activation check and to reading and saving the stored key record.
     */
    public PlatformAccessorDelegate keyStorage;
    /**
     * Preference store handed to the device-id check and to reading and saving the key record.
     */
    public PreferenceStore connectionFactory;
    /**
     * Read once at construction; each non-cached request sends its SHA-1 hash instead of the raw
     * value.
     */
    public String deviceId;
    public AlvoVikClient clientConfig;
    /**
     * A new Account per instance that holds the session and performs the HTTP calls; initServer
     * and useFakeSessionIfNeeded both act on it.
     */
    public Account apiClient;

    /**
     * Copies the accessors out of config and reads the device id right away, so
     * config.platformAccessor must be non-null here, and a later change to the device id is not
     * seen by this instance.
     */
    public DirectDebitsApi(AlvoVikClient config) {
        this.clientConfig = config;
        this.apiClient = new Account();
        this.platform = clientConfig.platformAccessor;
        this.keyStorage = clientConfig.fileStorage;
        this.connectionFactory = clientConfig.preferences;
        this.deviceId = platform.getDeviceId();
    }

    /**
     * When the platform reports a locked state, gives apiClient a placeholder session id so the
     * cached lookups can still make their request. When it is not locked, the existing session is
     * left untouched.
     */
    public final void useFakeSessionIfNeeded() {
        if (clientConfig.platformAccessor.isLocked()) {
            apiClient.setSession("fakeSessionId");
        }
    }

    /**
     * Approves a pending direct debit. The HMAC is computed and the key record saved before the
     * server is contacted, so a save failure stops the request and the server never receives the
     * decision. The onResult value tells the caller whether customer-service review is required.
     */
    public void approveDirectDebitTransaction(boolean test, String keyId,
                               String authMsg,
                               long[] unblockTransactionIdList,
                               final PinChangeResultCallback callback) {
        platform.log2("LorvaVia Direct Debits", 2, "directDebitsApproveTransaction start");
        // When either check fails, the method returns here without calling the callback itself.
        if (!CellHolder.checkUuid(test, deviceId, platform, clientConfig, connectionFactory, callback)) return;
        if (!CellHolder.requireActivated(test, platform, clientConfig, keyStorage, callback)) return;
        try {
            // Get Key-{deviceId, serialNo, ocrakey} from file.
            String hashedDeviceId = KeyUtils.hashWithAlgorithm("SHA-1", deviceId);
            // A null record means the stored keys for keyId could not be read; nothing is sent to
            // the server in that case.
            JSONObject phoneAuthData = ColumnBase.readStoredKeys(test, keyId, deviceId,
                    keyStorage, connectionFactory, platform);
            if (phoneAuthData == null) {
                callback.onError(KeyCallbackError.FAILED_TO_READ_DATA);
                return;
            }
            // optString yields "" for a missing key, so a record without serialNo or ocraKey goes
            // on with empty values rather than failing here.
            String serialNo = phoneAuthData.optString("serialNo");
            String ocraKey = phoneAuthData.optString("ocraKey");
            // The signed message joins authMsg, the approve tag and the stored counter, then
            // hashes the result. For example, authMsg "req42" with counter "7" gives
            // "req42:APR:7", and a missing counter gives "req42:APR:".
            String hmacMsg = CryptoUtils2.hashString(
                    authMsg + ":APR:" + phoneAuthData.optString("counter"));

            // Update phoneAuthSaveData data first, then request authorization code.
            byte[] hmacRet = CryptoUtils2.hmac(
                    CryptoUtils.stripLeadingZero(
                            CryptoUtils.hexToBytes(ocraKey)), hmacMsg.getBytes());
            // A null HMAC ends the request with the generic error before anything is saved or
            // sent.
            if (hmacRet == null) {
                platform.log2("LorvaVia Direct Debits", 4, "Hashing failed");
                callback.onError(KeyCallbackError.ERROR);
                return;
            }

            // The hex form of the HMAC is the decision value the server receives with authMsg.
            String decision = CryptoUtils.bytesToHex(hmacRet);

            // The record is written back before initServer and the HTTP call. A false result ends
            // the request with FAILED_TO_SAVE_DATA.
            if (!ColumnBase.saveKeys(test, keyId, deviceId, phoneAuthData,
                    keyStorage, connectionFactory, platform)) {
                platform.log2("LorvaVia Direct Debits", 4, "PhoneAuthUtils.phoneAuthSaveKeys failed");
                callback.onError(KeyCallbackError.FAILED_TO_SAVE_DATA);
                return;
            }

            // The operation tag tells initServer which request is being prepared. On failure the
            // method returns without calling the callback itself.
            if (!CellHolder.initServer(test, "DD_APPROVE_TRANSACTION", platform,
                    apiClient, clientConfig, callback)) return;

            // A null id list leaves the builder empty, so the server then receives an empty string
            // rather than null.
            StringBuilder serializedUnblockTransactionIdList = new StringBuilder();
            if (unblockTransactionIdList != null) {
                ArrayUtils.writeArray(serializedUnblockTransactionIdList, unblockTransactionIdList);
            }

            String httpRet = apiClient.ddApproveDecision(test, serialNo, hashedDeviceId, authMsg,
                    serializedUnblockTransactionIdList.toString(), decision, clientConfig.mgmtUrl, platform);
            // The raw reply is logged unredacted, and only when the caller passes test as true.
            if (test) {
                platform.log2("LorvaVia Direct Debits", 1, "directDebitsApproveTransaction HTTP response: " + httpRet);
            }
            // JSON-parsing error checking.
            JSONObject jsonRootNode = new JSONObject(httpRet);
            // The two spellings are checked separately. Both default to "", so a reply without
            // either key passes this step.
            String error = jsonRootNode.optString("ERROR");
            String error2 = jsonRootNode.optString("error");
            if (!error.isEmpty() || !error2.isEmpty()) {
                platform.log2("LorvaVia Direct Debits", 4, "directDebitsApproveTransaction error: " + httpRet);
                callback.onError(KeyCallbackError.ERROR);
                return;
            }

            // Response code error checking.
            int statusCode = jsonRootNode.optInt("code", -1);
            if (statusCode != 0) {
                platform.log2("LorvaVia Direct Debits", 4, "directDebitsApproveTransaction error code: " + statusCode);
                KeyCallbackError status = KeyCallbackError.ERROR;
                // Server code 2 maps to the expiry error and code 3 to the invalid-request-id
                // error. Any other non-zero code, for example 5, keeps the generic ERROR.
                if (statusCode == 2) { // Direct Debit : Request Expiration Error.
                    status = KeyCallbackError.DIRECT_DEBIT_REQUEST_EXPIRED;
                }
                if (statusCode == 3) { // Direct Debit : Invalid Request_ID Error.
                    status = KeyCallbackError.DIRECT_DEBIT_INVALID_REQUEST_ID;
                }
                callback.onError(status);
                return;
            }
            // A missing "csr_review_required" flag is read as false.
            boolean isCSRNeeded = jsonRootNode.optBoolean("csr_review_required", false);
            platform.log2("LorvaVia Direct Debits", 2, "directDebitsApproveTransaction succeeded");
            callback.onResult(isCSRNeeded);
        } catch (RuntimeException | JSONException e) {
            // Replies that are not valid JSON, and runtime exceptions from the steps above, end
            // here as the generic error.
            platform.logException( "LorvaVia Direct Debits", "directDebitsApproveTransaction Exception: ", e); // Internal errors.
            callback.onError(KeyCallbackError.ERROR);
        }
    }

    /**
     * Looks up one direct-debit request by transactionId. It needs only the serial number from the
     * stored record: there is no HMAC and no save. The parsed summary is passed to onSummary.
     */
    public void getDirectDebitRequestById(boolean test, String keyId, String transactionId,
                           LoginLanguage callback) {
        platform.log2("LorvaVia Direct Debits", 2, "directDebitsGetRequestById start");
        if (!CellHolder.checkUuid(test, deviceId, platform, clientConfig, connectionFactory, callback)) return;
        if (!CellHolder.requireActivated(test, platform, clientConfig, keyStorage, callback)) return;
        try {
            // Get Key-{deviceId, serialNo, ocrakey} from file.
            String hashedDeviceId = KeyUtils.hashWithAlgorithm("SHA-1", deviceId);
            JSONObject phoneAuthData = ColumnBase.readStoredKeys(test, keyId, deviceId,
                    keyStorage, connectionFactory, platform);
            // Without a readable key record the lookup stops with FAILED_TO_READ_DATA before
            // initServer runs.
            if (phoneAuthData == null) {
                callback.onError(KeyCallbackError.FAILED_TO_READ_DATA);
                return;
            }
            String serialNo = phoneAuthData.optString("serialNo");

            if (!CellHolder.initServer(test, "DD_GET_TRANSACTION", platform,
                    apiClient, clientConfig, callback)) return;

            // The serial number and hashed device id identify this device to the server for the
            // lookup.
            String httpRet = apiClient.ddGetTransaction(test, serialNo, hashedDeviceId, transactionId, clientConfig.mgmtUrl, platform);
            if (test) {
                // Only the redacted reply text is logged, so the amount, currency, bank and list
                // fields of "result" do not reach the log unless AlvoVikClient.testMode is set.
                platform.log2("LorvaVia Direct Debits", 1,
                        "directDebitsGetTransaction HTTP response: "
                                + redactDirectDebitResponse(httpRet));
            }

            // JSON-parsing error checking.
            JSONObject jsonRootNode = new JSONObject(httpRet);
            String error = jsonRootNode.optString("ERROR");
            String error2 = jsonRootNode.optString("error");
            if (!error.isEmpty() || !error2.isEmpty()) {
                platform.log2("LorvaVia Direct Debits", 4, "directDebitsGetTransaction error: " + httpRet);
                callback.onError(KeyCallbackError.ERROR);
                return;
            }

            // Response code error checking.
            int statusCode = jsonRootNode.optInt("code", -1);
            // Unlike approve and reject, every non-zero code here, including 2 and 3, maps to the
            // generic ERROR.
            if (statusCode != 0) {
                platform.log2("LorvaVia Direct Debits", 4, "directDebitsGetTransaction error code: " + statusCode);
                callback.onError(KeyCallbackError.ERROR);
                return;
            }

            // optString hands "result" to the parser as text, and gives "" when the field is
            // absent.
            CheckRequestSummary result = CheckRequestSummary.parse(jsonRootNode.optString("result"));
            if (test) {
                platform.log2("LorvaVia Direct Debits", 1,
                        "directDebitsGetRequestById result: " + result.toString());
            }
            callback.onSummary(result);
        } catch (RuntimeException | JSONException | TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException e) {
            // Besides bad JSON and runtime exceptions, an unknown transaction state reported while
            // parsing the summary also ends as the generic error.
            platform.logException("LorvaVia Direct Debits", "directDebitsGetRequestById Exception: ", e); // Internal errors.
            callback.onError(KeyCallbackError.ERROR);
        }
    }

    /**
     * Looks up one request without keyId or the stored key record. It sends null serial number and
     * hashed device id, and does not call initServer, so it relies on the session already held by
     * apiClient, or on the placeholder set when the platform is locked.
     */
    public void getDirectDebitRequestByIdCached(boolean test, String transactionId,
                         LoginLanguage callback) {
        platform.log2("LorvaVia Direct Debits", 2, "directDebitsGetRequestByIdCached start");
        if (!CellHolder.checkUuid(test, deviceId, platform, clientConfig, connectionFactory, callback)) return;
        if (!CellHolder.requireActivated(test, platform, clientConfig, keyStorage, callback)) return;
        try {
            // If the account is locked, the fakeSessionId will be used.
            useFakeSessionIfNeeded();

            // The two null arguments take the place of the serial number and hashed device id that
            // the non-cached lookup sends.
            String httpRet = apiClient.ddGetTransaction(test, null, null, transactionId, clientConfig.mgmtUrl, platform);
            if (test) {
                platform.log2("LorvaVia Direct Debits", 1,
                        "directDebitsGetTransactionCached HTTP response: "
                                + redactDirectDebitResponse(httpRet));
            }

            // JSON-parsing error checking.
            JSONObject jsonRootNode = new JSONObject(httpRet);
            String error = jsonRootNode.optString("ERROR");
            String error2 = jsonRootNode.optString("error");
            if (!error.isEmpty() || !error2.isEmpty()) {
                platform.log2("LorvaVia Direct Debits", 4, "directDebitsGetTransactionCached error: " + httpRet);
                // Only the upper-case "ERROR" text is compared, ignoring case, with the two
                // no-session messages, which map to DIRECT_DEBIT_NO_EXISTING_SESSION. A message
                // only under "error", or any other text, gives ERROR.
                if (!error.isEmpty() && (error.equalsIgnoreCase("No existing session") || error.equalsIgnoreCase("No accounts found"))) {
                    callback.onError(KeyCallbackError.DIRECT_DEBIT_NO_EXISTING_SESSION);
                } else {
                    callback.onError(KeyCallbackError.ERROR);
                }
                return;
            }

            // Response code error checking.
            int statusCode = jsonRootNode.optInt("code", -1);
            // A missing code (-1) or any non-zero code is reported as the generic ERROR.
            if (statusCode != 0) {
                platform.log2("LorvaVia Direct Debits", 4, "directDebitsGetTransactionCached error code: " + statusCode);
                callback.onError(KeyCallbackError.ERROR);
                return;
            }

            // Parsed the same way as the non-cached lookup, from the text of the "result" field.
            CheckRequestSummary result = CheckRequestSummary.parse(jsonRootNode.optString("result"));
            if (test) {
                platform.log2("LorvaVia Direct Debits", 1,
                        "directDebitsGetRequestByIdCached result: " + result.toString());
            }
            callback.onSummary(result);
        } catch (JSONException | TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException e) {
            // Invalid JSON and unknown transaction states from the summary parser end as the
            // generic error.
            platform.logException("LorvaVia Direct Debits", "directDebitsGetRequestByIdCached Exception: ", e); // Internal errors.
            callback.onError(KeyCallbackError.ERROR);
        }
    }

    /**
     * Lists transactions in the given state. The window is given either by days or by count, where
     * -1 means unset, and each element of the reply's "result" array becomes one entry passed to
     * onTransactions.
     */
    public void getDirectDebitTransactions(boolean test, final int state, String keyId, int days, int count,
                           final TradePageCounterAdapter callback) {
        platform.log2("LorvaVia Direct Debits", 2, "directDebitsGetTransactions start");

        // Days and count may not both be set. days=30 with count=-1 goes on, days=30 with count=10
        // is refused, and both -1 sends neither limit. The refusal comes before any device or
        // activation check.
        if (days != -1 && count != -1) {
            platform.log2("LorvaVia Direct Debits", 3,
                    "directDebitsGetTransactions does not support days and count parameter together");
            callback.onError(KeyCallbackError.ERROR);
            return;
        }

        if (!CellHolder.checkUuid(test, deviceId, platform, clientConfig, connectionFactory, callback)) return;
        if (!CellHolder.requireActivated(test, platform, clientConfig, keyStorage, callback)) return;
        try {
            // Get Key-{deviceId, serialNo, ocrakey} from file.
            String hashedDeviceId = KeyUtils.hashWithAlgorithm("SHA-1", deviceId);
            JSONObject phoneAuthData = ColumnBase.readStoredKeys(test, keyId, deviceId,
                    keyStorage, connectionFactory, platform);
            // A missing key record stops the listing with FAILED_TO_READ_DATA.
            if (phoneAuthData == null) {
                callback.onError(KeyCallbackError.FAILED_TO_READ_DATA);
                return;
            }
            String serialNo = phoneAuthData.optString("serialNo");

            if (!CellHolder.initServer(test, "DD_GET_TRANSACTIONS", platform,
                    apiClient, clientConfig, callback)) return;

            // An unset limit becomes null, so that parameter is left out of the request. For
            // example, days=7 sends "7" and count=-1 sends null.
            String size = (days == -1) ? null : Integer.toString(days);
            String fetchSize = (count == -1) ? null : Integer.toString(count);
            String httpRet = apiClient.getTransactions(test, state, serialNo, hashedDeviceId, size, fetchSize, clientConfig.mgmtUrl, platform);
            // The list reply is logged through the array redactor, which blanks the sensitive
            // fields of each result element.
            if (test) {
                platform.log2("LorvaVia Direct Debits", 1,
                        "directDebitsGetTransactions HTTP response: "
                                + redactTransactionListResponse(httpRet));
            }

            // JSON-parsing error checking.
            JSONObject jsonRootNode = new JSONObject(httpRet);
            String error = jsonRootNode.optString("ERROR");
            String error2 = jsonRootNode.optString("error");
            if (!error.isEmpty() || !error2.isEmpty()) {
                platform.log2("LorvaVia Direct Debits", 4, "directDebitsGetTransactions error: " + httpRet);
                callback.onError(KeyCallbackError.ERROR);
                return;
            }

            // Response code error checking.
            int statusCode = jsonRootNode.optInt("code", -1);
            // A missing code (-1) or any non-zero code is reported as the generic ERROR, with no
            // code-specific mapping.
            if (statusCode != 0) {
                platform.log2("LorvaVia Direct Debits", 4, "directDebitsGetTransactions error code: " + statusCode);
                callback.onError(KeyCallbackError.ERROR);
                return;
            }

            // getJSONArray throws when "result" is missing or not an array, and the catch below
            // turns that into ERROR. An empty array gives an empty result array.
            JSONArray jsonArray = jsonRootNode.getJSONArray("result");
            int resultLength = jsonArray.length();
            // The output keeps the reply's order and length, one entry per array element.
            CheckScanAccount[] result = new CheckScanAccount[resultLength];

            for (int i = 0; i < resultLength; i++) {
                JSONObject account = jsonArray.getJSONObject(i);
                // Each element is parsed with the state that was requested, so every entry is read
                // against the same state value.
                result[i] = CheckScanAccount.parseWithFlags(account, state);
            }


            if (test) {
                platform.log2("LorvaVia Direct Debits", 1,
                        "directDebitsGetTransactions result: " + Arrays.toString(result));
            }
            // The whole array is delivered at once, after every element has parsed.
            callback.onTransactions(result);
        } catch (RuntimeException | JSONException | TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException e) {
            // A non-object array element, bad JSON or an unknown state from any element fails the
            // whole listing with the generic error.
            platform.logException("LorvaVia Direct Debits", "directDebitsGetTransactions Exception: ", e); // Internal errors.
            callback.onError(KeyCallbackError.ERROR);
        }
    }

    /**
     * Lists transactions without keyId or stored keys. Like the cached single lookup, it sends
     * null serial number and hashed device id and relies on the current or placeholder session.
     */
    public void getDirectDebitTransactionsCached(boolean test, final int state, int days, int count,
                             final TradePageCounterAdapter callback) {
        platform.log2("LorvaVia Direct Debits", 2, "directDebitsGetTransactionsCached start");

        // Days and count are exclusive here too, and both set is refused before the device checks.
        if (days != -1 && count != -1) {
            platform.log2("LorvaVia Direct Debits", 3,
                    "directDebitsGetTransactions does not support days and count parameter together");
            callback.onError(KeyCallbackError.ERROR);
            return;
        }

        if (!CellHolder.checkUuid(test, deviceId, platform, clientConfig, connectionFactory, callback)) return;
        if (!CellHolder.requireActivated(test, platform, clientConfig, keyStorage, callback)) return;
        try {
            // If the account is locked, the fakeSessionId will be used.
            useFakeSessionIfNeeded();

            String size = (days == -1) ? null : Integer.toString(days);
            String fetchSize = (count == -1) ? null : Integer.toString(count);
            // The nulls take the place of the serial number and hashed device id. The days and
            // count limits are handled as in the non-cached listing.
            String httpRet = apiClient.getTransactions(test, state, null, null, size, fetchSize,
                    clientConfig.mgmtUrl, platform);
            if (test) {
                platform.log2("LorvaVia Direct Debits", 1,
                        "directDebitsGetTransactionsCached HTTP response: "
                                + redactTransactionListResponse(httpRet));
            }

            // JSON-parsing error checking.
            JSONObject jsonRootNode = new JSONObject(httpRet);
            String error = jsonRootNode.optString("ERROR");
            String error2 = jsonRootNode.optString("error");
            // As in the cached single lookup, only the upper-case "ERROR" messages for a missing
            // session or no accounts map to DIRECT_DEBIT_NO_EXISTING_SESSION, and all other error
            // text maps to ERROR.
            if (!error.isEmpty() || !error2.isEmpty()) {
                platform.log2("LorvaVia Direct Debits", 4, "directDebitsGetTransactionsCached error: " + httpRet);
                if (!error.isEmpty() && (error.equalsIgnoreCase("No existing session") || error.equalsIgnoreCase("No accounts found"))) {
                    callback.onError(KeyCallbackError.DIRECT_DEBIT_NO_EXISTING_SESSION);
                } else {
                    callback.onError(KeyCallbackError.ERROR);
                }
                return;
            }

            // Response code error checking.
            int statusCode = jsonRootNode.optInt("code", -1);
            // A missing code (-1) or any non-zero code is reported as the generic ERROR.
            if (statusCode != 0) {
                platform.log2("LorvaVia Direct Debits", 4, "directDebitsGetTransactionsCached error code: " + statusCode);
                callback.onError(KeyCallbackError.ERROR);
                return;
            }

            // getJSONArray throws when "result" is missing or not an array, and the catch below
            // turns that into ERROR.
            JSONArray jsonArray = jsonRootNode.getJSONArray("result");
            int resultLength = jsonArray.length();
            CheckScanAccount[] result = new CheckScanAccount[resultLength];

            for (int i = 0; i < resultLength; i++) {
                JSONObject account = jsonArray.getJSONObject(i);
                // Every element is parsed against the requested state, in the reply's order.
                result[i] = CheckScanAccount.parseWithFlags(account, state);
            }

            if (test) {
                platform.log2("LorvaVia Direct Debits", 1,
                        "directDebitsGetTransactionsCached result: " + Arrays.toString(result));
            }
            callback.onTransactions(result);
        } catch (JSONException | TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException e) {
            // Invalid JSON, a non-object element or an unknown state from any element fails the
            // whole listing with the generic error.
            platform.logException("LorvaVia Direct Debits", "directDebitsGetTransactionsCached Exception: ", e); // Internal errors.
            callback.onError(KeyCallbackError.ERROR);
        }
    }

    /**
     * Rejects a pending direct debit. The steps match approve, except that the signed message uses
     * the reject tag, there is no id list, and success always reports false to onResult.
     */
    public void rejectDirectDebitTransaction(boolean test, String keyId,
                              String authMsg, final PinChangeResultCallback callback) {
        platform.log2("LorvaVia Direct Debits", 2, "directDebitsRejectTransaction start");
        if (!CellHolder.checkUuid(test, deviceId, platform, clientConfig, connectionFactory, callback)) return;
        if (!CellHolder.requireActivated(test, platform, clientConfig, keyStorage, callback)) return;
        try {
            // Get Key-{deviceId, serialNo, ocrakey} from file.
            String hashedDeviceId = KeyUtils.hashWithAlgorithm("SHA-1", deviceId);
            JSONObject phoneAuthData = ColumnBase.readStoredKeys(test, keyId, deviceId,
                    keyStorage, connectionFactory, platform);
            if (phoneAuthData == null) {
                callback.onError(KeyCallbackError.FAILED_TO_READ_DATA);
                return;
            }
            String serialNo = phoneAuthData.optString("serialNo");
            String ocraKey = phoneAuthData.optString("ocraKey");
            // The reject tag makes the decision differ from an approval of the same request. With
            // authMsg "req42" and counter "7" the message before hashing is "req42:REJ:7".
            String hmacMsg = CryptoUtils2.hashString(
                    authMsg + ":REJ:" + phoneAuthData.optString("counter"));

            // Update phoneAuthSaveData data first, then request authorization code.
            byte[] hmacRet = CryptoUtils2.hmac(
                    CryptoUtils.stripLeadingZero(
                            CryptoUtils.hexToBytes(ocraKey)), hmacMsg.getBytes());
            // A null HMAC ends the request with the generic error before the record is saved or
            // the server contacted.
            if (hmacRet == null) {
                platform.log2("LorvaVia Direct Debits", 4, "Hashing failed");
                callback.onError(KeyCallbackError.ERROR);
                return;
            }

            String decision = CryptoUtils.bytesToHex(hmacRet);

            // As in approve, the record is saved before the server call, and a failed save means
            // no decision is sent.
            if (!ColumnBase.saveKeys(test, keyId, deviceId, phoneAuthData,
                    keyStorage, connectionFactory, platform)) {
                platform.log2("LorvaVia Direct Debits", 4, "PhoneAuthUtils.phoneAuthSaveKeys failed");
                callback.onError(KeyCallbackError.FAILED_TO_SAVE_DATA);
                return;
            }

            if (!CellHolder.initServer(test, "DD_REJECT_TRANSACTION", platform,
                    apiClient, clientConfig, callback)) return;

            String httpRet = apiClient.ddRejectDecision(test, serialNo, hashedDeviceId, authMsg,
                    decision, clientConfig.mgmtUrl, platform);
            if (test) {
                platform.log2("LorvaVia Direct Debits", 1, "directDebitsRejectTransaction HTTP response: " + httpRet);
            }
            // JSON-parsing error checking.
            JSONObject jsonRootNode = new JSONObject(httpRet);
            String error = jsonRootNode.optString("ERROR");
            String error2 = jsonRootNode.optString("error");
            if (!error.isEmpty() || !error2.isEmpty()) {
                platform.log2("LorvaVia Direct Debits", 4, "directDebitsRejectTransaction error: " + httpRet);
                callback.onError(KeyCallbackError.ERROR);
                return;
            }

            // Response code error checking.
            int statusCode = jsonRootNode.optInt("code", -1);
            // Codes 2 and 3 map to the same expiry and invalid-id errors as in approve, and other
            // non-zero codes to ERROR.
            if (statusCode != 0) {
                platform.log2("LorvaVia Direct Debits", 4, "directDebitsRejectTransaction error code: " + statusCode);
                KeyCallbackError status = KeyCallbackError.ERROR;
                if (statusCode == 2) { // Direct Debit : Request Expiration Error.
                    status = KeyCallbackError.DIRECT_DEBIT_REQUEST_EXPIRED;
                }
                if (statusCode == 3) { // Direct Debit : Invalid Request_ID Error.
                    status = KeyCallbackError.DIRECT_DEBIT_INVALID_REQUEST_ID;
                }
                callback.onError(status);
                return;
            }
            platform.log2("LorvaVia Direct Debits", 2, "directDebitsRejectTransaction succeeded");
            // A reject has no review outcome, so onResult always gets false.
            callback.onResult(false);
        } catch (RuntimeException | JSONException e) {
            platform.logException("LorvaVia Direct Debits", "directDebitsRejectTransaction Exception: ", e); // Internal errors.
            callback.onError(KeyCallbackError.ERROR);
        }
    }

    /**
     * Fetches the front and back images of one scanned check, identified by transactionId, using
     * the stored serial number. The reply is handled by parseCheckImagesResponse.
     */
    public void getCheckImages(boolean test, String keyId,
                               long transactionId,
                               final KeyDerivedCallback callback) {
        platform.log2("LorvaVia Direct Debits", 2, "Scan Check getCheckImages start with "
                + transactionId);

        if (!CellHolder.checkUuid(test, deviceId, platform, clientConfig, connectionFactory, callback)) return;
        if (!CellHolder.requireActivated(test, platform, clientConfig, keyStorage, callback)) return;
        try {
            // Get Key-{deviceId, serialNo, ocrakey} from file.
            String hashedDeviceId = KeyUtils.hashWithAlgorithm("SHA-1", deviceId);
            JSONObject phoneAuthData = ColumnBase.readStoredKeys(test, keyId, deviceId,
                    keyStorage, connectionFactory, platform);
            // A missing key record stops the request with FAILED_TO_READ_DATA before initServer
            // runs.
            if (phoneAuthData == null) {
                callback.onError(KeyCallbackError.FAILED_TO_READ_DATA);
                return;
            }
            String serialNo = phoneAuthData.optString("serialNo");

            if (!CellHolder.initServer(test, "SCAN_CHECK_GET_IMAGES", platform,
                    apiClient, clientConfig, callback)) return;

            String httpRet = apiClient.getCheckImages(test, transactionId, serialNo, hashedDeviceId,
                    clientConfig.mgmtUrl, platform);
            if (test) {
                platform.log2("LorvaVia Direct Debits", 1, "checkScanGetImages HTTP response: " + httpRet);
            }
            // All further error handling and the success callback happen in the shared parser.
            parseCheckImagesResponse(httpRet, callback);
        } catch (RuntimeException | JSONException e) {
            platform.logException("LorvaVia Direct Debits", "checkScanGetImages Exception: ", e); // Internal errors.
            callback.onError(KeyCallbackError.ERROR);
        }
    }

    /**
     * Fetches check images with null serial number and hashed device id, skipping the stored key
     * record and initServer. The reply goes through the same parser as the non-cached variant.
     */
    public void getCheckImagesCached(boolean test, long transactionId,
                               final KeyDerivedCallback callback) {
        platform.log2("LorvaVia Direct Debits", 2,
                "Scan Check getCheckImages cached start with " + transactionId);

        if (!CellHolder.checkUuid(test, deviceId, platform, clientConfig, connectionFactory, callback)) return;
        if (!CellHolder.requireActivated(test, platform, clientConfig, keyStorage, callback)) return;

        // The nulls take the place of the serial number and hashed device id that getCheckImages
        // sends.
        String httpRet = apiClient.getCheckImages(test, transactionId, null, null,
                clientConfig.mgmtUrl, platform);
        if (test) {
            platform.log2("LorvaVia Direct Debits", 1, "checkScanGetImages HTTP response: " + httpRet);
        }
        parseCheckImagesResponse(httpRet, callback);
    }


    /**
     * Shared by both image requests. It applies the usual error and code checks, requires "result"
     * to be a JSON object, parses it into a CheckRequest, and decodes the two base64 images
     * through platform.getBytes.
     */
    public final void parseCheckImagesResponse(String httpRet, final KeyDerivedCallback callback) {
        try {
            // JSON-parsing error checking.
            JSONObject jsonRootNode = new JSONObject(httpRet);
            String error = jsonRootNode.optString("ERROR");
            String error2 = jsonRootNode.optString("error");
            if (!error.isEmpty() || !error2.isEmpty()) {
                platform.log2("LorvaVia Direct Debits", 4, "checkScanGetImages error: " + httpRet);
                callback.onError(KeyCallbackError.ERROR);
                return;
            }

            // Response code error checking.
            int statusCode = jsonRootNode.optInt("code", -1);
            // A missing code (-1) or any non-zero code is reported as the generic ERROR.
            if (statusCode != 0) {
                platform.log2("LorvaVia Direct Debits", 4, "checkScanGetImages error code: " + statusCode);
                callback.onError(KeyCallbackError.ERROR);
                return;
            }

            // optJSONObject returns null both when "result" is absent and when it is not an
            // object, and both cases end as the generic error.
            JSONObject result = jsonRootNode.optJSONObject("result");
            if (result == null) {
                platform.log2("LorvaVia Direct Debits", 3,
                        "GET_CHECK_IMAGES has no RESULT: " + httpRet);
                callback.onError(KeyCallbackError.ERROR);
                return;
            }
            CheckRequest parsed = CheckRequest.parse(result);
            String frontImageBase64 = result.optString("base64_front_image");
            String backImageBase64 = result.optString("base64_back_image");
            byte[] frontImage = null;
            byte[] backImage = null;
            // An empty or missing front image is logged and passed on as null, and the callback
            // still fires.
            if (frontImageBase64.isEmpty()) {
                platform.log2("LorvaVia Direct Debits", 3, "checkScanGetImages received empty front image");
            } else {
                frontImage = platform.getBytes(frontImageBase64);
            }

            // The back image follows the same rule, so a reply with neither image still reaches
            // onKeyDerived with both arrays null.
            if (backImageBase64.isEmpty()) {
                platform.log2("LorvaVia Direct Debits", 3, "checkScanGetImages received empty back image");
            } else {
                backImage = platform.getBytes(backImageBase64);
            }

            // The parsed request and both images are delivered together in one callback.
            callback.onKeyDerived(parsed, frontImage, backImage);
        } catch (JSONException | UnsupportedEncodingException | TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException e) {
            // Decoding failures from getBytes end as the generic error, together with JSON and
            // state-parsing failures.
            platform.logException("LorvaVia Direct Debits", "checkScanGetImages Exception: ", e); // Internal errors.
            callback.onError(KeyCallbackError.ERROR);
        }
    }
    /**
     * Redacts sensitive fields of each element of the "result" array.
     */
    public final String redactTransactionListResponse(String httpRet) {

        // A null reply is returned as is. When the static testMode flag is set, the reply is
        // returned unredacted.
        if (httpRet == null || AlvoVikClient.testMode) {
            return httpRet;
        }
        try {
            // JSON-parsing error checking.
            JSONObject jsonRootNode = new JSONObject(httpRet);
            // When "result" is missing or not an array, nothing is blanked and the reply is only
            // re-serialized.
            JSONArray jsonArray = jsonRootNode.optJSONArray("result");
            if (jsonArray != null) {
                // ii holds the array length, read once before the loop.
                for (int i = 0, ii = jsonArray.length(); i < ii; ++i) {
                    // Each element is changed in place, so the re-serialized root below carries
                    // the blanked values.
                    redactTransactionFields(jsonArray.getJSONObject(i));
                }
            }
            // Returns the re-serialized JSON, which may differ in key order and spacing from the
            // original text.
            return jsonRootNode.toString();
        } catch (JSONException e) {
            // When the reply cannot be parsed, a fixed marker string is returned, so the raw text
            // is not logged through this path.
            return "redactDDArrayResponse JSONException";
        }
    }

    public final void redactTransactionFields(JSONObject object) throws JSONException {
        // Redact ^|result|transaction_list|, ^|result|request_list|, ^|result|aggr_list|,
        //   ^|result|aggr_list_html_base64|,^|result|amount|,^|result|currency|,^|result|from_bank|
        if (object == null) {
            // A null object is ignored, so callers may pass a missing element without checking.
            return;
        }
        // Each field is replaced only when present, so absent keys are not added. The replacement
        // is the string "<redacted>" whatever the original value type was, array, number or text.
        if (object.has("transaction_list")) {
            object.put("transaction_list", "<redacted>");
        }

        if (object.has("request_list")) {
            object.put("request_list", "<redacted>");
        }

        if (object.has("aggr_list")) {
            object.put("aggr_list", "<redacted>");
        }

        if (object.has("aggr_list_html_base64")) {
            object.put("aggr_list_html_base64", "<redacted>");
        }

        if (object.has("amount")) {
            object.put("amount", "<redacted>");
        }

        if (object.has("currency")) {
            object.put("currency", "<redacted>");
        }

        if (object.has("from_bank")) {
            object.put("from_bank", "<redacted>");
        }
    }

    /**
     * Single-object counterpart used for the lookup replies: it blanks the same fields in the
     * "result" object. It returns null unchanged, skips redaction when testMode is set, and
     * returns a fixed marker when parsing fails.
     */
    public final String redactDirectDebitResponse(String httpRet) {

        if (httpRet == null || AlvoVikClient.testMode) return httpRet;
        try {
            // JSON-parsing error checking.
            JSONObject jsonRootNode = new JSONObject(httpRet);
            // optJSONObject gives null when "result" is absent or not an object, and the reply is
            // then re-serialized unchanged.
            JSONObject object = jsonRootNode.optJSONObject("result");
            if (object != null) {
                redactTransactionFields(object);
            }
            return jsonRootNode.toString();
        } catch (JSONException e) {
            // On invalid JSON a fixed marker replaces the raw reply, as in the list variant.
            return "redactDDResponse JSONException";
        }
    }

}
