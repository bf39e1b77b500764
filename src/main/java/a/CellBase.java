/*
 * Runs a client-side add-user flow in two phases: a password-based login that the log lines label
 * SRP, followed by activating and storing keys for the new user. In the login phase, initialize3
 * prepares the server client and starts srpInit3. srpInit3 negotiates group parameters and hands
 * off to srpComplete3. srpComplete3 either checks the user directly through isUserEnabled3 or asks
 * for a second factor, which the caller answers through secondFactorChosen and secondFactor3. In
 * the key phase, checkUUID3 or fetchKeys loads stored key data into ocraData, and validate3 or
 * startOcraInit2 leads on to constructChallengeResponse3, sendChallengeResponse2 and finally
 * saveKeys2. Each step calls the next one synchronously, shares state through the srpSession,
 * challengeData, ocraData, userId and uuid fields, and reports every outcome only through the
 * callback it was given.
 */
package a;

import lorvavia.core.PhoneNumbersCallback;
import lorvavia.core.OcraCalculator;
import lorvavia.core.CellPhoneEntry;
import lorvavia.core.CryptoUtils2;
import AlvoVik.AlvoVikClient;
import AlvoVik.IPlatformAccessor;
import AlvoVik.KeyCallbackError;
import AlvoVik.PhoneType;
import AlvoVik.SecondFactorType;
import AlvoVik.ServerEnvironment;

import lorvavia.core.Account;
import lorvavia.core.ActionCallback;
import lorvavia.core.CellHolder;
import lorvavia.core.CellPhoneCallback;
import lorvavia.core.ColumnBase;
import lorvavia.core.CryptoUtils;
import lorvavia.core.DhSession;
import lorvavia.core.SecondFactorCallback;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CellBase {
    /**
     * Supplies the management, auth and recovery-auth URLs, the app name, file storage and
     * preferences, plus the helpers that detect and map server errors in every response.
     */
    public AlvoVik.AlvoVikClient apiClient;
    /**
     * Created once per instance, and every HTTP call in the flow goes through it. Its getSession
     * value is embedded in image challenge URLs, so the same object must serve the whole run.
     */
    public Account serverClient;
    /**
     * Holds the group parameters and each value derived during login. srpInit3 writes it and
     * srpComplete3 reads it. initialize3 keeps an existing session unless its hash algorithm is
     * empty, so parameters adopted from the server survive a re-initialize.
     */
    public DhSession srpSession;
    /**
     * Counts server responses whose group parameters differ from the session's. Only initialize3
     * resets it, and srpInit3 stops with SRPINIT_LOOP_SAFEGUARD once it reaches 5.
     */
    public int srpRetryCount = 0;

    /**
     * Cleared to "" by initialize3 and set by checkUUID3 or fetchKeys. Together with userId it
     * selects the stored key record that is read and saved.
     */
    public String uuid;
    /**
     * Set when the server offers exactly one second-factor type, or by secondFactorChosen.
     * secondFactorWithSelected reads it, so one of those must run first.
     */
    public SecondFactorType secondFactorType;
    /**
     * secondFactorTypeReturn3 writes sftype and challenge here, and secondFactor3 adds
     * challengeResponse. secondFactor3 relies on the earlier keys being present.
     */
    public JSONObject challengeData = new JSONObject();
    /**
     * Collects the stored key fields (ocraKey, serialNo, counter), the server parameters, the
     * challenge and the activation results. sendChallengeResponse2 passes the whole object to
     * saveKeys2 for storage.
     */
    public JSONObject ocraData = new JSONObject();
    /**
     * Besides keying storage, constructChallengeResponse3 hashes this value into the password part
     * of the challenge response.
     */
    public String userId;
    /**
     * Written only by fetchKeys and cleared by initialize3. The serial number sent to the server
     * is read from ocraData instead.
     */
    public String serialNo;

    /**
     * When true, and isUserEnabled3 finds the user enabled for a SecondFactorCallback, the phone
     * list is fetched and passed to onDevicesListed instead of null.
     */
    @Deprecated
    public boolean legacyFlag;

    /**
     * The server client starts empty here, so initialize3 (through CellHolder.initServer) must run
     * before any request method.
     */
    public CellBase(AlvoVikClient apiClient) {
        this.apiClient = apiClient;
        this.serverClient = new Account();
    }

    /**
     * The first flag turns on verbose logging and the second is passed on as the second verbose
     * flag. str is the login identity and str2 becomes the session's server challenge value in
     * srpInit3. The whole login chain, including srpComplete3 and any isUserEnabled3 call, runs
     * inside this try, so an exception anywhere in it is logged and reported as ERROR.
     */
    public void initialize3(boolean flag, boolean flag2, String str, String str2,
                            ServerEnvironment serverEnvironment, IPlatformAccessor platformAccessor,
                            SecondFactorCallback secondFactorCallback) {
        try {
            if (flag) {
                platformAccessor.log2("LorvaVia AddUser", 1, "Initialize called");
            }
            // Without an environment nothing is contacted; the callback receives
            // NO_SERVER_ENVIRONMENT and the flow ends.
            if (serverEnvironment == null) {
                platformAccessor.log2("LorvaVia AddUser", 4,
                        "initialize(): No Server Environment.");
                secondFactorCallback
                        .onError(KeyCallbackError.NO_SERVER_ENVIRONMENT);
                return;
            }
            // When this helper returns false the method returns without calling the callback
            // itself.
            if (!CellHolder.requireNetwork(platformAccessor, secondFactorCallback))
                return;
            // Reuses a session that already has a hash algorithm, such as one that adopted server
            // parameters on an earlier try. Otherwise it builds a fresh DhSession.
            if (this.srpSession == null
                    || !CellHolder.isNonEmpty(this.srpSession.getHashAlgorithm())) {
                this.srpSession = new DhSession(platformAccessor);
            }

            // Clears identity left over from an earlier run before the server session is set up
            // again; the key phase sets these values later.
            this.userId = "";
            this.uuid = "";
            this.serialNo = "";
            // Sets up the server client for the ADD_USER flow. A false result stops here without a
            // further callback from this method.
            if (!CellHolder.initServer(flag, "ADD_USER", platformAccessor, serverClient, apiClient, secondFactorCallback))
                return;
            // Reset before srpInit3 so that each initialize call gets a fresh budget of parameter
            // retries.
            this.srpRetryCount = 0;
            this.srpInit3(flag, flag2, str, str2, platformAccessor,
                    secondFactorCallback);
        } catch (Exception exception) {
            platformAccessor.log2("LorvaVia AddUser", 4,
                    "start() failed during the method chain starting with initialize() ");
            platformAccessor.logException("LorvaVia AddUser", "Exception: ",
                    exception);
            secondFactorCallback.onError(KeyCallbackError.ERROR);
        }
    }

    /**
     * Stores legacyFlag before delegating, so the setting is already in effect when isUserEnabled3
     * runs later in the same synchronous chain.
     */
    @Deprecated
    public void initializeWithFlag(boolean flag, boolean flag2, String str, String str2,
                                   ServerEnvironment serverEnvironment, IPlatformAccessor platformAccessor, boolean legacyFlag,
                                   SecondFactorCallback secondFactorCallback) {
        this.legacyFlag = legacyFlag;
        this.initialize3(flag, flag2, str, str2, serverEnvironment,
                platformAccessor, secondFactorCallback);
    }

    /**
     * Fetches the user's phone list from the management URL and delivers it as CellPhoneEntry
     * objects. Errors go to onError; only JSONException is caught here.
     */
    @Deprecated
    public void getCellPhoneData3(boolean flag, PhoneNumbersCallback phoneNumbersCallback,
                                  IPlatformAccessor platformAccessor) {
        try {
            if (flag)
                platformAccessor.log2("LorvaVia AddUser", 1,
                        "getCellPhoneData() called");
            final String str = this.serverClient.getPhoneData(flag,
                    this.apiClient.mgmtUrl, platformAccessor);
            if (flag)
                platformAccessor.log2("LorvaVia AddUser", 2,
                        "getCellPhoneData() response: " + str);
            // A response beginning with '[' is taken as the list itself and skips the error check.
            // Any other response is checked for a server error, which is mapped to a
            // KeyCallbackError.
            if ('[' != str.charAt(0) && this.apiClient.hasErrorInResponse(str)) {
                platformAccessor.log2("LorvaVia AddUser", 4,
                        "getCellPhoneData() error: "
                                + this.apiClient.getErrorFromResponse(str));
                KeyCallbackError keyCallbackError = AlvoVikClient
                        .mapServerError(this.apiClient
                                .getErrorFromResponse(str));
                platformAccessor
                        .log2("LorvaVia AddUser", 4,
                                "(secondFactor) httpCellPhoneResponse: " + str);
                phoneNumbersCallback.onError(keyCallbackError);
                return;
            }
            // Each array element is read with getString and parsed again as an object, so elements
            // are JSON text. Missing PHONE_NUM, PHONE_TYPE or COUNTRY_CD fields become "" through
            // optString.
            JSONArray jSONArray = new JSONArray(str);
            ArrayList<CellPhoneEntry> arrayList = new ArrayList<>();
            if (jSONArray.length() > 0) {
                for (int i = 0; i < jSONArray.length(); ++i) {
                    JSONObject jSONObject = new JSONObject(
                            jSONArray.getString(i));
                    arrayList.add(new CellPhoneEntry(
                            jSONObject.optString("PHONE_NUM"), PhoneType
                            .fromString(jSONObject
                                    .optString("PHONE_TYPE")),
                            jSONObject.optString("COUNTRY_CD")));
                }
            } else {
                // An empty array is only logged; onPhoneNumbersReceived still fires, with an empty
                // list.
                platformAccessor.log2("LorvaVia AddUser", 2,
                        "No phone numbers listed");
            }
            phoneNumbersCallback.onPhoneNumbersReceived(arrayList);
        } catch (JSONException jsonException) {
            platformAccessor.logException("LorvaVia AddUser", "Exception",
                    jsonException);
            phoneNumbersCallback.onError(KeyCallbackError.ERROR);
        }
    }

    /**
     * The object argument is a callback whose expected type depends on the path. On a server
     * error, or when the user is not enabled, secondFactor false casts it to SecondFactorCallback,
     * while secondFactor true sends it to an ActionCallback if it is one and otherwise casts it to
     * PhoneNumbersCallback. On success SecondFactorCallback and ActionCallback are each handled.
     */
    public final void isUserEnabled3(final boolean verbose, final Object object,
                                     boolean secondFactor, final boolean disableCallbacks, final IPlatformAccessor accessor) {
        if (verbose)
            accessor.log2("LorvaVia AddUser", 1,
                    "isUserEnabled called with isSecondFactor = "
                            + secondFactor);
        final String str = serverClient.isUserEnabled(verbose,
                this.apiClient.appName, this.apiClient.mgmtUrl, accessor);
        if (verbose) {
            accessor.log2("LorvaVia AddUser", 2,
                    "isUserEnabled() response for platform "
                            + this.apiClient.appName + ": " + str);
        }
        // Server errors are mapped with mapServerError and routed by the secondFactor flag to the
        // matching callback type.
        if (this.apiClient.hasErrorInResponse(str)) {
            if (!secondFactor) {
                KeyCallbackError keycallbackError = AlvoVikClient
                        .mapServerError(this.apiClient
                                .getErrorFromResponse(str));
                accessor.log2("LorvaVia AddUser", 4, "httpUserEnabledResponse: "
                        + str);
                ((SecondFactorCallback) object).onError(keycallbackError);
                return;
            }

            KeyCallbackError keyCallbackError = AlvoVikClient.mapServerError(this.apiClient.getErrorFromResponse(str));
            accessor.log2("LorvaVia AddUser", 4, "(secondFactor) httpUserEnabledResponse: " + str);
            if (object instanceof ActionCallback) {
                ((ActionCallback) object).onError(keyCallbackError);
                return;
            }
            ((PhoneNumbersCallback) object).onError(keyCallbackError);
            return;
        }
        // Only a USER_ALLOWED value of exactly "0" counts as enabled, matching the log line that
        // follows. A null or any other value falls through to USER_NOT_ALLOWED.
        String jsonValue = Account.getJsonValue(str, "USER_ALLOWED", accessor);
        if (jsonValue != null && jsonValue.equals("0")) {
            if (verbose) {
                accessor.log2("LorvaVia AddUser", 2, "User is enabled.");
            }
            // With legacyFlag set, the phone list is fetched and onDevicesListed receives that
            // list, while fetch errors go to onError. Otherwise onDevicesListed is called with
            // null.
            if (object instanceof SecondFactorCallback) {
                final SecondFactorCallback realSecondFactor = (SecondFactorCallback) object;
                if (this.legacyFlag) {
                    getCellPhoneData3(verbose, new PhoneNumbersCallback() {
                        @Override
                        public void onError(
                                KeyCallbackError keycallbackerror) {
                            realSecondFactor.onError(keycallbackerror);
                        }

                        @Override
                        public void onPhoneNumbersReceived(
                                ArrayList<CellPhoneEntry> arraylist) {
                            realSecondFactor
                                    .onDevicesListed(arraylist);
                        }
                    }, accessor);
                } else {
                    realSecondFactor.onDevicesListed(null);
                }
            }
            // This check runs independently of the previous one, so an object that implements both
            // interfaces gets both treatments.
            if (object instanceof ActionCallback) {
                ((ActionCallback) object).execute();
            }

            return;
        }
        accessor.log2("LorvaVia AddUser", 4,
                "User is not enabled. USER_ALLOWED = " + jsonValue);
        // secondFactor true means the call came after a second factor. Its callback is an
        // ActionCallback or a PhoneNumbersCallback, never the SecondFactorCallback used on the
        // direct login path.
        if (secondFactor) {
            if (object instanceof ActionCallback) {
                ((ActionCallback) object).onError(KeyCallbackError.USER_NOT_ALLOWED);
                return;
            }
            PhoneNumbersCallback cellPhoneCallback = (PhoneNumbersCallback) object;
            cellPhoneCallback
                    .onError(KeyCallbackError.USER_NOT_ALLOWED);
            return;
        }
        SecondFactorCallback secondFactorCB = (SecondFactorCallback) object;
        secondFactorCB.onError(KeyCallbackError.USER_NOT_ALLOWED);
    }

    /**
     * Loads the stored key record for the given user and uuid. Only on success does it adopt them
     * as the current identity and copy ocraKey, serialNo and counter into ocraData, using "" for
     * missing values. It then calls execute, so the caller can continue with validate3.
     */
    public final void fetchKeys(boolean verbose, String userId, String uuid,
                                IPlatformAccessor accessor, ActionCallback callback) {
        try {
            JSONObject jsonObject = ColumnBase.readStoredKeys(verbose, userId, uuid,
                    apiClient.fileStorage, apiClient.preferences, accessor);
            // A null record means nothing could be read. The fields are left unchanged and
            // FAILED_TO_READ_DATA is reported.
            if (jsonObject != null) {
                String serialNo = jsonObject.optString("serialNo", "");
                this.userId = userId;
                this.uuid = uuid;
                this.serialNo = serialNo;
                this.ocraData.put("ocraKey",
                        jsonObject.optString("ocraKey", ""));
                this.ocraData.put("serialNo",
                        serialNo);
                this.ocraData.put("counter",
                        jsonObject.optString("counter", ""));
                callback.execute();
                return;
            }
            callback.onError(KeyCallbackError.FAILED_TO_READ_DATA);
        } catch (JSONException jsonException) {
            accessor.logException("LorvaVia AddUser", "Exception: ",
                    jsonException);
            callback.onError(KeyCallbackError.ERROR);
        }
    }

    /**
     * Reads the stored key record for the current userId and uuid fields, so those must already be
     * set, as checkUUID3 does. The record goes into ocraData, and then startOcraInit2 starts
     * activation. JSONObject.get throws JSONException for a missing key; that exception propagates
     * to the caller.
     */
    public final void checkKeys3(boolean flag, IPlatformAccessor platformAccessor,
                                 ActionCallback actionCallback) throws JSONException {
        if (flag)
            platformAccessor.log2("LorvaVia AddUser", 1, "checkKeys() called");
        JSONObject jSONObject = ColumnBase.readStoredKeys(flag, this.userId,
                this.uuid, this.apiClient.fileStorage,
                this.apiClient.preferences, platformAccessor);
        if (jSONObject != null) {
            this.ocraData.put("ocraKey", jSONObject.get("ocraKey"));
            this.ocraData.put("serialNo", jSONObject.get("serialNo"));
            this.ocraData.put("counter", jSONObject.get("counter"));
            this.startOcraInit2(flag, platformAccessor, actionCallback);
            return;
        }
        actionCallback.onError(KeyCallbackError.FAILED_TO_READ_DATA);
    }

    /**
     * str is the uuid and str2 is the user id. Both are stored only after the uuid check and the
     * activation check pass, and each check returning false ends the method without a callback
     * from here. Any exception, including one from checkKeys3, is reported as ERROR.
     */
    public void checkUUID3(boolean flag, String str, String str2,
                           IPlatformAccessor platformAccessor, ActionCallback actionCallback) {
        try {
            if (flag)
                platformAccessor.log2("LorvaVia AddUser", 1, "checkUUID() called");
            if (CellHolder.checkUuid(flag, str, platformAccessor, this.apiClient, this.apiClient.preferences, actionCallback)) {
                if (CellHolder.requireActivated(flag, platformAccessor,
                        this.apiClient, this.apiClient.fileStorage,
                        actionCallback)) {
                    this.userId = str2;
                    this.uuid = str;
                    checkKeys3(flag, platformAccessor, actionCallback);
                }
            }
        } catch (Exception exception) {
            platformAccessor
                    .log2("LorvaVia AddUser", 4,
                            "additionalUserFinish() checkUUID() hit an exception in execution");
            platformAccessor.logException("LorvaVia AddUser", "Exception: ", exception);
            actionCallback.onError(KeyCallbackError.ERROR);
        }
    }

    /**
     * Sends one phone number with its type name and a further value to the management URL.
     * onStatus then receives the set flag, the validity flag and the server's formatted number.
     */
    @Deprecated
    public void sendCellPhoneData4(boolean flag, String str, PhoneType phoneType, String str2,
                                   IPlatformAccessor platformAccessor, CellPhoneCallback cellPhoneCallback) {
        String str3;
        try {
            if (flag)
                platformAccessor.log2("LorvaVia AddUser", 1,
                        "sendCellPhoneData() called");
            str3 = this.serverClient.setPhoneData(flag, str, phoneType.name(), str2, this.apiClient.mgmtUrl, platformAccessor);
            if (flag)
                platformAccessor.log2("LorvaVia AddUser", 2,
                        "sendCellPhoneData() response: " + str3);
            if (this.apiClient.hasErrorInResponse(str3)) {
                KeyCallbackError error = AlvoVikClient
                        .mapServerError(this.apiClient
                                .getErrorFromResponse(str3));
                platformAccessor.log2("LorvaVia AddUser", 4,
                        "httpSetPhoneDataResponse: " + str3);
                cellPhoneCallback.onError(error);
                return;
            }
            // Boolean.parseBoolean is true only for "true" in any letter case, so a missing or
            // null SET_PHONE_DATA gives PHONE_DATA_NOT_SET.
            if (!Boolean
                    .parseBoolean(Account.getJsonValue(str3,
                            "SET_PHONE_DATA", platformAccessor))) {
                platformAccessor
                        .log2("LorvaVia AddUser",
                                4,
                                "httpSetPhoneDataResponse is invalid. Failed to send cell phone data.");
                cellPhoneCallback.onError(KeyCallbackError.PHONE_DATA_NOT_SET);
                return;
            }
            platformAccessor.log2("LorvaVia AddUser", 2,
                    "sendCellPhoneData() succeeded for phone number: " + str);
            // This parses the same key that the check above just passed, so bCascade is always
            // true at this point.
            boolean bCascade = Boolean
                    .parseBoolean(Account.getJsonValue(str3,
                            "SET_PHONE_DATA", platformAccessor));
            boolean bool_IS_VALID_PHONE = Boolean
                    .parseBoolean(Account.getJsonValue(str3,
                            "IS_VALID_PHONE", platformAccessor));
            String jsonValue = Account.getJsonValue(str3,
                    "FORMATTED_NUMBER", platformAccessor);
            cellPhoneCallback.onStatus(bCascade, bool_IS_VALID_PHONE, jsonValue);
            return;
        } catch (Exception exception) {
            platformAccessor
                    .log2("LorvaVia AddUser", 4,
                            "sendCellPhoneData() hit an exception in execution");
            platformAccessor.logException("LorvaVia AddUser", "Exception: ",
                    exception);
            cellPhoneCallback.onError(KeyCallbackError.ERROR);
        }
    }

    /**
     * Derives three values from the session and sends the client proof to the auth URL. It checks
     * the server's reply, verifies the server proof, and then moves on to the user-enabled check
     * or to second-factor handling. userIdd is passed to secondFactorTypeReturn3 for the image
     * challenge URL.
     */
    public final void srpComplete3(final boolean verbose, final boolean verbose2, final String userIdd,
                                   final IPlatformAccessor accessor,
                                   final SecondFactorCallback callback) throws JSONException {
        if (verbose) {
            accessor.log2("LorvaVia AddUser", 1,
                    "srpComplete() called");
        }
        // Computed first because both later derivations depend on it. The debug log labels this
        // stored value as K, even though it is kept through setDhPrime.
        this.srpSession.setDhPrime(CryptoUtils2.computeSessionKey(
                this.srpSession.getDeviceId(),
                this.srpSession.getServerChallenge(), this.srpSession
                        .getDhPublicValue().toString(16), this.srpSession
                        .getActivationKey(), this.srpSession.getSignature(),
                this.srpSession.getModulus(), this.srpSession.getGenerator(),
                this.srpSession.getDhPrivateValue().toString(16),
                this.srpSession.getHashAlgorithm()));
        // The value the debug log calls M1 is stored through setDhServerPublic. Its hex form is
        // what completeAuth sends.
        this.srpSession.setDhServerPublic(CryptoUtils2.computeClientProof(
                this.srpSession.getDeviceId(),
                this.srpSession.getServerChallenge(), this.srpSession
                        .getDhPublicValue().toString(16), this.srpSession
                        .getActivationKey(), this.srpSession.getSignature(),
                this.srpSession.getModulus(), this.srpSession.getGenerator(),
                this.srpSession.getDhPrivateValue().toString(16),
                this.srpSession.getHashAlgorithm(), accessor));
        // The value labelled "M2 Client" is computed from the activation key, the value stored
        // just above and the client proof, and kept through setDhSecret.
        this.srpSession
                .setDhSecret(CryptoUtils2.computeServerProof(
                        this.srpSession.getActivationKey(),
                        this.srpSession.getDhPrime(),
                        this.srpSession.getDhServerPublic(),
                        this.srpSession.getHashAlgorithm(), accessor));
        // The parameter dump is written only when both verbose flags are set.
        if (verbose && verbose2)
        {
            accessor.log2("LorvaVia AddUser", 2, "SRP username "
                    + accessor.readSecondary(this.srpSession
                    .getDeviceId()));
            accessor.log2("LorvaVia AddUser", 2, "SRP salt "
                    + this.srpSession.getSignature());
            accessor.log2("LorvaVia AddUser", 2, "SRP A "
                    + this.srpSession.getActivationKey());
            accessor.log2("LorvaVia AddUser", 2, "SRP B "
                    + this.srpSession.getDhPrivateValue()
                    .toString(16));
            accessor.log2("LorvaVia AddUser", 2, "SRP K "
                    + accessor.readSecondary(this.srpSession
                    .getDhPrime().toString()));
            accessor.log2("LorvaVia AddUser", 2, "SRP M1 "
                    + this.srpSession.getDhServerPublic()
                    .toString(16));
            accessor.log2("LorvaVia AddUser", 2, "SRP M2 Client "
                    + this.srpSession.getDhSecret().toString(16));
        }
         final String completeResponse =
         this.serverClient.completeAuth(verbose, verbose2, this.srpSession
                .getDhServerPublic().toString(16), this.apiClient.authUrl,
         accessor);
         if (!this.apiClient.hasErrorInResponse(completeResponse))
         {
            if (verbose)
            {
                accessor.log2("LorvaVia AddUser", 2,
                        "(additionalUser) httpCompleteAuthResponse: " + completeResponse);
            }
             // The flag counts only when the key exists and parses as true. In that case the error
             // is MAX_LOGINS_REACHED and no proof check is done.
             if (Account.jsonPropExists(completeResponse,
                    "reached_max_login", accessor) && ((Boolean.parseBoolean(Account.getJsonValue(completeResponse, "reached_max_login", accessor)) ? true : false)))
            {
                accessor.log2("LorvaVia AddUser", 4, "Reached max login for "
                        + accessor.readSecondary(this.srpSession.getDeviceId()) + "when attempting to COMPLETEAUTH");
                 callback.onError(KeyCallbackError.MAX_LOGINS_REACHED);
                return;
             }
             // An M2 field holding the text "null", in any case, is treated as the server
             // rejecting the client proof.
             if (Account.jsonPropExists(completeResponse, "M2",
                    accessor)) {
                 String m2Json = Account.getJsonValue(completeResponse, "M2", accessor);
                 if (m2Json.equalsIgnoreCase("null")) {
                    accessor.log2("LorvaVia AddUser", 4, "Server rejected our M1");
                     callback.onError(KeyCallbackError.M1_REJECTED);
                    return;
                 }
             }
             String serverM2 = Account.getJsonValue(completeResponse,
                    "M2", accessor);
             // Compares the server's M2 with a value computed from the same three session values
             // used in the step that stores the server-proof value. A mismatch stops with
             // CLIENT_SERVER_M2_MISMATCH.
             boolean validM2 = CryptoUtils2.verifyServerProof(serverM2, this.srpSession.getActivationKey(), this.srpSession.getDhPrime(), this.srpSession.getDhServerPublic(), this.srpSession.getHashAlgorithm(), accessor);
             if (!validM2) {
                accessor.log2("LorvaVia AddUser", 4,
                        "verifyM2 failed, server and client M2 do not match.");
                 accessor.log2("LorvaVia AddUser", 4,
                        "Server M2: " + serverM2);
                 accessor.log2("LorvaVia AddUser", 4,
                        "Client M2: " + this.srpSession.getServerNonce());
                 callback.onError(KeyCallbackError.CLIENT_SERVER_M2_MISMATCH);
                return;
             }
             accessor.log2("LorvaVia AddUser", 2,
                    "Server M2 verified successfully.");
             // No sftypes key, or an empty array, means no second factor is needed. isUserEnabled3
             // runs in its direct-login mode, so callback must be a SecondFactorCallback.
             if (!Account.jsonPropExists(completeResponse, "sftypes", accessor)) {
                 this.isUserEnabled3(verbose, callback, false, false, accessor);
                return;
             }
             JSONArray sfTypes = new JSONObject(completeResponse).getJSONArray("sftypes");
             if (sfTypes.length() == 0) {
                 this.isUserEnabled3(verbose, callback, false, false, accessor);
                return;
             }
             // With exactly one type the choice is made automatically. The type is remembered for
             // secondFactorWithSelected, the server is asked for its challenge, and the challenge
             // is passed to secondFactorTypeReturn3.
             if (sfTypes.length() == 1) {
                if (verbose) {
                    accessor.log2("LorvaVia AddUser", 2,
                            "sftypes[0]: " + sfTypes.getString(0));
                }
                String selectedSfType = sfTypes.getString(0);
                this.secondFactorType = SecondFactorType.fromString(selectedSfType);
                String completeAuthResponse = this.serverClient.completeAuth1(verbose,
                        selectedSfType, this.apiClient.authUrl, accessor);
                if (verbose) {
                    accessor.log2("LorvaVia AddUser", 2,
                            "(additionalUser) httpCompleteAuth2Response: "
                                    + completeAuthResponse);
                }
                 if (this.apiClient
                        .hasErrorInResponse(completeAuthResponse)) {
                    KeyCallbackError keyCallbackError = AlvoVik.AlvoVikClient
                            .mapServerError(this.apiClient
                                    .getErrorFromResponse(completeAuthResponse));
                    accessor.log2("LorvaVia AddUser", 4,
                            "(additionalUser) httpCompleteAuth2Response: "
                                    + completeAuthResponse);
                     callback.onError(keyCallbackError);
                    return;
                 }
                 String challenge = Account.getJsonValue(completeAuthResponse, "challenge", accessor);
                 String typeCode = selectedSfType;
                 this.secondFactorTypeReturn3(verbose, userIdd, challenge, typeCode, accessor, callback);
            } else {
                // With two or more types the caller must pick one. onSecondFactorTypes receives
                // them in server order, and the flow resumes through secondFactorChosen.
                accessor.log2(
                         "LorvaVia AddUser",
                         2,
                         "Multiple second factor devices enabled. Calling back with list of enabled devices: "
                                 + sfTypes);
                ArrayList<SecondFactorType> secondFactors = new ArrayList<>();
                for (int n = 0; n < sfTypes.length(); ++n) {
                    secondFactors.add(SecondFactorType.fromString(sfTypes.getString(n)));
                }
                accessor.log2("LorvaVia AddUser", 2,
                         "Returning list of multiple second factor types.");
                 callback.onSecondFactorTypes(secondFactors);

             }
         }
        else
        {
            // The server error found in the complete-auth reply is mapped and reported; nothing is
            // derived further.
            KeyCallbackError keyCallbackError = AlvoVik.AlvoVikClient
                    .mapServerError(this.apiClient
                            .getErrorFromResponse(completeResponse));
            accessor.log2("LorvaVia AddUser", 4,
                    "(additional) httpCompleteAuthResponse: " + completeResponse);
            callback.onError(keyCallbackError);
        }
    }

    /**
     * userId is stored as the session's device id and deviceId as its server challenge. The method
     * sends the client public value to the recovery-auth URL, reconciles group parameters, and
     * then calls srpComplete3. A parameter mismatch makes it call itself after a one-second sleep.
     */
    public final void srpInit3(boolean verbose, boolean verbose2, String userId, String deviceId, IPlatformAccessor accessor,
                               SecondFactorCallback callback)
            throws InterruptedException, JSONException {
        if (verbose) {
            accessor.log2("LorvaVia AddUser", 1,
                    "srpInit() called");
        }
        this.srpSession.setDeviceId(userId);
        this.srpSession.setServerChallenge(deviceId);
        // Draws a random value with as many bits as the configured default modulus. For a 2048-bit
        // modulus the value lies in the range 0 to 2^2048 minus 1.
        this.srpSession.setDhPublicValue(new BigInteger(new BigInteger(DhSession.CryptoParams.modulusHex, 16).bitLength(), new SecureRandom()));
        // The client public value is computed from the random value and the session's generator
        // and modulus, and stored as the activation key.
        this.srpSession.setActivationKey(CryptoUtils2.computeClientPublic(this.srpSession.getDhPublicValue(), this.srpSession.getGenerator(), this.srpSession.getModulus()));
        String str = this.serverClient.initLogin(verbose, verbose2, userId, this.srpSession.getActivationKey(), this.apiClient.recoveryAuthUrl, accessor);
        if (verbose) {
            accessor.log2("LorvaVia AddUser", 2, "httpAuthResponse: " + str);
        }
        if (this.apiClient.hasErrorInResponse(str)) {
            KeyCallbackError keyCallbackError = AlvoVik.AlvoVikClient.mapServerError(this.apiClient.getErrorFromResponse(str));
            accessor.log2("LorvaVia AddUser", 4, "(additional) httpAuthResponse: " + str);
            callback.onError(keyCallbackError);
        } else {
            // The server's hash, N, g and proto must all equal the session's values. If any
            // differs, the session adopts all four and starts over with a fresh random value and
            // client public value.
            if (!this.srpSession.getHashAlgorithm().equals(Account.getJsonValue(str, "hash", accessor))
                    || !this.srpSession.getModulus().equals(Account.getJsonValue(str, "N", accessor))
                    || !this.srpSession.getGenerator().equals(Account.getJsonValue(str, "g", accessor))
                    || !this.srpSession.getDhGroup().equals(Account.getJsonValue(str, "proto", accessor))) {
                    accessor.log2("LorvaVia AddUser", 2, "server values did not match with defaults, calling srpInit() again for try: " + this.srpRetryCount);
                    this.srpSession.setHashAlgorithm(Account.getJsonValue(str, "hash", accessor));
                    this.srpSession.setModulus(Account.getJsonValue(str, "N", accessor));
                    this.srpSession.setGenerator(Account.getJsonValue(str, "g", accessor));
                    this.srpSession.setDhGroup(Account.getJsonValue(str, "proto", accessor));
                    // Trace: the first mismatch sets the count to 1 and retries. The fifth
                    // mismatch sets it to 5 and fails with SRPINIT_LOOP_SAFEGUARD, so at most five
                    // initLogin requests are made per initialize3.
                    ++this.srpRetryCount;
                    TimeUnit.SECONDS.sleep(1L);
                    if (this.srpRetryCount >= 5) {
                        accessor.log2("LorvaVia AddUser", 4, "srpInit() was called too many times. Executing callback.fail()");
                        callback.onError(KeyCallbackError.SRPINIT_LOOP_SAFEGUARD);
                        return;
                    }
                    this.srpInit3(verbose, verbose2, userId, deviceId, accessor, callback);
                    return;
            }

            accessor.log2("LorvaVia AddUser", 2, "long passwords enabled: " + Boolean.parseBoolean(Account.getJsonValue(str, "lp", accessor)));
            // Unless lp parses as true, a server challenge longer than 8 characters is cut to its
            // first 8; for example a 12-character value keeps only the leading 8.
            if (!Boolean.parseBoolean(Account.getJsonValue(str, "lp", accessor)) && this.srpSession.getServerChallenge().length() > 8) {
                this.srpSession.setServerChallenge(this.srpSession.getServerChallenge().substring(0, 8));
            }

            // The server's B is read as hex and s as a plain string. srpComplete3 then derives its
            // values from these.
            this.srpSession.setDhPrivateValue(new BigInteger(Account.getJsonValue(str, "B", accessor), 16));
            this.srpSession.setSignature(Account.getJsonValue(str, "s", accessor));
            this.srpComplete3(verbose, verbose2, userId, accessor, callback);
        }
    }

    /**
     * Submits the user's answer to the chosen second factor. Its result decides between an error
     * and isUserEnabled3 in its post-second-factor mode, which routes outcomes to this
     * ActionCallback. A null type reports ERROR before any request is made.
     */
    public void secondFactor3(boolean verbose, boolean verbose2, String userId, String response, SecondFactorType secondFactorType, boolean disableCallbacks,
                              IPlatformAccessor accessor, ActionCallback callback) {
        if (verbose) {
            accessor.log2("LorvaVia AddUser", 1,
                    "secondFactor() called");
        }
        if (secondFactorType == null) {
            accessor.log2("LorvaVia AddUser", 4,
                    "secondFactor() called with sftype=null");
            callback.onError(KeyCallbackError.ERROR);
            return;
        }
        try {
            // The answer is uppercased before storing, so "ab12" is sent or hashed as "AB12".
            this.challengeData.put("challengeResponse", response.toUpperCase());
            // The branch depends on the sftype stored by secondFactorTypeReturn3, not on the type
            // parameter. For type "6" the stored answer is replaced by a hash of the challenge,
            // with spaces removed, and the uppercased answer.
            if (this.challengeData.optString("sftype").equals("6")) {
                if (verbose) {
                    accessor.log2("LorvaVia AddUser", 2,
                            "IBTK challenge: "
                                    + this.challengeData.getString("challenge")
                                    .replaceAll(" ", "")
                                    + ", IBTK response: "
                                    + this.challengeData.getString("challengeResponse"));
                }
                this.challengeData
                        .put("challengeResponse",
                                CryptoUtils
                                        .hashSeamlessChallenge(
                                                this
                                                        .challengeData
                                                        .getString(
                                                                "challenge")
                                                        .replaceAll(
                                                                " ", ""),
                                                this.challengeData
                                                        .getString("challengeResponse")));
                if (verbose) {
                    accessor.log2("LorvaVia AddUser", 2,
                            "IBTK calculated challengeResponse: "
                                    + this.challengeData
                                    .get("challengeResponse"));
                }
            }
            // The request carries the final challengeResponse and the type code of the parameter.
            // getString throws if challengeResponse is missing, and the catch reports that as
            // ERROR.
            String httpCompleteTwoFactResponse = this.serverClient
                    .completeTwoFactor(verbose, verbose2, userId,
                            this.challengeData.getString("challengeResponse"),
                            secondFactorType.getType(),
                            this.apiClient.authUrl, accessor);
            if (verbose) {
                accessor.log2("LorvaVia AddUser", 2,
                        "httpCompleteTwoFactResponse: " + httpCompleteTwoFactResponse);
            }
            if (this.apiClient.hasErrorInResponse(httpCompleteTwoFactResponse)) {
                KeyCallbackError keyCallbackError = AlvoVikClient
                        .mapServerError(this.apiClient
                                .getErrorFromResponse(httpCompleteTwoFactResponse));
                accessor.log2("LorvaVia AddUser", 4,
                        "httpCompleteTwoFactResponse: " + httpCompleteTwoFactResponse);
                callback.onError(keyCallbackError);
                return;
            }
            // Succeeds only if auth_res parses as true; a missing value counts as failure,
            // SECOND_FACTOR_AUTH_FAILED.
            if (!Boolean.parseBoolean(Account.getJsonValue(
                    httpCompleteTwoFactResponse, "auth_res", accessor))) {
                accessor.log2(
                        "LorvaVia AddUser",
                        4,
                        "Challenge response is invalid, auth_res is false. Error: "
                                + Account.getJsonValue(
                                httpCompleteTwoFactResponse,
                                "error", accessor));
                callback.onError(KeyCallbackError.SECOND_FACTOR_AUTH_FAILED);
                return;
            }
            if (verbose) {
                accessor.log2("LorvaVia AddUser", 2,
                        "Challenge response is valid. Calling isUserEnabled()");
            }
            this.isUserEnabled3(verbose, callback, true, disableCallbacks, accessor);
        } catch (Exception exception) {
            accessor.log2("LorvaVia AddUser", 4,
                    "secondFactor() hit an exception in execution");
            accessor.logException("LorvaVia AddUser", "Exception: ", exception);
            callback.onError(KeyCallbackError.ERROR);
        }
    }

    /**
     * Uses the type remembered from srpComplete3 or secondFactorChosen. If neither has run,
     * secondFactor3 receives null and reports ERROR.
     */
    public void secondFactorWithSelected(boolean verbose, boolean verbose2, String userId, String response, boolean disableCallbacks,
                               IPlatformAccessor accessor, ActionCallback callback) {
        this.secondFactor3(verbose, verbose2, userId, response, this.secondFactorType,
                disableCallbacks, accessor, callback);
    }

    /**
     * Records the caller's chosen type, asks the server for that type's challenge, and passes it
     * to secondFactorTypeReturn3 using the type's code. A null type fails on getType inside the
     * try and ends as ERROR.
     */
    public void secondFactorChosen(boolean verbose, boolean verbose2, String userId, SecondFactorType secondFactorType,
                                   IPlatformAccessor accessor, SecondFactorCallback callback) {
        try {
            if (verbose) {
                accessor.log2("LorvaVia AddUser", 1,
                        "secondFactorChosen() called");
            }
            this.secondFactorType = secondFactorType;
            String httpCompleteAuth2Response = this.serverClient
                    .completeAuth1(verbose, secondFactorType.getType(),
                            this.apiClient.authUrl, accessor);
            if (verbose) {
                accessor.log2("LorvaVia AddUser", 2,
                        "httpCompleteAuth2Response: " + httpCompleteAuth2Response);
            }
            if (this.apiClient.hasErrorInResponse(httpCompleteAuth2Response)) {
                KeyCallbackError keyCallbackError = AlvoVikClient
                        .mapServerError(this.apiClient
                                .getErrorFromResponse(httpCompleteAuth2Response));
                accessor.log2("LorvaVia AddUser", 4,
                        "httpCompleteAuth2Response: " + httpCompleteAuth2Response);
                callback.onError(keyCallbackError);
                return;
            }
            this.secondFactorTypeReturn3(verbose, userId,
                    Account.getJsonValue(httpCompleteAuth2Response, "challenge", accessor),
                    secondFactorType.getType(), accessor, callback);
        } catch (Exception exception) {
            accessor.log2("LorvaVia AddUser", 4,
                    "secondFactorChosen() hit an exception in execution");
            accessor.logException("LorvaVia AddUser", "Exception: ", exception);
            callback.onError(KeyCallbackError.ERROR);
        }
    }

    /**
     * Fetches the second-factor configuration and stores the type code and challenge in
     * challengeData for secondFactor3. It then picks the callback method from the type code,
     * compared ignoring case. In every branch the flag passed on is HAS_DYNAMIC_AUTHENTICATOR
     * parsed with Boolean.parseBoolean, so a missing value gives false.
     */
    public final void secondFactorTypeReturn3(boolean verbose, String userId,
                                              String challenge, String typeCode, IPlatformAccessor accessor,
                                              SecondFactorCallback secondFactorCallback) throws JSONException {
        if (verbose) {
            accessor.log2("LorvaVia AddUser", 1,
                    "secondFactorTypeReturn() called");
        }
        String getSecondFactorConfigResponse = this.serverClient
                .getSecondFactorConfig(verbose, this.apiClient.mgmtUrl,
                        accessor);
        if (verbose) {
            accessor.log2("LorvaVia AddUser", 2,
                    "httpSecondFactorConfigResponse: "
                            + getSecondFactorConfigResponse);
        }
        if (this.apiClient.hasErrorInResponse(getSecondFactorConfigResponse)) {
            KeyCallbackError keyCallbackError = AlvoVikClient
                    .mapServerError(this.apiClient
                            .getErrorFromResponse(getSecondFactorConfigResponse));
            accessor.log2("LorvaVia AddUser", 4,
                    "httpSecondFactorConfigResponse: "
                            + getSecondFactorConfigResponse);
            secondFactorCallback.onError(keyCallbackError);
            return;
        }
        String jsonValue = Account.getJsonValue(
                getSecondFactorConfigResponse,
                "HAS_DYNAMIC_AUTHENTICATOR", accessor);
        // Stored before the type dispatch, so even an unknown type leaves its code and challenge
        // in challengeData.
        this.challengeData.put("sftype", typeCode);
        this.challengeData.put("challenge", challenge);
        if (typeCode.equalsIgnoreCase("6")) {
            accessor.log2("LorvaVia AddUser", 2,
                    "Returning hasDynamicAuthenticator (" + jsonValue
                            + ") for IBTK/Temp");
            secondFactorCallback.onResult(Boolean
                    .parseBoolean(jsonValue));
            return;
        }
        // Type "3" needs an image URL built from the management URL's base. A malformed base URL
        // is reported as INCOMPLETE_SERVER_RESPONSE.
        if (typeCode.equalsIgnoreCase("3")) {
            String baseUrl;
            try {
                baseUrl = AlvoVikClient.getBaseUrl(this.apiClient.mgmtUrl);
            } catch (MalformedURLException e) {
                accessor.logException("LorvaVia AddUser",
                        "Bingo image URL parse failed.", e);
                secondFactorCallback
                        .onError(KeyCallbackError.INCOMPLETE_SERVER_RESPONSE);
                return;
            }
            if (verbose) {
                accessor.log2("LorvaVia AddUser", 2,
                        "bingoImgPrefix: " + baseUrl);
            }
            if (verbose) {
                accessor.log2("LorvaVia AddUser", 2,
                        "bingoImg challenge: " + challenge);
            }
            // The challenge's path and query are split at '?', and the session id, user and a
            // random number are spliced in. For example, base B with challenge "/img/x?id=7",
            // session S and user u gives B + "/img/x;jsessionid=S?id=7&USER=u&rand=0.x".
            String[] splitImageUrl = challenge.split("\\?");
            String imageUrl = baseUrl + splitImageUrl[0] + ";jsessionid=" + this.serverClient.getSession() + "?" + splitImageUrl[1] + "&USER=" + userId + "&rand=" + String.valueOf(new SecureRandom().nextDouble());
            secondFactorCallback.onChallengeReceived(Boolean
                    .parseBoolean(jsonValue), challenge, imageUrl);
            return;
        }
        // Type "4.1" is answered with onVerified and carries only the flag.
        if (typeCode.equalsIgnoreCase("4.1")) {
            accessor.log2("LorvaVia AddUser", 2,
                    "Returning hasDynamicAuthenticator (" + jsonValue
                            + ") for SWTK/Alpine/Silver");
            secondFactorCallback.onVerified(Boolean
                    .parseBoolean(jsonValue));
            return;
        }
        // These four codes all go to onSecondFactorPrompt, together with the raw challenge and the
        // type parsed from the code.
        if (typeCode.equalsIgnoreCase("5")
                || typeCode.equalsIgnoreCase("5.1")
                || typeCode.equalsIgnoreCase("5.2a")
                || typeCode.equalsIgnoreCase("5.2i")) {
            accessor.log2("LorvaVia AddUser", 2, "Type " + typeCode
                    + ", returning SWCR challenge: " + challenge);
            SecondFactorType secondFactorType = SecondFactorType
                    .fromString(typeCode);
            secondFactorCallback.onSecondFactorPrompt(Boolean
                    .parseBoolean(jsonValue), challenge, secondFactorType);
            return;
        }
        // Type "4.2" is answered with onActivated and carries only the flag.
        if (typeCode.equalsIgnoreCase("4.2")) {
            accessor.log2("LorvaVia AddUser", 2,
                    "Returning hasDynamicAuthenticator (" + jsonValue
                            + ") for SMS validation");
            secondFactorCallback.onActivated(Boolean
                    .parseBoolean(jsonValue));
            return;
        }
        // Any other code, including "" or a differently spelled variant, gives
        // UNKNOWN_SECOND_FACTOR_TYPE.
        secondFactorCallback
                .onError(KeyCallbackError.UNKNOWN_SECOND_FACTOR_TYPE);
    }

    /**
     * Saves the given object under the current userId and uuid. From sendChallengeResponse2 that
     * object is the whole ocraData, including server parameters and result fields. The callback
     * gets execute on success or FAILED_TO_SAVE_DATA otherwise.
     */
    public final void saveKeys2(boolean verbose,
                                JSONObject jsonObject, IPlatformAccessor accessor,
                                ActionCallback actionCallback) {
        if (verbose)
            accessor.log2("LorvaVia AddUser", 1, "saveKeys() called");
        boolean bool = ColumnBase.saveKeys(verbose, this.userId, this.uuid,
                jsonObject, this.apiClient.fileStorage,
                this.apiClient.preferences, accessor);
        if (bool) {
            accessor.log2(
                    "LorvaVia AddUser",
                    2,
                    "Additional user's keys saved. Add user successful.");
            actionCallback.execute();
            return;
        }
        actionCallback.onError(KeyCallbackError.FAILED_TO_SAVE_DATA);
    }

    /**
     * Builds the challenge response from ocraData, so startOcraInit2 must have stored algo,
     * hashAlgo and challenge, and a key load must have stored ocraKey and counter. The answer goes
     * straight to sendChallengeResponse2.
     */
    public final void constructChallengeResponse3(boolean verbose, IPlatformAccessor accessor, ActionCallback callback) throws NoSuchAlgorithmException, JSONException {
        if (verbose) {
            accessor.log2("LorvaVia AddUser", 1, "constructChallengeResponse() called");
        }
        String challenge = CryptoUtils2.formatChallenge(ocraData.getString("challenge"));
        // The password input is the userId hashed with the server's hash algorithm and then
        // uppercased.
        String password = CryptoUtils2.hashStrings(ocraData.getString("hashAlgo"), new String[]{userId}).toUpperCase();
        // getInt parses the counter, which may be stored as text, and it is passed as lowercase
        // hex; for example a counter of 26 becomes "1a". The last two inputs are null.
        String response = OcraCalculator.generateOcra(ocraData.getString("algo"), ocraData.getString("ocraKey"), Integer.toHexString(ocraData.getInt("counter")),
                challenge, password, null, null);
        if (verbose) {
            accessor.log2("LorvaVia AddUser", 2, "Generated OCRA response: " + response);
        }
        sendChallengeResponse2(verbose, response, accessor, callback);
    }

    /**
     * Sends the response with the stored serial number to the management URL and records
     * ACTIVATION_RESULT and RESULT in ocraData. Keys are saved only when both parse as true.
     */
    public final void sendChallengeResponse2(boolean verbose, String response, IPlatformAccessor accessor, ActionCallback callback) throws JSONException {
        if (verbose) {
            accessor.log2("LorvaVia AddUser", 1, "sendChallengeResponse() called");
        }
        String addResponse = this.serverClient.completeSetupAdd(verbose, AlvoVikClient.testMode, response, this.ocraData.getString("serialNo"), this.apiClient.mgmtUrl, accessor);
        if (verbose) {
            accessor.log2("LorvaVia AddUser", 2, "sendChallengeResponse() COMPLETE_SETUP_ADD response: " + addResponse);
        }
        if (this.apiClient.hasErrorInResponse(addResponse)) {
            KeyCallbackError keyCallbackError = AlvoVikClient.mapServerError(apiClient.getErrorFromResponse(addResponse));
            accessor.log2("LorvaVia AddUser", 4, "httpAddResponse: " + addResponse);
            callback.onError(keyCallbackError);
            return;
        }

        ocraData.put("activation_result", Account.getJsonValue(addResponse, "ACTIVATION_RESULT", accessor));
        ocraData.put("RESULT", Account.getJsonValue(addResponse, "RESULT", accessor));
        // RESULT true with activation false means the response was accepted but activation did not
        // happen, reported as ACTIVATION_FAILED. RESULT not true is reported as
        // ACTIVATION_FAILED_OCRA. Checking in this order keeps the two failures apart.
        if (Boolean.parseBoolean(ocraData.getString("RESULT")) && !Boolean.parseBoolean(ocraData.getString("activation_result"))) {
            accessor.log2("LorvaVia AddUser", 3, "sendChallengeResponse() could not activate, try again later");
            callback.onError(KeyCallbackError.ACTIVATION_FAILED);
            return;
        }
        if (!Boolean.parseBoolean(ocraData.getString("RESULT"))) {
            accessor.log2("LorvaVia AddUser", 3, "sendChallengeResponse() calculation failed");
            callback.onError(KeyCallbackError.ACTIVATION_FAILED_OCRA);
            return;
        }
        // Passing the callback on means execute fires only after the keys are actually saved.
        saveKeys2(verbose, ocraData, accessor, callback);
    }

    /**
     * Requests activation parameters from the management URL and stores them in ocraData, then
     * computes and sends the challenge response. JSON errors and missing hash algorithms,
     * including those thrown by later steps in the chain, are reported as ERROR.
     */
    public final void startOcraInit2(boolean verbose, IPlatformAccessor accessor, ActionCallback callback) {
        if (verbose) {
            accessor.log2("LorvaVia AddUser", 1, "startOcraInit() called");
        }
        try {
            String initOcraResponse = serverClient.getParams(verbose, this.apiClient.mgmtUrl, accessor);
            if (verbose) {
                accessor.log2("LorvaVia AddUser", 2, "(addiitonal user) ocraInitializationResponse: " + initOcraResponse);
            }
            if (this.apiClient.hasErrorInResponse(initOcraResponse)) {
                KeyCallbackError keyCallbackError = AlvoVik.AlvoVikClient.mapServerError(this.apiClient.getErrorFromResponse(initOcraResponse));
                accessor.log2("LorvaVia AddUser", 4, "(additional) ocraInitializationResponse: " + initOcraResponse);
                callback.onError(keyCallbackError);
                return;
            }
            this.ocraData.put("algo", Account.getJsonValue(initOcraResponse, "ALGO", accessor));
            this.ocraData.put("exponent", Account.getJsonValue(initOcraResponse, "EXPONENT", accessor));
            this.ocraData.put("modulus", Account.getJsonValue(initOcraResponse, "MODULUS", accessor));
            this.ocraData.put("hashAlgo", Account.getJsonValue(initOcraResponse, "HASH_ALGO", accessor));
            // Spaces are removed from the challenge before storing, so "12 34 56" is kept as
            // "123456".
            this.ocraData.put("challenge", Account.getJsonValue(initOcraResponse, "CHALLENGE", accessor).replace(" ", ""));
            if (verbose) {
                accessor.log2("LorvaVia AddUser", 2, "ocra.exponent: " + this.ocraData.getString("exponent"));
                accessor.log2("LorvaVia AddUser", 2, "ocra.modulus: " + this.ocraData.getString("modulus"));
            }
            // An empty modulus or exponent stops the flow with MISSING_MODULUS_OR_EXPONENT before
            // any response is computed.
            if(this.ocraData.getString("modulus") == null || this.ocraData.getString("modulus").isEmpty() || this.ocraData.getString("exponent") == null || this.ocraData.getString("exponent").isEmpty()){
                accessor.log2("LorvaVia AddUser", 4, "Error: modulus or exponent from GET_PARAMS is empty. Returning.");
                callback.onError(KeyCallbackError.MISSING_MODULUS_OR_EXPONENT);
            }
            else{
                constructChallengeResponse3(verbose, accessor, callback);
            }
        } catch (JSONException | NoSuchAlgorithmException exception) {
            accessor.logException("LorvaVia AddUser", "Exception", exception);
            callback.onError(KeyCallbackError.ERROR);
        }
    }

    /**
     * Checks an access code with the server and, if it is accepted, starts activation through
     * startOcraInit2. ocraData must already hold the stored key fields, as fetchKeys provides.
     */
    public void validate3(boolean verbose, String accessCode,
                          IPlatformAccessor accessor, ActionCallback callback) {
        if (verbose) {
            accessor.log2("LorvaVia AddUser", 1,
                    "validate() called");
        }
        String httpActivationResponse = this.serverClient.validateAccessCode(verbose, accessCode, this.apiClient.mgmtUrl, accessor);
        if (verbose) {
            accessor.log2("LorvaVia AddUser", 2,
                    "(additional user) activation code validation response: " + httpActivationResponse);
        }
        if (this.apiClient.hasErrorInResponse(httpActivationResponse)) {
            KeyCallbackError keyCallbackError = AlvoVik.AlvoVikClient.mapServerError(this.apiClient.getErrorFromResponse(httpActivationResponse));
            accessor.log2("LorvaVia AddUser", 4, "(additional) acValidationResponse: " + httpActivationResponse);
            callback.onError(keyCallbackError);
            return;
        }
        // This check needs RESULT to be exactly "true", case-sensitive, unlike the parseBoolean
        // checks elsewhere. Any other value gives SE_SMS_NOT_VALIDATED.
        if (!"true".equals(Account.getJsonValue(httpActivationResponse, "RESULT", accessor))) {
            accessor.log2("LorvaVia AddUser", 3, "Activation Code is invalid");
            callback.onError(KeyCallbackError.SE_SMS_NOT_VALIDATED);
            return;
        }
        accessor.log2("LorvaVia AddUser", 2, "Activation Code is valid");
        this.startOcraInit2(verbose, accessor, callback);
    }

    /**
     * Chains fetchKeys and validate3: the key record is loaded first, and only on success is the
     * access code checked. Load errors go straight to the caller's callback.
     */
    @Deprecated
    public void fetchKeysAndValidate(final boolean verbose,
                                     final String userId, final String uuid, final String accessCode,
                                     final IPlatformAccessor accessor, final ActionCallback callback) {
        this.fetchKeys(verbose, userId, uuid, accessor, new ActionCallback() {
            @Override
            public void execute() {
                validate3(verbose, accessCode, accessor, callback);
            }

            @Override
            public void onError(KeyCallbackError keyCallbackError) {
                callback.onError(keyCallbackError);
            }
        });
    }
}
