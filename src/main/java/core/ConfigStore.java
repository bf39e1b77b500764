/*
 * Runs the debit card operations of a client: a balance inquiry, lock or unlock, pre-authorization
 * of a payment, and a timed refresh of the merchant list. The three card operations share one
 * order of steps. First they check the uuid and activation through CellHolder. Then they read the
 * stored key record, sign a challenge built from the request values and the stored counter, and
 * save the key record back. Only after that do they init the server with an operation tag and send
 * the request. Results and failures reach the caller only through its callback, with server error
 * codes turned into KeyCallbackError values.
 */
package core;

import lorvavia.core.CryptoUtils2;
import lorvavia.core.CellHolder;
import lorvavia.core.ColumnBase;
import AlvoVik.AlvoVikClient;
import AlvoVik.IPlatformAccessor;
import AlvoVik.KeyCallbackError;
import AlvoVik.PaymentType;
import AlvoVik.PlatformAccessorDelegate;

import lorvavia.core.Account;
import lorvavia.core.AuthorizeCallback;
import lorvavia.core.BalanceCallback;
import lorvavia.core.CryptoUtils;
import lorvavia.core.DebitCard;
import lorvavia.core.KeyUtils;
import lorvavia.core.PinChangeResultCallback;
import lorvavia.core.PreferenceStore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigStore {
	public AlvoVikClient api;
	/**
	 * Created once in the constructor and readied by CellHolder.initServer, with that operation's
	 * own tag, before each request is sent.
	 */
	public Account server;
	/**
	 * Holds ocraKey, serialNo and counter between reading the key record and saving it, and is
	 * passed whole to ColumnBase.saveKeys. As an instance field it is shared by every call on this
	 * object and overwritten by each card operation.
	 */
	public JSONObject keyData = new JSONObject();
	
	public ConfigStore(AlvoVikClient api) {
		this.api = api;
		this.server = new Account();
	}
	
	/**
	 * Codes are matched as exact strings, so "1" or " 01" fall to the default SERVER_ERROR, as
	 * does any code not listed. A null code makes the string switch throw NullPointerException.
	 */
	public static KeyCallbackError toCallbackError(String errorCode) {
		KeyCallbackError callbackError;
	    switch (errorCode)
	    {
	    case "WEB_SERVER_ERROR": 
	      callbackError = KeyCallbackError.SE_WEB_SERVER_ERROR;
	      break;
	    case "01": 
	      callbackError = KeyCallbackError.DC_01_INSUFFCIENT_FUNDS;
	      break;
	    case "99": 
	      callbackError = KeyCallbackError.DC_99_UNABLE_TO_CREDIT_CHECK;
	      break;
	    case "100": 
	      callbackError = KeyCallbackError.DC_100_SYSTEM_ERROR;
	      break;
	    case "101": 
	      callbackError = KeyCallbackError.DC_101_INVALID_IB_KEY;
	      break;
	    case "102": 
	      callbackError = KeyCallbackError.DC_102_INVALID_PRN;
	      break;
	    case "103": 
	      callbackError = KeyCallbackError.DC_103_INVALID_HMAC;
	      break;
	    default: 
	      callbackError = KeyCallbackError.SERVER_ERROR;
	      break;
	    }
	    return callbackError;
	}

	  /**
	   * Runs in two phases, each with its own catch. The first phase prepares the signature and
	   * saves the key record, and any exception there ends with ERROR before the server is
	   * contacted. The second phase talks to the server. When checkUuid, requireActivated or
	   * initServer return false, this method returns at once and reports nothing itself, since
	   * those calls are handed the callback.
	   */
	  public void checkBalance(boolean debug, String user, String prn, String inputCurrency, String uuid, IPlatformAccessor accessor, PreferenceStore preferences, PlatformAccessorDelegate fileStorage, BalanceCallback callback)
	  {
	    String hashedUuid;
	    String serialNo;
	    String currency;
	    String signature;
	    try
	    {
	      if (debug) {
	        accessor.log2("LorvaVia Debit Card", 1, "checkDCBalance() called for PRN: " + prn);
	      }
	      if (!CellHolder.checkUuid(debug, uuid, accessor, this.api, preferences, callback)) {
	        return;
	      }
	      if (!CellHolder.requireActivated(debug, accessor, this.api, fileStorage, callback)) {
	        return;
	      }
	      // Only null falls back to USD; an empty string is passed on as it is.
	      if (inputCurrency == null)
	      {
	        accessor.log2("LorvaVia Debit Card", 3, "input currency is null, setting to USD");
	        currency = "USD";
	      }
	      else
	      {
	        currency = inputCurrency;
	      }
	      // The server is sent the SHA-1 hash of the uuid, not the uuid itself.
	      hashedUuid = KeyUtils.hashWithAlgorithm("SHA-1", uuid);
	      JSONObject storedKey = ColumnBase.readStoredKeys(debug, user, uuid, fileStorage, preferences, accessor);
	      if (storedKey == null)
	      {
	        callback.onError(KeyCallbackError.FAILED_TO_READ_DATA);
	        return;
	      }
	      // The fields are copied into keyData so that this same object is what saveKeys writes
	      // back. A missing ocraKey or serialNo makes getString throw JSONException, which the
	      // catch below reports as ERROR.
	      this.keyData.put("ocraKey", storedKey.get("ocraKey"));
	      this.keyData.put("serialNo", storedKey.get("serialNo"));
	      serialNo = this.keyData.getString("serialNo");
	      this.keyData.put("counter", storedKey.get("counter"));
	      String ocraKey = this.keyData.getString("ocraKey");
	      // For example, PRN 4411 with counter 7 gives the hash input "4411:7". The hex signature
	      // sent to the server therefore depends on both values.
	      String challenge = CryptoUtils2.hashString(prn + ":" + this.keyData.getString("counter"));
	      // sign the challenge with the stored OCRA key
	      signature = CryptoUtils.bytesToHex(CryptoUtils2.hmac(CryptoUtils.stripLeadingZero(CryptoUtils.hexToBytes(ocraKey)), challenge.getBytes()));
	      // The key record is saved before anything is sent, so a failed save stops the operation
	      // with FAILED_TO_SAVE_DATA and no request is made.
	      if (!ColumnBase.saveKeys(debug, user, uuid, this.keyData, fileStorage, preferences, accessor))
	      {
	        callback.onError(KeyCallbackError.FAILED_TO_SAVE_DATA);
	        return;
	      }
	    }
	    catch (Exception exception)
	    {
	      accessor.log2("LorvaVia Debit Card", 4, "checkDCBalance() hit an exception in execution");
	      accessor.logException("LorvaVia Debit Card", "Exception: ", exception);
	      callback.onError(KeyCallbackError.ERROR);
	      return;
	    }
	    try
	    {
	      if (!CellHolder.initServer(debug, "DC_BALANCE", accessor, this.server, this.api, callback)) {
	        return;
	      }
	      if (debug) {
	        accessor.log2("LorvaVia Debit Card", 2, "PhoneAuthUtils.phoneAuthSaveKeys() finished successfully, proceeding to obtain balance for PRN: " + prn);
	      }
	      String response = this.server.dcBalanceInquiry(debug, AlvoVikClient.testMode, hashedUuid, serialNo, prn, currency, signature, this.api.mgmtUrl, accessor);
	      if (debug) {
	        accessor.log2("LorvaVia Debit Card", 2, "debitCardBalanceResponse: " + response);
	      }
	      // The error code is mapped through toCallbackError; only the codes listed there get
	      // their own value.
	      if (this.api.hasErrorInResponse(response))
	      {
	        KeyCallbackError error = toCallbackError(this.api.getErrorFromResponse(response));
	        accessor.log2("LorvaVia Debit Card", 4, "checkDebitCardResponse() error: " + this.api.getErrorFromResponse(response));
	        callback.onError(error);
	        return;
	      }
	      JSONObject responseJson = new JSONObject(response);
	      JSONObject debitCard = responseJson.getJSONObject("DEBIT_CARD");
	      // A response without a DEBIT_CARD object makes getJSONObject throw, which ends as ERROR
	      // in the catch below. A DEBIT_CARD missing any of the three spending fields gives
	      // SERVER_ERROR instead.
	      if ((debitCard.has("SPENDING_INFO_TIMESTAMP")) && (debitCard.has("SPENDING_CURRENCY")) && (debitCard.has("SPENDING_AMOUNT")))
	      {
	        callback.onTimedEvent(debitCard.getInt("SPENDING_AMOUNT"), debitCard.getString("SPENDING_CURRENCY"), debitCard.getLong("SPENDING_INFO_TIMESTAMP"));
	        return;
	      }
	      accessor.log2("LorvaVia Debit Card", 4, "missing response param in: " + responseJson);
	      callback.onError(KeyCallbackError.SERVER_ERROR);
	      return;
	    }
	    catch (Exception exception)
	    {
	      // If logging or the callback itself throws here, the outer handler logs again and
	      // reports ERROR once more, so the callback may get onError twice.
	      try
	      {
	        accessor.log2("LorvaVia Debit Card", 4, "debitCardLockOrUnlock()'s inner function hit an exception in execution");
	        accessor.logException("LorvaVia Debit Card", "Exception: ", exception);
	        callback.onError(KeyCallbackError.ERROR);
	      }
	      catch (Exception handlerException)
	      {
	        accessor.log2("LorvaVia Debit Card", 4, "checkDCBalance() hit an exception in execution");
	        accessor.logException("LorvaVia Debit Card", "Exception: ", handlerException);
	        callback.onError(KeyCallbackError.ERROR);
	      }
	    }
	  }

	  /**
	   * Follows the same two phases as checkBalance, but takes the accessor, file storage and
	   * preferences from the client's fields. The signed challenge is again PRN and counter only,
	   * for example "4411:7". After the server confirms, it also rewrites the locally stored card
	   * list.
	   */
	  public void lockOrUnlock(boolean debug, String user, String uuid, String prn, boolean lock, PinChangeResultCallback callback)
	  {
	    IPlatformAccessor accessor = this.api.platformAccessor;
	    PlatformAccessorDelegate fileStorage = this.api.fileStorage;
	    PreferenceStore preferences = this.api.preferences;
	    String hashedUuid;
	    String serialNo;
	    String signature;
	    try
	    {
	      if (debug) {
	        accessor.log2("LorvaVia Debit Card", 1, "debitCardLockOrUnlock() called with lock = " + lock);
	      }
	      if (!CellHolder.checkUuid(debug, uuid, accessor, this.api, preferences, callback)) {
	        return;
	      }
	      if (!CellHolder.requireActivated(debug, accessor, this.api, fileStorage, callback)) {
	        return;
	      }
	      hashedUuid = KeyUtils.hashWithAlgorithm("SHA-1", uuid);
	      JSONObject storedKey = ColumnBase.readStoredKeys(debug, user, uuid, fileStorage, preferences, accessor);
	      if (storedKey == null)
	      {
	        callback.onError(KeyCallbackError.FAILED_TO_READ_DATA);
	        return;
	      }
	      this.keyData.put("ocraKey", storedKey.get("ocraKey"));
	      this.keyData.put("serialNo", storedKey.get("serialNo"));
	      serialNo = this.keyData.getString("serialNo");
	      this.keyData.put("counter", storedKey.get("counter"));
	      String ocraKey = this.keyData.getString("ocraKey");
	      String challenge = CryptoUtils2.hashString(prn + ":" + this.keyData.getString("counter"));
	      // sign the challenge with the stored OCRA key
	      signature = CryptoUtils.bytesToHex(CryptoUtils2.hmac(CryptoUtils.stripLeadingZero(CryptoUtils.hexToBytes(ocraKey)), challenge.getBytes()));
	      if (!ColumnBase.saveKeys(debug, user, uuid, this.keyData, fileStorage, preferences, accessor))
	      {
	        callback.onError(KeyCallbackError.FAILED_TO_SAVE_DATA);
	        return;
	      }
	    }
	    catch (Exception exception)
	    {
	      accessor.log2("LorvaVia Debit Card", 4, "debitCardLockOrUnlock() hit an exception in execution");
	      accessor.logException("LorvaVia Debit Card", "Exception: ", exception);
	      callback.onError(KeyCallbackError.ERROR);
	      return;
	    }
	    try
	    {
	      if (!CellHolder.initServer(debug, "DC_LOCK", accessor, this.server, this.api, callback)) {
	        return;
	      }
	      if (debug) {
	        accessor.log2("LorvaVia Debit Card", 2, "PhoneAuthUtils.phoneAuthSaveKeys() finished successfully, proceeding to lockOrUnlock debit card with lock: " + lock);
	      }
	      String response = this.server.debitCardLockStatus(debug, AlvoVikClient.testMode, hashedUuid, serialNo, prn, lock, signature, this.api.mgmtUrl, accessor);
	      if (debug) {
	        accessor.log2("LorvaVia Debit Card", 2, "debitCardLockResponse: " + response);
	      }
	      if (this.api.hasErrorInResponse(response))
	      {
	        KeyCallbackError error = toCallbackError(this.api.getErrorFromResponse(response));
	        accessor.log2("LorvaVia Debit Card", 4, "checkDebitCardResponse() error: " + this.api.getErrorFromResponse(response));
	        callback.onError(error);
	        return;
	      }
	      // Boolean.parseBoolean is true only for "true" in any letter case. Any other RESULT, or
	      // null, counts as failure and gives onResult(false).
	      if (Boolean.parseBoolean(Account.getJsonValue(response, "RESULT", accessor)))
	      {
	        ArrayList<DebitCard> cards = AlvoVikClient.getStoredDebitCards(debug, accessor);
	        if ((debug) && (AlvoVikClient.testMode)) {
	          accessor.log2("LorvaVia Debit Card", 2, "pre, debit card pref string: " + preferences.getString("DEBIT_CARDS"));
	        }
	        if (cards != null) {
	          for (int i = 0; i < cards.size(); i++)
	          {
	            if (cards.get(i).id.equals(prn))
	            {
	              accessor.log2("LorvaVia Debit Card", 4, (lock ? "locking" : "unlocking") + " for PRN: " + accessor.readSecondary(prn));
	              // enabled is the opposite of locked. Locking an enabled card (enabled == lock ==
	              // true) sets enabled to false, and unlocking a disabled card (both false) sets
	              // it to true. When the card is already in the requested state only a warning is
	              // logged, and the method still ends with onResult(true).
	              if (cards.get(i).enabled == lock) {
	                cards.get(i).enabled = !lock;
	              } else {
	                accessor.log2("LorvaVia Debit Card", 3, "Debit card " + prn + " lock status is already " + (lock ? "locked" : "unlocked") + ". Failing now.");
	              }
	            }
	            else
	            {
	              accessor.log2("LorvaVia Debit Card", 3, "Could not find the specified debit card " + accessor.readSecondary(prn) + "in local storage");
	            }
	          }
	        }
	        // persist the cards as [prn, enabled] pairs
	        JSONArray storedCards = new JSONArray();
	        // Every card is written back, changed or not. With no stored cards an empty array "[]"
	        // replaces the DEBIT_CARDS preference; one locked card 4411 would be stored as
	        // [["4411",false]].
	        if (cards != null) {
	          for (int i = 0; i < cards.size(); i++)
	          {
	            JSONArray card = new JSONArray();
	            card.put(0, cards.get(i).id);
	            card.put(1, cards.get(i).enabled);
	            storedCards.put(card);
	          }
	        }
	        preferences.putString("DEBIT_CARDS", storedCards.toString());
	        if ((debug) && (AlvoVikClient.testMode)) {
	          accessor.log2("LorvaVia Debit Card", 2, "post, debit card pref string: " + preferences.getString("DEBIT_CARDS"));
	        }
	        callback.onResult(true);
	        return;
	      }
	      accessor.log2("LorvaVia Debit Card", 3, "Server reported that the " + (lock ? "lock" : "unlock") + " attempt for card " + accessor.readSecondary(prn) + " failed.");
	      callback.onResult(false);
	      return;
	    }
	    catch (Exception exception)
	    {
	      try
	      {
	        accessor.log2("LorvaVia Debit Card", 4, "debitCardLockOrUnlock()'s inner function hit an exception in execution");
	        accessor.logException("LorvaVia Debit Card", "Exception: ", exception);
	        callback.onError(KeyCallbackError.ERROR);
	      }
	      catch (Exception handlerException)
	      {
	        accessor.log2("LorvaVia Debit Card", 4, "debitCardLockOrUnlock() hit an exception in execution");
	        accessor.logException("LorvaVia Debit Card", "Exception: ", handlerException);
	        callback.onError(KeyCallbackError.ERROR);
	      }
	    }
	  }

	  /**
	   * Signs a challenge of PRN, amount, currency and counter, for example "4411:25.00:EUR:7",
	   * and passes the same amount and currency strings on to sendAuthorization. Unlike the other
	   * card operations it checks the network before initServer. The inner catch covers the
	   * network check, server init and request; the outer catch covers the key preparation.
	   */
	  public void preAuthorize(boolean debug, boolean approve, String amount, String prn, String currency, PaymentType paymentType, String merchantId, String user, String uuid, AuthorizeCallback callback)
	  {
	    IPlatformAccessor accessor = this.api.platformAccessor;
	    PlatformAccessorDelegate fileStorage = this.api.fileStorage;
	    PreferenceStore preferences = this.api.preferences;
	    try
	    {
	      if (debug) {
	        accessor.log2("LorvaVia Debit Card", 1, "preAuthorizeDebitCardTransaction() called");
	      }
	      if (!CellHolder.checkUuid(debug, uuid, accessor, this.api, preferences, callback)) {
	        return;
	      }
	      if (!CellHolder.requireActivated(debug, accessor, this.api, fileStorage, callback)) {
	        return;
	      }
	      // The SHA-1 hash of the uuid is what is sent to the server in place of the uuid.
	      String hashedUuid = KeyUtils.hashWithAlgorithm("SHA-1", uuid);
	      JSONObject storedKey = ColumnBase.readStoredKeys(debug, user, uuid, fileStorage, preferences, accessor);
	      if (storedKey == null)
	      {
	        callback.onError(KeyCallbackError.FAILED_TO_READ_DATA);
	        return;
	      }
	      this.keyData.put("ocraKey", storedKey.get("ocraKey"));
	      this.keyData.put("serialNo", storedKey.get("serialNo"));
	      String serialNo = this.keyData.getString("serialNo");
	      this.keyData.put("counter", storedKey.get("counter"));
	      String ocraKey = this.keyData.getString("ocraKey");
	      String challenge = CryptoUtils2.hashString(prn + ":" + amount + ":" + currency + ":" + this.keyData.getString("counter"));
	      // sign the challenge with the stored OCRA key
	      String signature = CryptoUtils.bytesToHex(CryptoUtils2.hmac(CryptoUtils.stripLeadingZero(CryptoUtils.hexToBytes(ocraKey)), challenge.getBytes()));
	      // As in the other operations, the key record is saved before any network step, so a
	      // failed save means no request is sent.
	      if (!ColumnBase.saveKeys(debug, user, uuid, this.keyData, fileStorage, preferences, accessor))
	      {
	        callback.onError(KeyCallbackError.FAILED_TO_SAVE_DATA);
	        return;
	      }
	      try
	      {
	        if (debug) {
	          accessor.log2("LorvaVia Debit Card", 2, "PhoneAuthUtils.phoneAuthSaveKeys() finished successfully, proceeding to init with server.");
	        }
	        
	        if (!CellHolder.requireNetwork(accessor, callback)) {
	          return;
	        }
	        
	        if (!CellHolder.initServer(debug, "DC_PRE_AUTH", accessor, this.server, this.api, callback)) {
	          return;
	        }
	        sendAuthorization(debug, approve, hashedUuid, serialNo, prn, amount, currency, paymentType, merchantId, signature, accessor, callback);
	        
	        return;
	      }
		  catch (Exception exception)
	      {
	        accessor.log2("LorvaVia Debit Card", 4, "preAuthorizeDebitCardTransaction()'s inner function hit an exception in execution");
	        accessor.logException("LorvaVia Debit Card", "Exception: ", exception);
	        callback.onError(KeyCallbackError.ERROR);
	        return;
	      }
		}
		catch (Exception exception)
		{
		  accessor.log2("LorvaVia Debit Card", 4, "preAuthorizeDebitCardTransaction() hit an exception in execution");
	      accessor.logException("LorvaVia Debit Card", "Exception: ", exception);
	      callback.onError(KeyCallbackError.ERROR);
		}
	 }

	  /**
	   * Sends the signed authorization, with paymentType given by its enum constant name, and
	   * reports the outcome through onFlag. It has no catch of its own, so any exception, such as
	   * a NullPointerException from a null paymentType, goes to the caller; from preAuthorize that
	   * ends as ERROR.
	   */
	  public final void sendAuthorization(boolean debug, boolean approve, String hashedUuid, String serialNo, String prn, String amount, String currency, PaymentType paymentType, String merchantId, String signature, IPlatformAccessor accessor, AuthorizeCallback callback)
	  {
	    if (debug) {
	        accessor.log2("LorvaVia Debit Card", 1, "sendDebitCardAuthorization() called");
	    }
	    String response = this.server.authorizeDc2(debug, approve, hashedUuid, serialNo, amount, currency, prn, paymentType.name(), merchantId, signature, this.api.mgmtUrl, accessor);
	    if (debug) {
	      accessor.log2("LorvaVia Debit Card", 2, "httpAuthorizeDCResponse: " + response);
	    }
	    if (this.api.hasErrorInResponse(response))
	    {
	      KeyCallbackError error = toCallbackError(this.api.getErrorFromResponse(response));
	      accessor.log2("LorvaVia Debit Card", 4, "sendDebitCardAuthorization() error: " + this.api.getErrorFromResponse(response));
	      callback.onError(error);
	      return;
	    }
		// RESULT follows the same parseBoolean rule as in lockOrUnlock. A false result still goes
		// to onFlag rather than onError, and EXPIRATION is passed on as returned, possibly null.
		boolean result = Boolean.parseBoolean(Account.getJsonValue(response, "RESULT", accessor));
	    String expiration = Account.getJsonValue(response, "EXPIRATION", accessor);
	    callback.onFlag(result, expiration);
	  }

	  /**
	   * Refreshes the merchant list at most once per 72000-second window, as decided by
	   * isMerchantListUpdateNeeded. It reports onResult(true) only when a new, non-empty list is
	   * stored. Only JSONException is caught here, so any other exception, including one from the
	   * freshness check that runs before the try, goes to the caller.
	   */
	  public void updateMerchantList(boolean debug, PinChangeResultCallback callback)
	  {
	    IPlatformAccessor accessor = this.api.platformAccessor;
	    if (!isMerchantListUpdateNeeded(accessor))
	    {
	      accessor.log2("LorvaVia Debit Card", 1, "updateMerchantList will not start");
	      callback.onResult(false);
	      return;
	    }
	    accessor.log2("LorvaVia Debit Card", 2, "updateMerchantList start");
	    try
	    {
	      // When init fails the method returns without a result of its own; initServer is handed
	      // the callback.
	      if (!CellHolder.initServer(debug, "DC_MERCHANTS", accessor, this.server, this.api, callback)) {
	        return;
	      }
	      String response = this.server.merchantsDc3(debug, this.api.mgmtUrl, accessor);
	      accessor.log2("LorvaVia Debit Card", 1, "merchantListResponse: " + response);
	      JSONObject responseJson = new JSONObject(response);
	      // optString gives an empty string when ERROR is absent, so only a non-empty value counts
	      // as an error. It is mapped with AlvoVikClient.mapServerError, not toCallbackError.
	      String serverError = responseJson.optString("ERROR");
	      if (!serverError.isEmpty())
	      {
	    	KeyCallbackError error = AlvoVikClient.mapServerError(serverError);
	        accessor.log2("LorvaVia Debit Card", 4, "merchantListResponse() error: " + serverError);
	        callback.onError(error);
	        return;
	      }
	      if (!responseJson.has("DC_MERCHANTS"))
	      {
	        accessor.log2("LorvaVia Debit Card", 2, "No merchants reported by server.");
	        callback.onResult(false);
	        return;
	      }
	      String merchants = responseJson.getString("DC_MERCHANTS");
	      String storedMerchants = accessor.hashValue("DC_MERCHANTS");
	      // An unchanged list, compared ignoring case, still renews MERCHANT_LIST_UPDATED_AT, so
	      // the next check waits a full window again.
	      if ((storedMerchants != null) && (storedMerchants.equalsIgnoreCase(merchants)))
	      {
	        accessor.log2("LorvaVia Debit Card", 2, "No change in the merchant list");
	        accessor.matches("MERCHANT_LIST_UPDATED_AT", String.valueOf(System.currentTimeMillis() / 1000L));
	        callback.onResult(false);
	        return;
	      }
	      // An empty array is neither stored nor time-stamped, so the next call tries again. A
	      // value that is not a JSON array throws JSONException and gives ERROR.
	      if (new JSONArray(merchants).length() == 0)
	      {
	        accessor.log2("LorvaVia Debit Card", 2, "Empty merchant list reported by server.");
	        callback.onResult(false);
	        return;
	      }
	      // The list is written first, then its timestamp in Unix seconds.
	      accessor.matches("DC_MERCHANTS", merchants);
	      accessor.matches("MERCHANT_LIST_UPDATED_AT", String.valueOf(System.currentTimeMillis() / 1000L));
	      accessor.log2("LorvaVia Debit Card", 2, "Merchant list updated");
	      callback.onResult(true);
	    }
	    catch (JSONException exception)
	    {
	      accessor.logException("LorvaVia Debit Card", "Exception: ", exception);
	      callback.onError(KeyCallbackError.ERROR);
	    }
	}

	  /**
	   * Decides from MERCHANT_LIST_UPDATED_AT, kept as Unix seconds and read through a new
	   * PreferenceStore bound to the accessor. A missing or empty value means an update is needed,
	   * and so does a timestamp later than the current time. A value that is not a whole number
	   * makes Long.parseLong throw NumberFormatException out of this method.
	   */
	  public final boolean isMerchantListUpdateNeeded(IPlatformAccessor accessor)
	  {
	    accessor.log2("LorvaVia Debit Card", 1, "updateMerchantListNeeded start");
	    PreferenceStore store = new PreferenceStore();
	    store.setAccessor(accessor);
	    String updatedAt = store.getString("MERCHANT_LIST_UPDATED_AT");
	    if ((updatedAt != null) && (!updatedAt.isEmpty()))
	    {
	      long lastUpdate = Long.parseLong(updatedAt);
	      long now = System.currentTimeMillis() / 1000L;
	      if (now < lastUpdate)
	      {
	        accessor.log2("LorvaVia Debit Card", 3, "Current date passed in to updateNeeded() is earlier than the recorded date of last update");
	        return true;
	      }
	      // the list is refreshed once it is older than 72000 seconds (20 hours)
	      boolean needed;
	      // The test is strictly greater-than: with lastUpdate 1000, now 73000 gives false and now
	      // 73001 gives true.
	      if (lastUpdate + 72000L < now) {
	        needed = true;
	      } else {
	        needed = false;
	      }
	      accessor.log2("LorvaVia Debit Card", 1, "updateMerchantListNeeded response: " + needed);
	      return needed;
	    }
	    accessor.log2("LorvaVia Debit Card", 2, "No date for when we last reported to the server. Update needed.");
	    return true;
	  }
}
