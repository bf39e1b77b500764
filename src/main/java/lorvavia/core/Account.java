/*
 * Builds form-encoded query strings for each server action and sends them through one
 * SessionExchanger held by the instance, returning the reply text. Parameter values pass through
 * urlEncode, which turns null or empty into an empty value, so most keys are always sent and only
 * a few optional keys are added conditionally. Methods taking logSensitiveExpand log a one-line
 * summary themselves when sensitive logging is on without expansion, and give the transport a
 * sensitive flag that is true only when both flags are on. Some methods pass the reply through
 * unwrapJsonp; the rest return the transport's string as is. Static helpers parse JSON replies and
 * log parse failures through the accessor.
 */
package lorvavia.core;

import AlvoVik.AlvoVikClient;
import AlvoVik.IPlatformAccessor;
import AlvoVik.ServerEnvironment;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the LorvaVia server requests and sends them through the session transport.
 */
public final class Account {
	/**
	 * One exchanger per Account, used by every request method; the session id read and written by
	 * getSession and setSession is held in it. The field is public and not final, so assigning a
	 * new exchanger changes the session that later calls on this Account see.
	 */
	public SessionExchanger transport = new SessionExchanger();

	/**
	 * Parses the whole string as a JSON object and reports whether the key is present; a key whose
	 * value is JSON null still counts as present. Unparseable text is logged through the accessor
	 * and yields false, so false does not tell an absent key from bad input.
	 */
	@Deprecated
	public static boolean jsonPropExists(String jsonStr, String propName, IPlatformAccessor accessor) {
		try {
			final JSONObject jo = new JSONObject(jsonStr);
			return jo.has(propName);
		} catch (JSONException e) {
			accessor.logException("LorvaVia HttpClient", "exception at jsonPropExists", e);
			return false;
		}
	}
	
	/**
	 * Delegates entirely to SessionExchanger.isReachable and adds no checks of its own.
	 */
	public static boolean checkResponse(String resp, IPlatformAccessor accessor){
		return SessionExchanger.isReachable(resp, accessor);
	}
	
	/**
	 * Used for every string parameter in the request builders, so each value is encoded
	 * independently before being joined with '&' and '='.
	 */
	public static String urlEncode(String urlComponent) {
		// Null and empty both become "", so a caller passing null still produces the key with an
		// empty value, for example "&SERIAL_NO=".
		if (urlComponent == null || urlComponent.isEmpty()) {
			return "";
		}
		try {
			// Form encoding in UTF-8: spaces become '+' and reserved characters are
			// percent-escaped. For example, "a b&c" becomes "a+b%26c", which keeps an '&' inside a
			// value from splitting the query.
			urlComponent = URLEncoder.encode(urlComponent, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return urlComponent;
	}
	
	/**
	 * Null or empty input returns null rather than "", so callers of the unwrapping methods must
	 * handle null. Any text not starting with 'n' comes back unchanged, whether or not it starts
	 * with '{'.
	 */
	public static String unwrapJsonp(String resp) {
		if (resp == null || resp.isEmpty()) {
			return null;
		}
		if (resp.charAt(0) == 'n') {
			// wrapped response: drop the 5 leading and 2 trailing characters
			final int len = resp.length();
			// Keeps characters from index 5 up to two before the end. For a 12-character reply,
			// substring(5, 10) keeps 5 characters. A reply starting with 'n' must be at least 7
			// characters long, or substring throws.
			return resp.substring(5, len - 2);
		} else if (resp.charAt(0) == '{') {
			// this is simple json object
			return resp;
		} else {
			return resp;
		}
	}
	
	/**
	 * @return null if property not found or the json cannot be parsed
	 */
	@Deprecated
	public static String getJsonValue(String respUnwrapped, String propName, IPlatformAccessor accessor) {
		try {
			final JSONObject jo = new JSONObject(respUnwrapped);
			// optString returns non-string values as their text form, so a numeric 5 comes back as
			// "5".
			return jo.optString(propName, null);
		} catch (JSONException e) {
			accessor.logException("LorvaVia HttpClient", "exception at getJSONValue", e);
			return null;
		}
	}

	/**
	 * Sends the second-factor completion with RESP_TYPE=JSONP and VERSION=1, then unwraps the
	 * reply; sfc goes under RESPONSE and sf under SF.
	 */
	public String completeTwoFactor(boolean logSensitive, boolean logSensitiveExpand, String trustedId, String sfc, String sf, String serverUrl, IPlatformAccessor accessor) {
		// Logging rule shared by every method with logSensitiveExpand: with logSensitive on and
		// expand off, this summary holding only the URL and action name is logged and the
		// transport gets false. With both on, nothing is logged here and the transport gets true.
		// With logSensitive off, the transport gets false.
		if (logSensitive && !logSensitiveExpand) {
			accessor.log2("LorvaVia HttpClient", 2, "sensitive exchangeData " + serverUrl + "?ACTION=COMPLETETWOFACT...");
		}
		String request = "ACTION=COMPLETETWOFACT&USER=" + urlEncode(trustedId) + "&RESPONSE=" + urlEncode(sfc) + "&RESP_TYPE=JSONP&SF=" + urlEncode(sf) + "&VERSION=1";
		String response = transport.exchangeData2(logSensitive && logSensitiveExpand, serverUrl, request, accessor);
		String ret = unwrapJsonp(response);
		return ret;
	}
	
	/**
	 * Sends a bare action with no parameters and returns the reply without unwrapping.
	 */
	public String getPhoneData(boolean logSensitive, String serverUrl, IPlatformAccessor accessor) {
		String request = "ACTION=GET_PHONE_DATA";
		String response = transport.exchangeData2(logSensitive, serverUrl, request, accessor);
		return response;
	}
	
	/**
	 * Opens a session with VERSION=3 and the encoded mode, then unwraps the reply; a null mode
	 * sends an empty MODE value.
	 */
	public String initSession(boolean logSensitive, String mode,  String serverUrl, IPlatformAccessor accessor) {
		String request = "ACTION=INIT&VERSION=3&MODE=" + urlEncode(mode);
		if (accessor.isDebug()) { // test redirect is only requested in debug builds
			request += "&TEST_REDIRECT=1";
		}
		String response = transport.exchangeData2(logSensitive, serverUrl, request, accessor);
		response = unwrapJsonp(response);
		return response;
	}
	
	/**
	 * sessionId is passed to the transport in the position that other methods use for serverUrl,
	 * so it is the target of this exchange; the reply is not unwrapped.
	 */
	public String getParams(boolean logSensitive, final String sessionId, IPlatformAccessor accessor) {
		String request = "ACTION=GET_PARAMS";
		String response = transport.exchangeData2(logSensitive, sessionId, request, accessor);
		return response;
	}

	/**
	 * The summary log line prefixes the action with sessionId, because that value is what this
	 * method passes to the transport as its target.
	 */
	public String changePin(boolean logSensitive, boolean logSensitiveExpand, String challengeResponse, String e_pin, String serial, String sessionId, IPlatformAccessor accessor) {
		if (logSensitive && !logSensitiveExpand) {
			accessor.log2("LorvaVia HttpClient", 2, "sensitive exchangeData " + sessionId + "?ACTION=PIN_CHANGE...");
		}
		String request = "ACTION=PIN_CHANGE" + "&CHALLENGE_RESPONSE=" + urlEncode(challengeResponse) + "&E_PIN="
				+ urlEncode(e_pin) + "&SERIAL_NO=" + urlEncode(serial);
		String response = transport.exchangeData2(logSensitive && logSensitiveExpand, sessionId, request, accessor);
		return response;
	}

	public String getSecondFactorConfig(boolean logSensitive, String sessionId, IPlatformAccessor accessor) {
		String request = "ACTION=SECOND_FACTOR_CONFIG";
		String response = transport.exchangeData2(logSensitive, sessionId, request, accessor);
		return response;
	}

	/**
	 * network is sent under PHONE_TYPE and phoneCountry under COUNTRY_CODE; the reply is returned
	 * raw.
	 */
	public String setPhoneData(boolean logSensitive, String phone, String network, String phoneCountry, String sessionId, IPlatformAccessor accessor) {
		String request = "ACTION=SET_PHONE_DATA" + "&PHONE_NUM=" + urlEncode(phone) + "&PHONE_TYPE=" + urlEncode(network) + "&COUNTRY_CODE=" + urlEncode(phoneCountry);
		final String response = transport.exchangeData2(logSensitive, sessionId, request, accessor);
		return response;
	}

	/**
	 * The only request here carrying just an OS value; unlike most methods, its reply is unwrapped
	 * before return.
	 */
	public String isUserEnabled(boolean logSensitive, String os, String sessionId, IPlatformAccessor accessor) {
		String request = "ACTION=IS_USER_ENABLED&OS="+urlEncode(os);
		String response = transport.exchangeData2(logSensitive, sessionId, request, accessor);
		response = unwrapJsonp(response);
		return response;
	}

	/**
	 * The access code is encoded and sent under AC; the reply is returned raw.
	 */
	public String validateAccessCode(boolean logSensitive, String ac, String sessionId, IPlatformAccessor accessor) {
		String request = "ACTION=VALIDATE_AC&AC="+urlEncode(ac);
		String response = transport.exchangeData2(logSensitive, sessionId, request, accessor);
		return response;
	}

	/**
	 * c is sent under CODE, trustedId under ID and bankConfirms under H; all six values are
	 * encoded, and none is optional.
	 */
	public String validateCustomer(final boolean logSensitive, boolean logSensitiveExpand, String h_uuid, String serial_no, String c, String nonce, String trustedId,
			String bankConfirms, String serverUrl, IPlatformAccessor accessor) {
		if (logSensitive && !logSensitiveExpand) {
			accessor.log2("LorvaVia HttpClient", 2, "sensitive exchangeData " + serverUrl + "?ACTION=VALIDATE_CUST...");
		}
		final String request = "ACTION=VALIDATE_CUST"
				+ "&H_UUID="+urlEncode(h_uuid)
				+ "&SERIAL_NO="+urlEncode(serial_no)
				+ "&CODE="+urlEncode(c)
				+ "&NONCE="+urlEncode(nonce)
				+ "&ID="+urlEncode(trustedId)
				+ "&H="+urlEncode(bankConfirms);
		final String response = transport.exchangeData2(logSensitive && logSensitiveExpand, serverUrl, request, accessor);
		return response;
	}

	/**
	 * biometric_auth_id is sent under SID; a null id still sends an empty SID value.
	 */
	public String initDataRead(final boolean logSensitive, final String biometric_auth_id, String serverUrl, IPlatformAccessor accessor) {
		final String request = "ACTION=INIT_DATA_READ" + "&SID="+urlEncode(biometric_auth_id);
		final String response = transport.exchangeData2(logSensitive, serverUrl, request, accessor);
		return response;
	}

	/**
	 * Bare action with no parameters; compare initRecoverAuth, which differs only in the action
	 * name.
	 */
	public String initRecoverAuthDataLoss(final boolean logSensitive, String serverUrl, IPlatformAccessor accessor) {
		final String request = "ACTION=INIT_RECOVER_AUTH_DATA_LOSS";
		final String response = transport.exchangeData2(logSensitive, serverUrl, request, accessor);
		return response;
	}

	public String initRecoverAuth(final boolean logSensitive, String serverUrl, IPlatformAccessor accessor) {
		final String request = "ACTION=INIT_RECOVER_AUTH";
		final String response = transport.exchangeData2(logSensitive, serverUrl, request, accessor);
		return response;
	}

	/**
	 * Follows the shared logging rule; the summary names the DEBIT_CARD_LOCK_STATUS action.
	 */
	public String debitCardLockStatus(boolean logSensitive, boolean logSensitiveExpand, String h_uuid, String serial, String prn, boolean lockCard, String signedParams, String serverUrl, IPlatformAccessor accessor) {
		if (logSensitive && !logSensitiveExpand) {
			accessor.log2("LorvaVia HttpClient", 2, "sensitive exchangeData " + serverUrl + "?ACTION=DEBIT_CARD_LOCK_STATUS...");
		}
		// LOCK_CARD is the boolean's text, "true" or "false", appended without encoding;
		// signedParams goes under H.
		final String request = "ACTION=DEBIT_CARD_LOCK_STATUS&H_UUID=" + urlEncode(h_uuid) + "&SERIAL_NO=" + urlEncode(serial) + "&PRN=" + urlEncode(prn) + "&LOCK_CARD="
				+ lockCard + "&H=" + urlEncode(signedParams);
		final String response = transport.exchangeData2(logSensitive && logSensitiveExpand, serverUrl, request, accessor);
		return response;
	}

	/**
	 * Builds the same PHONE_CURRENTLY_ENABLED request, with the same key and encoding, as
	 * checkPhoneEnabled.
	 */
	public String phoneCurrentlyEnabled(boolean logSensitive, String h_uuid, String serverUrl, IPlatformAccessor accessor) {
		final String request = "ACTION=PHONE_CURRENTLY_ENABLED" + "&H_UUID="+urlEncode(h_uuid);
		final String response = transport.exchangeData2(logSensitive, serverUrl, request, accessor);
		return response;
	}

	/**
	 * All string values are encoded, and the carrier country goes under COUNTRY_CODE.
	 */
	public String recordPhoneInfo(boolean logSensitive, boolean logSensitiveExpand, String serial, String os, String carrier_name, String carrier_country, String app_version, String h_uuid,
			String storage, int features, String serverUrl, IPlatformAccessor accessor) {
		if (logSensitive && !logSensitiveExpand) {
			accessor.log2("LorvaVia HttpClient", 2, "sensitive exchangeData " + serverUrl + "?ACTION=RECORD_PHONE_INFO_2...");
		}
		// FEATURE_AVAILABILITY is an int, written in decimal without encoding.
		final String request = "ACTION=RECORD_PHONE_INFO_2&SERIAL_NO=" + urlEncode(serial) + "&OS=" + urlEncode(os) + "&CARRIER_NAME=" + urlEncode(carrier_name) + "&COUNTRY_CODE="
				+ urlEncode(carrier_country) + "&APP_VERSION=" + urlEncode(app_version) + "&H_UUID=" + urlEncode(h_uuid) + "&STORAGE=" + urlEncode(storage) + "&FEATURE_AVAILABILITY="
				+ features;
		final String response = transport.exchangeData2(logSensitive && logSensitiveExpand, serverUrl, request, accessor);
		return response;
	}

	/**
	 * INSTR=ADD is fixed between SERIAL_NO and PROTOCOL; regTime is sent as the given string,
	 * encoded, with no date formatting here.
	 */
	public String addPushEndpoint(boolean logSensitive, boolean logSensitiveExpand, String serial, String h_uuid, String protocol, String endpoint, String regTime,
			String serverUrl, IPlatformAccessor accessor) {
		if (logSensitive && !logSensitiveExpand) {
			accessor.log2("LorvaVia HttpClient", 2, "sensitive exchangeData " + serverUrl + "?ACTION=PUSH_MGMT&INSTR=ADD...");
		}
		final String request = "ACTION=PUSH_MGMT&H_UUID=" + urlEncode(h_uuid) +
				"&SERIAL_NO=" + urlEncode(serial) + "&INSTR=ADD&PROTOCOL=" + urlEncode(protocol) + "&ENDPOINT=" + urlEncode(endpoint) + "&REGTIME=" + urlEncode(regTime);
		final String response = transport.exchangeData2(logSensitive && logSensitiveExpand, serverUrl, request, accessor);
		return response;
	}

	/**
	 * sf is sent under the JB key.
	 */
	public String recordSf(boolean logSensitive, boolean logSensitiveExpand, String h_uuid, String serial, String sf, String serverUrl, IPlatformAccessor accessor) {
		if (logSensitive && !logSensitiveExpand) {
			accessor.log2("LorvaVia HttpClient", 2, "sensitive exchangeData " + serverUrl + "?ACTION=RECORD_SF...");
		}
		final String request = "ACTION=RECORD_SF&H_UUID=" + urlEncode(h_uuid) + "&SERIAL_NO=" + urlEncode(serial) + "&JB=" + urlEncode(sf);
		final String response = transport.exchangeData2(logSensitive && logSensitiveExpand, serverUrl, request, accessor);
		return response;
	}

	/**
	 * The request body is just "q", with no ACTION key, sent to accessUrl rather than a server
	 * URL.
	 */
	public String sendQuery(boolean logSensitive, String accessUrl, IPlatformAccessor accessor) {
		final String response = transport.exchangeData2(logSensitive, accessUrl, "q", accessor);
		return response;
	}

	/**
	 * Appends the encoded hex value after a fixed "r&cr=" prefix; a null or empty hexCr sends
	 * "r&cr=".
	 */
	public String sendCr(boolean logSensitive, String hexCr, String accessUrl, IPlatformAccessor accessor) {
		final String request = "r&cr=" + urlEncode(hexCr);
		final String response = transport.exchangeData2(logSensitive, accessUrl, request, accessor);
		return response;
	}

	/**
	 * Both identifiers are encoded; a null one still sends its key with an empty value.
	 */
	public String pushTest(boolean logSensitive, String serial, String h_uuid, String serverUrl, IPlatformAccessor accessor) {
		final String request = "ACTION=PUSH_TEST&H_UUID=" + urlEncode(h_uuid) + "&SERIAL_NO=" + urlEncode(serial);
		final String response = transport.exchangeData2(logSensitive, serverUrl, request, accessor);
		return response;
	}

	/**
	 * Returns whatever id the transport holds now, such as one stored by setSession.
	 */
	public String getSession() {
		return transport.getSessionId();
	}

	public void setSession(final String sessionId) {
		transport.setSessionId(sessionId);
	}

	/**
	 * qr_sid is sent under QR_CODE_SID, and the reply is unwrapped; activateAddUser differs only
	 * in the action name.
	 */
	public String activate(boolean logSensitive, String qr_sid, String serverUrl, IPlatformAccessor accessor) {
		final String request = "ACTION=ACTIVATE&QR_CODE_SID=" + urlEncode(qr_sid);
		final String response = transport.exchangeData2(logSensitive, serverUrl, request, accessor);
		return unwrapJsonp(response);
	}

	/**
	 * SERIAL_NO comes before H_UUID here, the reverse of most other builders; the key order does
	 * not change which values are sent.
	 */
	public String checkBanking(boolean logSensitive, String h_uuid, String serialNo, String serverUrl, IPlatformAccessor accessor) {
		final String request = "ACTION=CHECK_BANKING&SERIAL_NO=" + urlEncode(serialNo) + "&H_UUID=" + urlEncode(h_uuid);
		final String response = transport.exchangeData2(logSensitive, serverUrl, request, accessor);
		return response;
	}

	public String activateAddUser(boolean logSensitive, String qr_sid, String serverUrl, IPlatformAccessor accessor) {
		final String request = "ACTION=ACTIVATE_ADD_USER&QR_CODE_SID=" + urlEncode(qr_sid);
		final String response = transport.exchangeData2(logSensitive, serverUrl, request, accessor);
		return unwrapJsonp(response);
	}

	/**
	 * Follows the shared logging rule; h is sent under H.
	 */
	public String dcBalanceInquiry(boolean logSensitive, boolean logSensitiveExpand, String h_uuid, String serial, String prn, String currency, String h, String serverUrl,
			IPlatformAccessor accessor) {
		if (logSensitive && !logSensitiveExpand) {
			accessor.log2("LorvaVia HttpClient", 2, "sensitive exchangeData " + serverUrl + "?ACTION=DC_BALANCE_INQ...");
		}
		final String request = "ACTION=DC_BALANCE_INQ&H_UUID=" + urlEncode(h_uuid) + "&SERIAL_NO=" + urlEncode(serial) + "&PRN=" + urlEncode(prn) + "&CURRENCY="
				+ urlEncode(currency) + "&H=" + urlEncode(h);
		final String response = transport.exchangeData2(logSensitive && logSensitiveExpand, serverUrl, request, accessor);
		return response;
	}

	/**
	 * Unlike addPushEndpoint, no SERIAL_NO is sent; previousEndpoint goes under PREV_ENDPOINT next
	 * to the new ENDPOINT.
	 */
	public String updatePushEndpoint(boolean logSensitive, boolean logSensitiveExpand, String previousEndpoint, String h_uuid, String protocol, String endpoint,
			String regTime, String serverUrl, IPlatformAccessor accessor) {
		if (logSensitive && !logSensitiveExpand) {
			accessor.log2("LorvaVia HttpClient", 2, "sensitive exchangeData " + serverUrl + "?ACTION=PUSH_MGMT&INSTR=UPDATE...");
		}
		final String request = "ACTION=PUSH_MGMT&H_UUID=" + urlEncode(h_uuid) + "&PREV_ENDPOINT=" + urlEncode(previousEndpoint) + "&INSTR=UPDATE&PROTOCOL=" + urlEncode(protocol) + "&ENDPOINT="
				+ urlEncode(endpoint) + "&REGTIME=" + urlEncode(regTime);
		final String response = transport.exchangeData2(logSensitive && logSensitiveExpand, serverUrl, request, accessor);
		return response;
	}
	
	/**
	 * Same request as phoneCurrentlyEnabled.
	 */
	public String checkPhoneEnabled(final boolean logSensitive, final String h_uuid, String serverUrl, IPlatformAccessor accessor) {
		final String request = "ACTION=PHONE_CURRENTLY_ENABLED" + "&H_UUID="+urlEncode(h_uuid);
		final String response = transport.exchangeData2(logSensitive, serverUrl, request, accessor);
		return response;
	}
	
	/**
	 * key is encoded and sent under KEY.
	 */
	public String getCheckDetails(final boolean logSensitive, final String key, String serverUrl, IPlatformAccessor accessor) {
		final String request = "ACTION=GET_CHECK_DETAILS&KEY=" + urlEncode(key);
		final String response = transport.exchangeData2(logSensitive, serverUrl, request, accessor);
		return response;
	}

	/**
	 * ACCOUNT_ID is optional: it is left out only when userCode is null, while an empty userCode
	 * sends "&ACCOUNT_ID=".
	 */
	public String csDisclaimerReviewed(final boolean logSensitive, final String serialNo, final String trustId, final String userCode, String serverUrl, IPlatformAccessor accessor) {
		String request = "ACTION=CS_DISCLAIMER_REVIEWED&SERIAL_NO=" + urlEncode(serialNo) + "&H_UUID=" + urlEncode(trustId);
		if (userCode != null) {
			request += "&ACCOUNT_ID=" + urlEncode(userCode);
		}
		final String response = transport.exchangeData2(logSensitive, serverUrl, request, accessor);
		return response;
	}

	/**
	 * key is a long and is written as decimal text.
	 */
	public String getCheckImages(final boolean logSensitive, long key, final String serialNo, final String trustId, String serverUrl, IPlatformAccessor accessor) {
		String request = "ACTION=GET_CHECK_IMAGES&REQUEST_ID=" + key; // numeric, so no need for urlEncode
		// Both identifiers must be non-null and non-empty for either to be sent. With serialNo ""
		// and trustId "t", the request is just ACTION and REQUEST_ID.
		final boolean preferH_UUID = serialNo != null && !serialNo.isEmpty() && trustId != null && !trustId.isEmpty();
					
		if (preferH_UUID) {
			request += "&SERIAL_NO=" + urlEncode(serialNo) + "&H_UUID=" + urlEncode(trustId);
		}
		final String response = transport.exchangeData2(logSensitive, serverUrl, request, accessor);
		return response;
	}
	
	/**
	 * Sends the fields as a query string and the two images as a JSON body through
	 * exchangeDataWithJson. The JSONException comes from building that body.
	 */
	public String sendImageVerify(final boolean logSensitive, final String trustId, final String serialNo, final String userCode, double amount, byte[] jpeg1, byte[] jpeg2,
			final String h, String serverUrl, IPlatformAccessor accessor) throws JSONException {
		// Locale.ENGLISH fixes '.' as the decimal separator whatever the device locale is, and at
		// most two fraction digits are kept.
		final DecimalFormat amountParser = (DecimalFormat) DecimalFormat.getInstance(Locale.ENGLISH);
		amountParser.setMaximumFractionDigits(2);
		// ensure digit separators are skipped
		amountParser.setGroupingUsed(false);
		// With the default rounding, 1234.567 becomes "1234.57" and 12.0 becomes "12", since no
		// minimum number of fraction digits is set.
		final String amountStr = amountParser.format(amount);


		// amountStr is not encoded; it holds only digits, '.', and a leading '-' for negatives.
		String request = "ACTION=SEND_IMAGE_VERIFY&SERIAL_NO=" + urlEncode(serialNo) + "&H_UUID=" + urlEncode(trustId) + "&ACCOUNT_ID=" + urlEncode(userCode)
				+ "&AMOUNT=" + amountStr
				+ "&H="+urlEncode(h);
		
		// Each image byte array is turned into a string by the accessor before being placed in the
		// JSON body.
		final String jpegB64_1 = accessor.encodeBytes(jpeg1);
		final String jpegB64_2 = accessor.encodeBytes(jpeg2);
		final JSONObject j = new JSONObject();
		j.put("FRONT", jpegB64_1);
		j.put("BACK", jpegB64_2);
		final String ret = transport.exchangeDataWithJson(logSensitive, serverUrl, request, j, accessor);
		return ret;
	}

	/**
	 * m1 is sent under CHALLENGE_RESPONSE.
	 */
	public String completeDataRead(final boolean logSensitive, final String m1, String serverUrl, IPlatformAccessor accessor) {
		final String request = "ACTION=COMPLETE_DATA_READ" + "&CHALLENGE_RESPONSE=" + urlEncode(m1);
		final String response = transport.exchangeData2(logSensitive, serverUrl, request, accessor);
		return response;
	}
	
	/**
	 * signedParams is sent under B and e_device under E_DEVICE_ID.
	 */
	public String complete(boolean logSensitive, final String challengeResponse, String dcr, String signedParams, String e_pin, String e_device, String os, String phone_country,
			String carrier_name, String app_version, String storage, String bypassSignChallengeValue, String serverUrl, IPlatformAccessor accessor) {
		String request = "ACTION=COMPLETE&CHALLENGE_RESPONSE=" + urlEncode(challengeResponse) + "&DCR=" + urlEncode(dcr)
				+ "&B=" + urlEncode(signedParams) + "&E_PIN=" + urlEncode(e_pin) + "&E_DEVICE_ID=" + urlEncode(e_device) + "&OS=" + urlEncode(os)
				+ "&COUNTRY_CODE=" + urlEncode(phone_country) + "&CARRIER_NAME=" + urlEncode(carrier_name) + "&APP_VERSION=" + urlEncode(app_version) + "&STORAGE="
				+ urlEncode(storage);
		// KEY_TYPE is left out only when the value is null; an empty string still sends
		// "&KEY_TYPE=".
		if (bypassSignChallengeValue != null) {
			request += "&KEY_TYPE=" + urlEncode(bypassSignChallengeValue);
		}
		final String response = transport.exchangeData2(logSensitive, serverUrl, request, accessor);
		return response;
	}
	
	/**
	 * trustedIdEnc is sent under SERIAL_NO; KEY_TYPE follows the same null-only rule as complete.
	 */
	public String completeAddUser(boolean logSensitive, final String challengeResponse, String trustedIdEnc, String bypassSignChallengeValue, String serverUrl, IPlatformAccessor accessor) {
		String request = "ACTION=COMPLETE_ADD_USER&CHALLENGE_RESPONSE=" + urlEncode(challengeResponse) + "&SERIAL_NO=" + urlEncode(trustedIdEnc);
		if (bypassSignChallengeValue != null) {
			request += "&KEY_TYPE=" + urlEncode(bypassSignChallengeValue);
		}
		final String response = transport.exchangeData2(logSensitive, serverUrl, request, accessor);
		return response;
	}

	/**
	 * Sends the same challenge and device fields as completeSetup but never a KEY_TYPE.
	 */
	public String completeRecoverAuth(boolean logSensitive, final String challengeResponse, String e_pin, String e_device, String os, String phone_country, String carrier_name,
			String app_version, String storage, String serverUrl, IPlatformAccessor accessor) {
		final String request = "ACTION=COMPLETE_RECOVER_AUTH&CHALLENGE_RESPONSE=" + urlEncode(challengeResponse) + "&E_PIN=" + urlEncode(e_pin) + "&E_DEVICE_ID=" + urlEncode(e_device) + "&OS="
				+ urlEncode(os) + "&COUNTRY_CODE=" + urlEncode(phone_country) + "&CARRIER_NAME=" + urlEncode(carrier_name) + "&APP_VERSION=" + urlEncode(app_version) + "&STORAGE=" + urlEncode(storage);
		final String response = transport.exchangeData2(logSensitive, serverUrl, request, accessor);
		return response;
	}

	/**
	 * Approve and reject share the DD_RECORD_DECISION action and differ in METHOD; only approve
	 * sends chargeIds under AGGR_IDS.
	 */
	public String ddApproveDecision(boolean logSensitive, String sid, String trustId, String decisionId, String chargeIds, String h, String serverUrl, IPlatformAccessor accessor) {
		String request = "ACTION=DD_RECORD_DECISION&METHOD=APPROVE&SERIAL_NO=" + urlEncode(sid) + "&H_UUID=" + urlEncode(trustId) + "&REQUEST_ID=" + urlEncode(decisionId) + "&AGGR_IDS="
				+ urlEncode(chargeIds) + "&H=" + urlEncode(h);
		final String response = transport.exchangeData2(logSensitive, serverUrl, request, accessor);
		return response;
	}

	/**
	 * txnId is sent under REQUEST_ID.
	 */
	public String ddGetTransaction(boolean logSensitive, String sid, String trustId, String txnId, String serverUrl, IPlatformAccessor accessor) {
		String request = "ACTION=DD_GET_TRANSACTION&REQUEST_ID=" + urlEncode(txnId);
		// Same all-or-nothing rule as getCheckImages: both identifiers are added only when both
		// are non-empty.
		final boolean preferH_UUID = sid != null && !sid.isEmpty() && trustId != null && !trustId.isEmpty();
		if (preferH_UUID) {
			request += "&SERIAL_NO=" + urlEncode(sid) + "&H_UUID=" + urlEncode(trustId);
		}
		final String response = transport.exchangeData2(logSensitive, serverUrl, request, accessor);
		return response;
	}

	/**
	 * type picks the action: 1 gives DD_GET_TRANSACTIONS, 2 or 3 gives DDCS_GET_TRANSACTIONS, and
	 * any other value throws IllegalArgumentException before a request is sent.
	 */
	public String getTransactions(boolean logSensitive, int type, String sid, String trustId, String days, String count, String serverUrl, IPlatformAccessor accessor) {
		String action = "DDCS_GET_TRANSACTIONS";  
		if (type == 1) action = "DD_GET_TRANSACTIONS";
		else if (type == 3 || type == 2) action = "DDCS_GET_TRANSACTIONS";
		else throw new IllegalArgumentException("Unexpected 'types' parameter");
		String request = "ACTION="+action;
		// Identifiers are added only as a pair. For example, type 2, trustId null, days "30" and
		// count "" give "ACTION=DDCS_GET_TRANSACTIONS&DAYS=30".
		final boolean preferH_UUID = sid != null && !sid.isEmpty() && trustId != null && !trustId.isEmpty();
		if (preferH_UUID) {
			request +="&SERIAL_NO=" + urlEncode(sid) + "&H_UUID=" + urlEncode(trustId);
		} 

		// DAYS and COUNT are each left out when null or empty, unlike the keys built without a
		// check.
		if (days != null && !days.isEmpty()) {
			request +="&DAYS=" + urlEncode(days);
		}
		if (count != null && !count.isEmpty()) {
			request +="&COUNT=" + urlEncode(count);
		}
		final String response = transport.exchangeData2(logSensitive, serverUrl, request, accessor);
		return response;
	}

	/**
	 * Same action as ddApproveDecision with METHOD=REJECT and no AGGR_IDS.
	 */
	public String ddRejectDecision(boolean logSensitive, String sid, String trustId, String decisionId, String h, String serverUrl, IPlatformAccessor accessor) {
		String request = "ACTION=DD_RECORD_DECISION&METHOD=REJECT&SERIAL_NO=" + urlEncode(sid) + "&H_UUID=" + urlEncode(trustId) + "&REQUEST_ID=" + urlEncode(decisionId) + "&H=" + urlEncode(h);
		final String response = transport.exchangeData2(logSensitive, serverUrl, request, accessor);
		return response;
	}

	/**
	 * Builds a URL only and sends nothing.
	 */
	public String directDebitUrl(ServerEnvironment environment) {
		String baseUrl;
		{
			// The base is taken from the environment's auth URL, so the result follows the chosen
			// environment.
			String baseCmdUrl = SessionExchanger.authUrl(environment);
			try {
				baseUrl = AlvoVikClient.getBaseUrl(baseCmdUrl);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				baseUrl = "";
			}
		}
		return baseUrl + "Login?action=DIRECT_DEBIT";
	}

	/**
	 * Follows the shared logging rule; the summary names the CUSTOM_HELP action.
	 */
	public String customHelp(boolean logSensitive, boolean logSensitiveExpand, String h_uuid, String serial, String i18nUsername, String lang, String serverUrl, IPlatformAccessor accessor) {
		if (logSensitive && !logSensitiveExpand) {
			accessor.log2("LorvaVia HttpClient", 2, "sensitive exchangeData " + serverUrl + "?ACTION=CUSTOM_HELP...");
		}
		// Each key is left out only when its value is null; empty strings still send the key. With
		// only lang "en" set, the request is "ACTION=CUSTOM_HELP&LANGUAGE=en".
		String request = "ACTION=CUSTOM_HELP"
				+ (i18nUsername == null ? "" : "&USERNAME=" + urlEncode(i18nUsername)) 
				+ (h_uuid == null ? "" : "&H_UUID=" + urlEncode(h_uuid)) 
				+ (serial == null ? "" : "&SERIAL_NO=" + urlEncode(serial)) 
				+ (lang == null ? "" : "&LANGUAGE=" + urlEncode(lang));
		final String response = transport.exchangeData2(logSensitive && logSensitiveExpand, serverUrl, request, accessor);
		return response;
	}

	/**
	 * Bare action with no parameters; the reply is returned raw.
	 */
	public String merchantsDc3(boolean logSensitive, String serverUrl, IPlatformAccessor accessor) {
		final String request = "ACTION=MERCHANTS_DC3";
		final String response = transport.exchangeData2(logSensitive, serverUrl, request, accessor);
		return response;
	}

	/**
	 * Asks for the key features the server allows (AlvoVikClient.updateAllowedFeatures). The action
	 * ALLOWED_FEATURES is a placeholder until the server's is known.
	 */
	public String allowedFeatures(boolean logSensitive, String serverUrl, IPlatformAccessor accessor) {
		// Sends no parameters; the reply is returned raw for the caller to parse.
		final String request = "ACTION=ALLOWED_FEATURES";
		final String response = transport.exchangeData2(logSensitive, serverUrl, request, accessor);
		return response;
	}

	/**
	 * serialOfExistingUser is sent under SERIAL_NO; follows the shared logging rule.
	 */
	public String completeSetupAdd(boolean logSensitive, boolean logSensitiveExpand, String challengeResponse, String serialOfExistingUser, String serverUrl, IPlatformAccessor accessor) {
		if (logSensitive && !logSensitiveExpand) {
			accessor.log2("LorvaVia HttpClient", 2, "sensitive exchangeData " + serverUrl + "?ACTION=COMPLETE_SETUP_ADD...");
		}
		final String request = "ACTION=COMPLETE_SETUP_ADD&CHALLENGE_RESPONSE=" + urlEncode(challengeResponse) + "&SERIAL_NO=" + urlEncode(serialOfExistingUser);
		final String response = transport.exchangeData2(logSensitive && logSensitiveExpand, serverUrl, request, accessor);
		return response;
	}

	/**
	 * Uses the same INIT action as initSession but with RESP_TYPE=JSONP, USER, A and VERSION=1
	 * instead of MODE and VERSION=3. The reply is unwrapped.
	 */
	public String initLogin(boolean logSensitive, boolean logSensitiveExpand, String trustedId, String challenge, String serverUrl, IPlatformAccessor accessor) {
		if (logSensitive && !logSensitiveExpand) {
			accessor.log2("LorvaVia HttpClient", 2, "sensitive exchangeData " + serverUrl + "?ACTION=INIT...");
		}
		String request = "ACTION=INIT&RESP_TYPE=JSONP&USER=" + urlEncode(trustedId) + "&A=" + urlEncode(challenge) + "&VERSION=1";
		String response = transport.exchangeData2(logSensitive && logSensitiveExpand, serverUrl, request, accessor);
		String ret = unwrapJsonp(response);
		return ret;
	}

	public String authorizeDc2(boolean logSensitive, boolean logSensitiveExpand, String h_uuid, String sid,
			String amount, String currency, String prn, String paymentType, String merchant, String h, String serverUrl, IPlatformAccessor accessor) {

		// A null merchant is sent as an empty MERCHANT value.
		if (merchant == null) {
			merchant = "";
		}
		if (logSensitive && !logSensitiveExpand) {
			accessor.log2("LorvaVia HttpClient", 2, "sensitive exchangeData " + serverUrl + "?ACTION=AUTHORIZE_DC2...");
		}
		// amount is a string here and is encoded, unlike the formatted number in sendImageVerify.
		String request = "ACTION=AUTHORIZE_DC2"
				+ "&H_UUID=" + urlEncode(h_uuid) 
				+ "&SERIAL_NO=" + urlEncode(sid) 
				+ "&AMOUNT=" + urlEncode(amount) 
				+ "&CURRENCY=" + urlEncode(currency) 
				+ "&PRN=" + urlEncode(prn) 
				+ "&PAYMENT_TYPE=" + urlEncode(paymentType) 
				+ "&MERCHANT=" + urlEncode(merchant) 
				+ "&H=" + urlEncode(h);
		String response = transport.exchangeData2(logSensitive && logSensitiveExpand, serverUrl, request, accessor);
		return response;
	}

	/**
	 * KEY_TYPE is added only when bypassSignChallengeValue is not null, as in complete.
	 */
	public String completeSetup(boolean logSensitive, final String challengeResponse, String e_pin, String e_device, String os, String phone_country, String carrier_name, String app_version,
			String storage, String bypassSignChallengeValue, String serverUrl, IPlatformAccessor accessor) {
		String request = "ACTION=COMPLETE_SETUP&CHALLENGE_RESPONSE=" + urlEncode(challengeResponse) + "&E_PIN=" + urlEncode(e_pin) + "&E_DEVICE_ID="
				+ urlEncode(e_device) + "&OS=" + urlEncode(os) + "&COUNTRY_CODE=" + urlEncode(phone_country) + "&CARRIER_NAME=" + urlEncode(carrier_name) + "&APP_VERSION="
				+ urlEncode(app_version) + "&STORAGE=" + urlEncode(storage);
		if (bypassSignChallengeValue != null) {
			request += "&KEY_TYPE=" + urlEncode(bypassSignChallengeValue);
		}
		final String response = transport.exchangeData2(logSensitive, serverUrl, request, accessor);
		return response;
	}

	/**
	 * m1 is sent under M1 with RESP_TYPE=JSONP, and the reply is unwrapped; follows the shared
	 * logging rule.
	 */
	public String completeAuth(boolean logSensitive, boolean logSensitiveExpand, String m1, String serverUrl, IPlatformAccessor accessor) {
		if (logSensitive && !logSensitiveExpand) {
			accessor.log2("LorvaVia HttpClient", 2, "sensitive exchangeData " + serverUrl + "?ACTION=COMPLETEAUTH...");
		}
		String request = "ACTION=COMPLETEAUTH&M1=" + urlEncode(m1) + "&RESP_TYPE=JSONP&VERSION=1";
		String response = transport.exchangeData2(logSensitive && logSensitiveExpand, serverUrl, request, accessor);
		String ret = unwrapJsonp(response);
		return ret;
	}
	
	public String completeAuth1(boolean logSensitive, final String encrBlock, String serverUrl, IPlatformAccessor accessor) {
		// Asks for RESP_TYPE=JSON with an empty APP_NAME, and sends encrBlock under SF.
		String request = "ACTION=COMPLETEAUTH_1&RESP_TYPE=JSON&APP_NAME=&SF="+urlEncode(encrBlock)+"&VERSION=1";
		final String response = transport.exchangeData2(logSensitive, serverUrl, request, accessor);
		// The reply still goes through unwrapJsonp, which returns it unchanged unless it starts
		// with 'n'; a null or empty reply becomes null.
		String ret = unwrapJsonp(response);
		return ret;
	}
}
