/*
 * Runs two check-scan server calls for this device. checkScanVerify sends the front and back
 * images with a one-time code and keeps the key the server returns; checkScanDetails later sends
 * that key to fetch the request's result. Both run the CellHolder UUID and activation checks
 * first, report through a callback and return right after any error. requestKey is the state they
 * share, so it is null when checkScanDetails sends it until a checkScanVerify call succeeds.
 * disclaimerReviewed is a static helper that marks every stored account as having signed the
 * disclaimer.
 */
package AlvoVik;

import lorvavia.core.CellHolder;
import lorvavia.core.ActionCallback;
import lorvavia.core.CryptoUtils;
import lorvavia.core.CryptoUtils2;
import lorvavia.core.ColumnBase;
import lorvavia.core.KeyListCallback;
import lorvavia.core.KeyUtils;
import lorvavia.core.PreferenceStore;
import core.ServerError;
import lorvavia.core.Account;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Check scanning operations.
 */
public final class CheckScanManager {
	public AlvoVikClient context;
	public PlatformAccessorDelegate delegate; 
	public IPlatformAccessor accessor; 
	public PreferenceStore keyStore; 
	/**
	 * Also serves as the server connection and is initialised per request by CellHolder.initServer.
	 */
	public Account scanStore;
	public String deviceId;
	/**
	 * Set only by a successful checkScanVerify. Every attempt that gets past initServer clears it
	 * first, so a failed attempt leaves no stale key for checkScanDetails.
	 */
	public String requestKey;

	public CheckScanManager(AlvoVikClient ctx) {
		context = ctx;
		scanStore = new Account();
		accessor = ctx.platformAccessor;
		delegate = ctx.fileStorage;
		keyStore = ctx.preferences;
		// The device ID is read once here, and every later call uses this cached value.
		deviceId = ctx.platformAccessor.getDeviceId();
		requestKey = null;
	}

	public void checkScanVerify(final boolean verbose,
			final String userId,
			final String accountNumber,
			final double amount,
			final byte[] front,
			final byte[] back,
			final ActionCallback callback)
	{
		accessor.log2("LorvaVia Check Scan", 2,"Check Scan Send start");
		// If any guard fails, the method returns without calling callback.execute.
		if (!CellHolder.checkUuid(verbose, deviceId, accessor, context, keyStore, callback)
		) {
			return;
		}
		if (!CellHolder.requireActivated(verbose, accessor, context, delegate, callback)) {
			return;
		}
		try {
			if (!CellHolder.initServer(verbose, "SCAN_CHECK_VERIFY", accessor, scanStore, context, callback) ) {
				return;
			}

			// Forget the previous request key
			requestKey = null;

			// The server receives the SHA-1 hash of the device ID, not the raw ID.
			final String hashedDeviceId = KeyUtils.hashWithAlgorithm("SHA-1", deviceId);
			JSONObject keyData = ColumnBase.readStoredKeys(verbose, userId, deviceId, delegate, keyStore, accessor);
			if (keyData == null) {
				callback.onError(KeyCallbackError.FAILED_TO_READ_DATA);
				return;
			}
			String serialNo = keyData.optString("serialNo", null);
			String key = keyData.optString("ocraKey", null);
			// The one-time code is an HMAC over the hash of this phrase, keyed by the stored hex
			// ocraKey after CryptoUtils.stripLeadingZero. Its hex digest is sent as otp.
			String phrase = accountNumber + ":CHSC:" + keyData.optString("counter", null);
			String otpValue = CryptoUtils2.hashString(phrase);
			byte[] digest = CryptoUtils2.hmac(CryptoUtils.stripLeadingZero(CryptoUtils.hexToBytes(key)), otpValue.getBytes());
			if (digest == null) {
				accessor.log2("LorvaVia Check Scan", 4,"Hashing failed");
				callback.onError( KeyCallbackError.ERROR );
				return;
			}
			String otp = CryptoUtils.bytesToHex(digest);
			// keyData is saved back before the request goes out. If saving fails, the call ends
			// with FAILED_TO_SAVE_DATA and nothing is sent.
			boolean saved = ColumnBase.saveKeys(verbose, userId, deviceId, keyData, delegate, keyStore, accessor);
			if(!saved){
				accessor.log2("LorvaVia Check Scan", 4,"PhoneAuthUtils.phoneAuthSaveKeys failed");
				callback.onError(KeyCallbackError.FAILED_TO_SAVE_DATA);
				return;
			}
			String json = scanStore.sendImageVerify(verbose, hashedDeviceId, serialNo, accountNumber, amount, front, back, otp, context.mgmtUrl, accessor);
			if (verbose) {
				accessor.log2("LorvaVia Check Scan", 1, "checkScanVerify HTTP response: "+json);
			}
			if ((json == null) || json.isEmpty()) {
				accessor.log2("LorvaVia Check Scan", 4, "checkScanVerify response is empty");
				callback.onError(KeyCallbackError.ERROR);
				return;
			}
			final JSONObject objResp = new JSONObject(json);
			// An ERROR key, whatever its value, ends the call with CHECK_SCAN_ERROR. A reply
			// without a key string also ends in an error, so callback.execute runs only once
			// requestKey is non-null.
			if (objResp.has("ERROR")) {
				accessor.log2("LorvaVia Check Scan", 4, "Check Scan Verify error: "+objResp.get("ERROR"));
				callback.onError(KeyCallbackError.CHECK_SCAN_ERROR);
				return;
			}
			requestKey = objResp.optString("key", null);
			if (requestKey == null) {
				accessor.log2("LorvaVia Check Scan", 4, "checkScanVerify response has no KEY");
				callback.onError(KeyCallbackError.ERROR);
				return;
			}
			if (verbose) {
				accessor.log2("LorvaVia Check Scan", 2, "Request KEY saved: "+requestKey);
			}
			
		}
		catch (RuntimeException|JSONException ex) {
			accessor.logException("LorvaVia Check Scan", "Check Scan Send Exception: ", ex);
			callback.onError(KeyCallbackError.ERROR);
			return;
		}
		callback.execute();
	}
	
	/**
	 * Loads the JSON array stored under CHECK_SCAN_ACCOUNTS through a new PreferenceStore bound to
	 * the given accessor. It sets is_disclaimer_signed to true on every element, writes the array
	 * back and stores the pending-reviewed flag as the text true. It returns false, writing
	 * nothing, when nothing is stored or when the text is not an array of objects.
	 */
	public static boolean disclaimerReviewed(final IPlatformAccessor _platformAccessor) {
		_platformAccessor.log2("LorvaVia Check Scan", 2, "disclaimerReviewed() Save Reviewed Pending");
		final PreferenceStore preferences = new PreferenceStore();
		preferences.setAccessor(_platformAccessor);
		String accounts = preferences.getString("CHECK_SCAN_ACCOUNTS");
		if ((accounts==null) || accounts.isEmpty()) {
			_platformAccessor.log2("LorvaVia Check Scan", 4, "disclaimerReviewedLocal() No accounts found");
			return false;
		}
		try {
			final JSONArray jDds = new JSONArray(accounts);
			final int size = jDds.length();
			for(int i=0;i<size;++i) {
				final JSONObject jAccount = jDds.getJSONObject(i);
				jAccount.put("is_disclaimer_signed", true);
				// put(i, ...) stores the same object that was already changed in place.
				jDds.put(i,jAccount);
			}
			preferences.putString("CHECK_SCAN_ACCOUNTS", String.valueOf(jDds));
			preferences.putString("CHECK_SCAN_DISCLAIMER_PENDING_REVIEWED", String.valueOf(true));
			return true;
		} catch (JSONException e) {
			_platformAccessor.logException("LorvaVia Check Scan", "disclaimerReviewedLocal Exception: ", e);
			return false;
		}
	}
	
	public void checkScanDetails(final boolean verbose,
			final KeyListCallback callback)
	{
		accessor.log2("LorvaVia Check Scan", 2, "Check Scan Details start");
		if (!CellHolder.checkUuid(verbose, deviceId, accessor, context, keyStore, callback)
		) {
			return;
		}
		if (!CellHolder.requireActivated(verbose, accessor, context, delegate, callback)) {
			return;
		}
		try {
			// requestKey is the value kept by the last successful checkScanVerify, or null.
			String json = scanStore.getCheckDetails(verbose, requestKey, context.mgmtUrl , accessor);
			if (verbose) {
				accessor.log2("LorvaVia Check Scan", 1, "checkScanDetails HTTP response: "+json);
			}
			final JSONObject objResp = new JSONObject(json);
			if (objResp.has("ERROR")) {
				final Object error = objResp.get("ERROR");

				// An ERROR array goes to onKeysListed only if every entry parses to a ServerError
				// with a non-empty message; a single blank message turns the whole result into
				// CHECK_SCAN_ERROR. An empty array counts as valid and produces an empty errors
				// array.
				if (error instanceof JSONArray) {
					final JSONArray errorsObj = (JSONArray)error;
					final int len = errorsObj.length();
					ServerError[] errors = new ServerError[len];
					boolean allValid = true;
					for(int i=0; i<len; ++i) {
						final JSONObject item = errorsObj.getJSONObject(i);
						final ServerError serverError = ServerError.parse(item);
						errors[i] = serverError;
						final String msg = serverError.message;
						allValid = allValid && (msg!=null) && (msg.length()>0);
					}
					accessor.log2("LorvaVia Check Scan", 4, "Check Scan Details errors: "+Arrays.toString(errors));
					if (allValid) {
						callback.onKeysListed(errors);
					}
					else {
						callback.onError(KeyCallbackError.CHECK_SCAN_ERROR);
					}
				}
				else {
					accessor.log2("LorvaVia Check Scan", 4, "Check Scan Details error: "+error.toString());
					callback.onError(KeyCallbackError.CHECK_SCAN_ERROR);
				}
				return;
			}
			
			final String status = objResp.optString("state", null);
			final String checkNumber = objResp.optString("check_number", null);
			// A state of PENDING, compared without regard to case, with no check_number calls
			// onDone. Every other response is parsed as a CheckRequest and passed to
			// onKeyAvailable.
			if ((status != null) && status.equalsIgnoreCase("PENDING") && (checkNumber==null) ) {
				callback.onDone();
			}
			else {
				callback.onKeyAvailable(CheckRequest.parse(objResp));
			}

		} catch (JSONException|TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException e) {
			accessor.logException("LorvaVia Check Scan", "Check Scan Details Exception: ", e);
			callback.onError(KeyCallbackError.ERROR);
		}
	}
}
