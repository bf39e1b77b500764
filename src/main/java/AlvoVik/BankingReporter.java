/*
 * Runs a device reporting sequence against a management server and stores the returned banking
 * service state in preferences. reportToServer3 checks the session and reads stored keys, then
 * hands off to checkScanPendingReviewed2. That method sends any pending check scan disclaimer
 * review and registers a push endpoint. Whatever the push outcome, the chain continues through
 * recordPhoneAndSecurityFeature into checkBankingResponse, all on the caller's thread. Failures
 * caught in this class reach the ReportCallback as onError, and a successful banking check ends in
 * onAccounts. isReportNeeded reads the LAST_REPORTED_AT time that checkBankingResponse writes, and
 * encryptAccountIds builds the logged copy of the banking response.
 */
package AlvoVik;

import lorvavia.core.CellHolder;
import lorvavia.core.ColumnBase;
import lorvavia.core.DebitCard;
import lorvavia.core.IbAccount;
import lorvavia.core.KeyUtils;
import lorvavia.core.MerchantEntry;
import lorvavia.core.PinChangeResultCallback;
import lorvavia.core.PreferenceStore;
import lorvavia.core.ReportCallback;
import lorvavia.core.Account;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BankingReporter {
    /**
     * Supplies the accessor, file storage, preferences, server environment, device fields and
     * management URL used by the requests; later steps use the accessor and store passed to them
     * instead.
     */
    public AlvoVikClient session;

    /**
     * Issues every server request in this class; reportToServer3 passes it to
     * CellHolder.initServer before the first request of the reporting chain.
     */
    public Account serverRequests;

    public BankingReporter (AlvoVikClient s) {
        this.session = s;
        this.serverRequests = new Account();
    }

    /**
     * Make request to add/update push notification details and check banking response to complete reporting.
     *
     * @param userid The user id
     * @param uuid   The device uuid
     * @param cb A callback
     */
    public void reportToServer3(final boolean logEnabled, final String userid, final String uuid, final ReportCallback cb) {
        // Exceptions from the guards, key reading or hashing end here as a generic ERROR; the
        // later steps have their own handlers.
        try {
            final IPlatformAccessor accessor = session.platformAccessor;
            final PlatformAccessorDelegate fileStorage = session.fileStorage;
            final PreferenceStore preferenceStore = session.preferences;
            // Checked before anything else, so no network or storage check runs without an
            // environment.
            if (session.serverEnvironment == null) {
                accessor.log2("LorvaVia Reporting", 4, "(report) initialize(): No Server Environment.");
                cb.onError(KeyCallbackError.NO_SERVER_ENVIRONMENT);
                return;
            }
            // The guards run in a fixed order: uuid, then network, then activation. The first to
            // fail stops the run, and since it was handed cb, this method reports nothing further
            // itself.
            if (!CellHolder.checkUuid(logEnabled, uuid, accessor, session, preferenceStore, cb)) {
                return;
            } else if (!CellHolder.requireNetwork(accessor, cb)) {
                return;
            } else if (!CellHolder.requireActivated(logEnabled, accessor, session, fileStorage, cb)) {
                return;
            }


            accessor.log2("LorvaVia Reporting", 2, "Reporting start");

            // Prepares serverRequests for the REPORT flow before any request is sent; a false
            // result ends the run.
            if(!CellHolder.initServer(logEnabled, "REPORT", accessor, serverRequests, session, cb)) {return;}

            if (logEnabled) {
                accessor.log2("LorvaVia Reporting", 1, "reportToServer() called");
            }

            // The caller's userid is used only for this lookup. A null result means nothing could
            // be read and ends the run with FAILED_TO_READ_DATA.
            JSONObject dataObject = ColumnBase.readStoredKeys(logEnabled, userid, uuid, fileStorage, preferenceStore, accessor);
            if (dataObject != null) {
                String serialNo = dataObject.optString("serialNo", null);
                // The next call takes arguments by position. The SHA-1 hash of the uuid goes into
                // its userId parameter, and serialNo, possibly null, goes into its uuid parameter.
                // These two values are what the later requests send.
                final String uuidHash = KeyUtils.hashWithAlgorithm("SHA-1", uuid);

                checkScanPendingReviewed2(logEnabled, uuidHash, serialNo, accessor, preferenceStore, cb);
                               // if disclaimerReviewed fail continue execution
            } else {
                cb.onError(KeyCallbackError.FAILED_TO_READ_DATA);

                return;
            }

        } catch (Exception e) {
            session.platformAccessor.log2("LorvaVia Reporting", 4, "reportToServer() hit an exception in execution");
            session.platformAccessor.logException("LorvaVia Reporting", "Exception: ", e);
            cb.onError(KeyCallbackError.ERROR);

            return;
        }
    }

    /*
     * Sends a pending check scan disclaimer review, then saves push details and continues reporting.
     */
    public final void checkScanPendingReviewed2(final boolean logEnabled, final String userId, final String uuid,
                                          final IPlatformAccessor accessor, final PreferenceStore preferenceStore,
                                          final ReportCallback cb) {
        // If disclaimerReviewed fails it continue the execution

        try {
            // Only the presence of the flag is tested, not its value; no review request is made
            // when it is absent.
            if (preferenceStore.getString("CHECK_SCAN_DISCLAIMER_PENDING_REVIEWED") != null) {
                accessor.log2("LorvaVia Reporting", 2, "Scan Check Disclaimer Reviewed start");


                // By position, this method's uuid (the serialNo) is sent before its userId (the
                // uuid hash), with null as the fourth argument.
                String responseStr = serverRequests.csDisclaimerReviewed(logEnabled, uuid, userId, null, session.mgmtUrl, accessor);

                if(responseStr == null || responseStr.isEmpty()) {
                    accessor.log2("LorvaVia Reporting", 4, "(reporting) checkScanDisclaimerReviewed is empty");
                    responseStr = "{}";
                }

                // A null or empty response is read as an empty object, a failed review.
                JSONObject responseJSon = new JSONObject(responseStr);

                // A server ERROR is only logged; the review outcome never stops reporting.
                String error = responseJSon.optString("ERROR", null);
                if (error != null) {
                    accessor.log2("LorvaVia Reporting", 4, "checkScanDisclaimerReviewed error: " + error);
                }

                // A missing or non-boolean RESULT also reads as false, and that failure is only
                // logged.
                boolean result = responseJSon.optBoolean("RESULT");
                if (!result) {
                    accessor.log2("LorvaVia Reporting", 4, "checkScanDisclaimerReviewed failed");
                }
            }

            // The flag is cleared even after a failed review, so that review is not sent again. If
            // the request or its parsing throws, this line is skipped and the flag stays set for
            // the next run.
            preferenceStore.remove("CHECK_SCAN_DISCLAIMER_PENDING_REVIEWED");
            // The positions swap again: serialNo becomes savePushNotificationDetails2's userId and
            // the uuid hash its uuid, with a null push key. A non-null serialNo therefore selects
            // addPushEndpoint, and a null one gives the invalid-parameters error.
            savePushNotificationDetails2(logEnabled, uuid, null, userId, accessor, preferenceStore,
                    new PinChangeResultCallback() {
                        @Override
                        public void onResult(boolean b) {
                            doReportToServer(BankingReporter.this, logEnabled, userId, uuid, accessor, preferenceStore, cb);
                        }

                        @Override
                        public void onError(KeyCallbackError e) {
                            accessor.log2("LorvaVia Reporting", 3, "savePushNotificationDetails() failed. Continue reporting process.");
                            doReportToServer(BankingReporter.this, logEnabled, userId, uuid, accessor, preferenceStore, cb);
                        }
                    });

        } catch (Exception e) {
            // Reached when the review request, its parsing or a preference call throws; push
            // registration and all later steps are then skipped.
            session.platformAccessor.log2("LorvaVia Reporting", 4, "checkScanPendingReviewed() hit an exception in execution");
            session.platformAccessor.logException("LorvaVia Reporting", "Exception: ", e);
            cb.onError(KeyCallbackError.ERROR);

        }

    }

    /**
     * Check if the app should make a reporting
     *
     * @return true if we should make a reporting request
     */
    public boolean isReportNeeded(boolean logEnabled, IPlatformAccessor accessor) {
        accessor.log2("LorvaVia Reporting", 1, "ReportNeeded start");
        // A new store bound to the given accessor is built here, so this check never reads the
        // session.
        PreferenceStore preferenceStore = new PreferenceStore();
        preferenceStore.setAccessor(accessor);

        // Activation is checked first, so an inactive app gets false even if it has never
        // reported.
        if (!AlvoVikClient.isAppActivatedLite2(logEnabled, accessor)) {
            accessor.log2("LorvaVia Reporting", 3, "App is not activated, we should not report until app is activated.");
            return false;
        }

        String lastReportedAt = preferenceStore.getString("LAST_REPORTED_AT");
        // No stored time, as before the first successful banking check, means a report is due.
        if (lastReportedAt == null || lastReportedAt.isEmpty()) {
            accessor.log2("LorvaVia Reporting", 3, "No date for when we last reported to the server. Report needed.");
            return true;
        }
        long reportedAtSec;
        // checkBankingResponse stores whole epoch seconds here. A non-numeric value makes
        // Long.parseLong throw NumberFormatException, which is not caught in this method.
        reportedAtSec = Long.parseLong(lastReportedAt);


        long now = System.currentTimeMillis() / 1000L;

        // A stored time in the future, for example after the clock was set back, forces a report
        // instead of waiting out the interval.
        if (now < reportedAtSec) {
            accessor.log2("LorvaVia Reporting", 3,
                    "Current date passed in to reportNeeded() is earlier than the recorded date of last report");
            return true;
        }

        // 72000 seconds is 20 hours, and the test is strict. With reportedAtSec 1000, now 73000
        // gives false and now 73001 gives true.
        boolean result = reportedAtSec + 72000L < now;
        accessor.log2("LorvaVia Reporting", 1, "ReportNeeded response: " + result);
        return result;
    }

    /**
     * Static bridge used from the anonymous callback in checkScanPendingReviewed2; it forwards
     * every argument unchanged to the instance method.
     */
    public static void doReportToServer(BankingReporter _this, boolean logEnabled, String userId, String uuid, IPlatformAccessor accessor,
                                         PreferenceStore preferenceStore, ReportCallback cb) {
        _this.recordPhoneAndSecurityFeature(logEnabled, userId, uuid, accessor, preferenceStore, cb);
    }


    /**
     * Records phone info and the security feature on the server, then checks the banking response.
     *
     * @param userId The user id
     * @param uuid   The device uuid
     * @param cb A callback
     */
    public final void recordPhoneAndSecurityFeature(final boolean logEnabled, final String userId, final String uuid,
                                              final IPlatformAccessor accessor, final PreferenceStore preferenceStore,
                                              final ReportCallback cb) {
        try {
            // The flag is 1 when accessor.isSupported() returns true and 0 otherwise; it goes to
            // recordPhoneInfo as an int.
            int isJailbroken = 0;
            if (accessor.isSupported()) {
                isJailbroken = 1;
            }


            String recordPhoneInfoResponseStr = serverRequests.recordPhoneInfo(logEnabled, AlvoVikClient.testMode, uuid,
                    session.appName, session.platformVersion, session.deviceModel, session.localeCode, userId,
                    session.platformType, isJailbroken, session.mgmtUrl, accessor);

            if (logEnabled) {
                accessor.log2("LorvaVia Reporting", 2, "recordPhoneInfo2Response: " + recordPhoneInfoResponseStr);
            }

            // The reply is parsed without an empty check; an empty or non-object reply throws
            // JSONException, which becomes ERROR below.
            JSONObject recordPhoneInfoResponseJson = new JSONObject(recordPhoneInfoResponseStr);
            // Any ERROR key stops the run with a generic ERROR; unlike checkBankingResponse, the
            // server text is not mapped.
            if (recordPhoneInfoResponseJson.has("ERROR")) {
                accessor.log2("LorvaVia Reporting", 4, "(reporting) recordPhoneInfo2Response: " + recordPhoneInfoResponseStr);
                cb.onError(KeyCallbackError.ERROR);

                return;

            }


            // Runs only when the session's featureFlag is set; otherwise the chain goes straight
            // to the banking check.
            if (session.featureFlag) {
                String recordSfResponseStr = serverRequests.recordSf(logEnabled, AlvoVikClient.testMode, userId, uuid,
                        "T", session.mgmtUrl, accessor);

                if (logEnabled) {
                    accessor.log2("LorvaVia Reporting", 2, "recordSecurityFeatureResponse: " + recordSfResponseStr);
                }


                JSONObject recordSfResponseJson = new JSONObject(recordSfResponseStr);
                if (recordSfResponseJson.has("ERROR")) {
                    accessor.log2("LorvaVia Reporting", 4, "(reporting) recordSecurityFeatureResponse: " + recordSfResponseStr);
                    cb.onError(KeyCallbackError.ERROR);
                    return;
                }

                // A true RESULT is only logged; at this step only an ERROR key stops reporting.
                boolean securityFeatureResult = recordSfResponseJson.optBoolean("RESULT");
                if (securityFeatureResult) {
                    accessor.log2("LorvaVia Reporting", 4, "sendSecurityFeature(): Server reported that the app is jailbroken. This is not a breaking error.");
                }
            }

            // Reached only when neither reply had ERROR; exceptions thrown by the banking check
            // fall into the catch below.
            checkBankingResponse(logEnabled, userId, uuid, accessor, preferenceStore, cb);

        } catch (Exception e) {
            // Every exception becomes one ERROR callback. BANKING_AVAILABLE may already have been
            // rewritten while LAST_REPORTED_AT was not.
            accessor.log2("LorvaVia Reporting", 4, "reportToServer() inner hit an exception in execution");
            accessor.logException("LorvaVia Reporting", "Exception: ", e);
            cb.onError(KeyCallbackError.ERROR);

        }
    }
    /**
     * Check banking response and send to the callback.
     *
     * @param logEnabled If server request debugging is enabled
     * @param userId The user id
     * @param uuid   uuid
     * @param accessor   Interface for plugin
     * @param preferenceStore preference store
     * @param cb A callback
     * @throws TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException
     * @throws JSONException
     */
    public final void checkBankingResponse(final boolean logEnabled, final String userId, final String uuid, final IPlatformAccessor accessor,
                                     final PreferenceStore preferenceStore, final ReportCallback cb)
            throws TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException, JSONException {

        accessor.log2("LorvaVia Reporting", 2, "Check Debit Card for Reporting start");

        // Unlike the disclaimer review, an empty reply here fails the run with SERVER_ERROR and
        // leaves preferences untouched.
        String responseStr = serverRequests.checkBanking(logEnabled, userId, uuid, session.mgmtUrl, accessor);

        if(responseStr == null || responseStr.isEmpty()) {
            accessor.log2("LorvaVia Reporting", 4, "(reporting) checkBankingResponse is empty");
            cb.onError(KeyCallbackError.SERVER_ERROR);
            return;
        }

        final JSONObject responseJson = new JSONObject(responseStr);
        // encryptAccountIds parses its own copy of the raw text, so responseJson keeps the
        // original ids used below. The copy is built only for logging or an error; otherwise
        // encryptedStr stays empty.
        String encryptedStr = "";
        if(logEnabled || responseJson.has("ERROR")) {
            encryptedStr =  encryptAccountIds(responseStr, accessor);
        }
        if (logEnabled) {
            accessor.log2("LorvaVia Reporting", 2, "(reporting) checkBankingResponse: " + encryptedStr);
        }

        if (responseJson.has("ERROR")) {
            // The server's ERROR text is mapped to a specific error. LAST_REPORTED_AT keeps its
            // old value, so a failed check does not push back the next report.
            KeyCallbackError error = AlvoVikClient.mapServerError(responseJson.getString("ERROR"));
            accessor.log2("LorvaVia Reporting", 4, "(reporting) checkBankingResponse: " + encryptedStr);
            cb.onError(error);
            return;
        }

        boolean bankingAvailable;
        // Defaults to false when absent. It is stored before any service parsing, so it is updated
        // even when a later parse throws.
        bankingAvailable = responseJson.optBoolean("BANKING", false);
        preferenceStore.putString("BANKING_AVAILABLE", String.valueOf(bankingAvailable));

        // These flags turn true only when a service lists at least one entry. Without SERVICES all
        // three stay false and the lists given to onAccounts stay null.
        boolean debitCardAssociated = false;
        boolean directDebitAvailable = false;
        boolean checkScanAvailable = false;
        ArrayList<DebitCard> debitCards = null;
        ArrayList<MerchantEntry> merchants = null;
        CheckScanAccount[] accounts = null;
        IbAccount[] checkScanAccounts = null;
        JSONObject services = responseJson.optJSONObject("SERVICES");
        if (services != null) {
            JSONObject debitCardsData, directDebitData, checkScanData;
            JSONArray debitCardsArr, accountsArr, checkScanAccountsArr;
            String checkScanDisclaimerHtml;
            directDebitData = services.optJSONObject("DIRECT_DEBIT");
            debitCardsData = services.optJSONObject("DEBIT_CARD");
            checkScanData = services.optJSONObject("CHECK_SCAN");

            if (directDebitData != null) {
                accountsArr = directDebitData.optJSONArray("ACCOUNT_LIST");
                if (accountsArr != null) {
                    // Each entry must be a JSON object, or getJSONObject throws and the whole
                    // report fails with ERROR; an empty list leaves direct debit unavailable.
                    accounts = new CheckScanAccount[accountsArr.length()];
                    for (int i = 0; i < accounts.length; i++) {
                        accounts[i] = CheckScanAccount.parse(accountsArr.getJSONObject(i));
                    }
                    directDebitAvailable = accounts.length > 0;
                }
                // String.valueOf stores the text "null" when ACCOUNT_LIST is absent. The removal
                // after the services block deletes this key whenever no account was parsed.
                preferenceStore.putString("DIRECT_DEBIT_ACCOUNTS", String.valueOf(accountsArr));
            }
            if (debitCardsData != null) {
                debitCardsArr = debitCardsData.optJSONArray("DC_PRN");
                // Created whenever DEBIT_CARD exists, so onAccounts gets an empty list rather than
                // null when no cards are listed.
                debitCards = new ArrayList<>();
                if (debitCardsArr != null && debitCardsArr.length() > 0) {
                    for (int i = 0; i < debitCardsArr.length(); i++) {
                        // Each DC_PRN entry must be an array with a string at index 0 and a
                        // boolean at index 1; any other shape throws JSONException.
                        JSONArray entryArr = debitCardsArr.getJSONArray(i);
                        DebitCard dc = new DebitCard(entryArr.getString(0),
                                entryArr.getBoolean(1));
                        debitCards.add(dc);
                    }
                    debitCardAssociated = true;
                    preferenceStore.putString("DEBIT_CARDS", debitCardsArr.toString());
                } else {
                    accessor.log2("LorvaVia Reporting", 2, "No debit cards reported by server");
                }

                // merchants
                if (debitCardsData.has("DC_MERCHANTS")) {
                    JSONArray merchantList = debitCardsData.optJSONArray("DC_MERCHANTS");
                    merchants = new ArrayList<>();
                    if (merchantList.length() > 0) {
                        for (int i = 0; i < merchantList.length(); i++) {
                            JSONObject merchant = merchantList.getJSONObject(i);
                            // NAME, TIMEOUT and TRANSLATE_NAME are required in every merchant; a
                            // missing one throws and ends the report with ERROR.
                            MerchantEntry m = new MerchantEntry(merchant.getString("NAME"), // name
                                    merchant.getInt("TIMEOUT"), // timeout
                                    merchant.getBoolean("TRANSLATE_NAME")); // need to translate name?
                            merchants.add(m);
                        }
                        // The merchant list and its epoch-second update time are written only for
                        // a non-empty list and are not removed in this class, so a previously
                        // stored list remains when the server sends none.
                        preferenceStore.putString("DC_MERCHANTS", merchantList.toString());
                        long currentTSec = System.currentTimeMillis() / 1000L;
                        preferenceStore.putString("MERCHANT_LIST_UPDATED_AT", String.valueOf(currentTSec));
                    } else {
                        accessor.log2("LorvaVia Reporting", 2, "No debit card merchants reported by server.");
                    }
                }
            } else {
                accessor.log2("LorvaVia Reporting", 2, "No debit cards reported by server");
            }

            if (checkScanData != null) {
                checkScanAccountsArr = checkScanData.optJSONArray("ACCOUNT_LIST");
                // The null default lets a missing disclaimer be told apart from an empty one, and
                // an empty string is still stored.
                checkScanDisclaimerHtml = checkScanData.optString("disclaimer_html", null);
                if (checkScanAccountsArr != null) {
                    checkScanAccounts = new IbAccount[checkScanAccountsArr.length()];
                    for (int i = 0; i < checkScanAccounts.length; i++) {
                        checkScanAccounts[i] = IbAccount.fromJson(checkScanAccountsArr.getJSONObject(i));
                    }
                    checkScanAvailable = checkScanAccounts.length > 0;
                }
                // A missing disclaimer is only logged; any previously stored disclaimer stays.
                if ( checkScanDisclaimerHtml != null ) {
                    preferenceStore.putString("CHECK_SCAN_DISCLAIMER_HTML", checkScanDisclaimerHtml);
                }
                else {
                    accessor.log2("LorvaVia Reporting", 4, "Disclaimer for Deposit Check didn't arrive from backend, but it should always arrive.");
                }
                // As with direct debit, "null" may be written here; the key is removed below
                // unless a check scan account was parsed.
                preferenceStore.putString("CHECK_SCAN_ACCOUNTS", String.valueOf(checkScanAccountsArr));
            }
        }

        // After these three blocks each list key exists only when its availability flag is stored
        // as "true", including when SERVICES was missing.
        preferenceStore.putString("DIRECT_DEBIT_AVAILABLE", Boolean.toString(directDebitAvailable));
        if (!directDebitAvailable) {
            preferenceStore.remove("DIRECT_DEBIT_ACCOUNTS");
        }

        preferenceStore.putString("HAS_ASSOCIATED_DEBIT_CARD", String.valueOf(debitCardAssociated));
        if (!debitCardAssociated) {
            preferenceStore.remove("DEBIT_CARDS");
        }

        preferenceStore.putString("CHECK_SCAN_AVAILABLE", Boolean.toString(checkScanAvailable));
        if (!checkScanAvailable) {
            preferenceStore.remove("CHECK_SCAN_ACCOUNTS");
        }
        // Written only after every preference update above succeeded, so isReportNeeded's 20-hour
        // window runs from the last fully parsed banking response.
        long currentSec = System.currentTimeMillis() / 1000L;

        preferenceStore.putString("LAST_REPORTED_AT", String.valueOf(currentSec));

        accessor.log2("LorvaVia Reporting", 2, "Report to server successful: "
                + String.valueOf(bankingAvailable) + " | "
                + String.valueOf(debitCardAssociated) + " | "
                + (debitCards == null ? null : debitCards.size() + " debit card") + " | "
                + (merchants == null ? null : merchants.toString()) + " | "
                + (accounts == null ? null : accounts.length + " account"));

        // This is the only onAccounts call in this class. accounts, debitCards, merchants and
        // checkScanAccounts may be null, but the three flags are always set.
        cb.onAccounts(debitCardAssociated, debitCards, merchants, bankingAvailable, directDebitAvailable, accounts,
                checkScanAvailable, checkScanAccounts);
    }

    /*
     * Check response and save push details to backend
     */
    public final void savePushNotificationDetails2(
            final boolean logEnabled,
            final String userId,
            final String pushKey,
            final String uuid,
            final IPlatformAccessor accessor,
            final PreferenceStore preferenceStore,
            final PinChangeResultCallback cb
    ) {

        accessor.log2("LorvaVia Reporting", 2, "savePushNotificationDetails() called");

        try {
            // accessor.getVersion() supplies the push endpoint. Null is allowed here, which is why
            // indexOf is guarded before the emptiness check below.
            final String endpoint = accessor.getVersion();

            String protocol;
            int protocolIndex = (endpoint == null) ? -1 : endpoint.indexOf("://");
            if (protocolIndex == -1) {
                protocol = "gcm";
            } else {
                protocol = endpoint.substring(0, protocolIndex);
            }

            long timeReg2011 = System.currentTimeMillis() / 1000L;
            String updatedAtStr = String.valueOf(timeReg2011);

            if (logEnabled) {
                accessor.log2("LorvaVia Reporting", 2, "endpoint URL: " + endpoint + "; protocol=" + protocol);
            }

            // A missing endpoint is not an error. The callback gets onResult(false) and the server
            // is not contacted.
            if (endpoint == null || endpoint.isEmpty()) {
                accessor.log2("LorvaVia Reporting", 2,
                        "endpoint registration skipped because endpoint value is empty");
                cb.onResult(false); // just silently fail
                return;
            }

            String recordPushDetailsResponseStr;

            // Exactly one of userId and pushKey must be set. userId alone calls addPushEndpoint
            // and pushKey alone calls updatePushEndpoint. Both or neither fail with ERROR before
            // any request.
            if (userId != null && pushKey == null) {
                recordPushDetailsResponseStr = serverRequests.addPushEndpoint(logEnabled, AlvoVikClient.testMode, userId, uuid,
                        protocol, endpoint, updatedAtStr, session.mgmtUrl, accessor);
            } else if (userId == null && pushKey != null) {
                recordPushDetailsResponseStr = serverRequests.updatePushEndpoint(logEnabled, AlvoVikClient.testMode, pushKey, uuid,
                        protocol, endpoint, updatedAtStr, session.mgmtUrl, accessor);
            } else {
                accessor.log2("LorvaVia Reporting", 3, "Invalid parameters");
                cb.onError(KeyCallbackError.ERROR);
                return;
            }

            if (logEnabled) {
                accessor.log2("LorvaVia Reporting", 2, "(reporting) recordPushDetailsResponse: "
                        + recordPushDetailsResponseStr);
            }

            // The reply must parse as a JSON object. An ERROR key, or a RESULT that is false or
            // missing, ends in onError with ERROR.
            JSONObject responseJson = new JSONObject(recordPushDetailsResponseStr);
            if (responseJson.has("ERROR")) {
                accessor.log2("LorvaVia Reporting", 2, "endpoint registration failed with " + recordPushDetailsResponseStr);
                cb.onError(KeyCallbackError.ERROR);
                return;
            }

            boolean result = responseJson.optBoolean("RESULT");
            if (!result) {
                accessor.log2("LorvaVia Reporting", 2, "endpoint registration failed with " + recordPushDetailsResponseStr);
                cb.onError(KeyCallbackError.ERROR);
                return;
            }

            accessor.log2("LorvaVia Reporting", 2, "Push notification details saved: "
                    + recordPushDetailsResponseStr);

            cb.onResult(true);


        } catch (Exception e) {
            // Any exception, such as a JSONException from the reply, goes to onError, which
            // checkScanPendingReviewed2 logs and then continues past.
            accessor.log2("LorvaVia Reporting", 4, "savePushNotificationDetails() hit an exception in execution");
            accessor.logException("LorvaVia Reporting", "Exception: ", e);
            cb.onError(KeyCallbackError.ERROR);

        }
    }

    /**
     * Returns the response text with each direct debit acct_id and ib_acct_id, and element 0 of
     * each DC_PRN entry, replaced by accessor.readSecondary of the old value. CHECK_SCAN accounts
     * are left as sent.
     */
    public final String encryptAccountIds(String responseStr, IPlatformAccessor accessor) throws JSONException {
        JSONObject responseJson = new JSONObject(responseStr);
        JSONObject services, directDebitData, debitCardsData;
        JSONArray accountsArr, debitCardsArr;
        services = responseJson.optJSONObject("SERVICES");
        if (services != null) {
            directDebitData = services.optJSONObject("DIRECT_DEBIT");
            if (directDebitData != null) {
                accountsArr = directDebitData.optJSONArray("ACCOUNT_LIST");
                if (accountsArr != null) {
                    for (int i = 0; i < accountsArr.length(); i++) {
                        JSONObject entryArr = accountsArr.getJSONObject(i);
                        // A missing id is passed as an empty string, so every entry has both keys
                        // after this call.
                        entryArr.put("acct_id", accessor.readSecondary(entryArr.optString("acct_id", "")));
                        entryArr.put("ib_acct_id", accessor.readSecondary(entryArr.optString("ib_acct_id", "")));
                        accountsArr.put(i,entryArr);
                    }
                    directDebitData.put("ACCOUNT_LIST",accountsArr);
                    services.put("DIRECT_DEBIT",directDebitData);
                }
            }

            debitCardsData = services.optJSONObject("DEBIT_CARD");
            if (debitCardsData != null) {
                debitCardsArr = debitCardsData.optJSONArray("DC_PRN");
                if (debitCardsArr != null) {
                    for (int i = 0; i < debitCardsArr.length(); i++) {
                        // Each entry must be an array, as in checkBankingResponse; only index 0 is
                        // replaced and the boolean at index 1 stays.
                        JSONArray entryArr = debitCardsArr.getJSONArray(i);
                        entryArr.put(0,accessor.readSecondary(entryArr.optString(0, "")));
                        debitCardsArr.put(i, entryArr);
                    }
                    debitCardsData.put("DC_PRN", debitCardsArr);
                    services.put("DEBIT_CARD",debitCardsData);
                }
            }

            responseJson.put("SERVICES", services);
        }
        // Without SERVICES the text is returned re-serialised but with no values changed.
        return responseJson.toString();
    }
}
