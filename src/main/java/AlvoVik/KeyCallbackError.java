package AlvoVik;

/**
 * The errors the LorvaVia client reports through its callbacks. Each has a stable code and a
 * readable description; mapServerError turns the server's error strings into these.
 */
public enum KeyCallbackError {
	ERROR(0, "Error"),
	SERVER_ERROR(1, "Server error"),
	NO_NETWORK_CONNECTIVITY(2, "No network connectivity"),
	NO_SERVER_ENVIRONMENT(3, "No server environment"),
	SERVER_INVALID_VERSION(4, "Server invalid version"),
	INCOMPLETE_SERVER_RESPONSE(5, "Incomplete server response"),
	APP_NOT_ACTIVATED(6, "App not activated"),
	APP_ALREADY_ACTIVE(7, "App already active"),
	UUID_CHANGED(8, "Uuid changed"),
	FAILED_TO_READ_DATA(9, "Failed to read data"),
	FAILED_TO_SAVE_DATA(10, "Failed to save data"),
	ACTIVATION_FAILED(11, "Activation failed"),
	ACTIVATION_FAILED_OCRA(12, "Activation failed ocra"),
	USER_NOT_ALLOWED(13, "User not allowed"),
	MAX_LOGINS_REACHED(14, "Max logins reached"),
	M1_REJECTED(15, "M1 rejected"),
	CLIENT_SERVER_M2_MISMATCH(16, "Client server m2 mismatch"),
	SRPINIT_LOOP_SAFEGUARD(17, "Srpinit loop safeguard"),
	MISSING_MODULUS_OR_EXPONENT(18, "Missing modulus or exponent"),
	UNKNOWN_SECOND_FACTOR_TYPE(19, "Unknown second factor type"),
	SECOND_FACTOR_AUTH_FAILED(20, "Second factor auth failed"),
	PHONE_DATA_NOT_SET(21, "Phone data not set"),
	INVALID_CHALLENGE_RESPONSE(22, "Invalid challenge response"),
	COULD_NOT_VERIFY_CHALLENGE(23, "Could not verify challenge"),
	PIN_CHANGE_FAILED(24, "Pin change failed"),
	INIT_RECOVER_DATA_AUTH_LOSS_FALSE(25, "Init recover data auth loss false"),
	SE_SMS_NOT_VALIDATED(26, "Se sms not validated"),
	SE_WEB_SERVER_ERROR(27, "Se web server error"),
	QR_CODE_SESSION_ID_INVALID(28, "Qr code session id invalid"),
	QR_CODE_SESSION_ID_MALFORMED(29, "Qr code session id malformed"),
	QR_CODE_SESSION_ID_NOT_ELIGIBLE(30, "Qr code session id not eligible"),
	INVALID_SEAMLESS_AUTH_URL(31, "Invalid seamless auth url"),
	SEAMLESS_AUTH_EXPIRED(32, "Seamless auth expired"),
	SEAMLESS_FROM_TWS_INCOMPLETE(33, "Seamless from tws incomplete"),
	SEAMLESS_FROM_TWS_INVALID_CALLBACK(34, "Seamless from tws invalid callback"),
	SEAMLESS_FROM_TWS_NO_VERIFIER(35, "Seamless from tws no verifier"),
	NO_DATA_DELIVERY_MSG_FOUND(36, "No data delivery msg found"),
	CHECK_SCAN_ERROR(37, "Check scan error"),
	DIRECT_DEBIT_INVALID_REQUEST_ID(38, "Direct debit invalid request id"),
	DIRECT_DEBIT_NO_EXISTING_SESSION(39, "Direct debit no existing session"),
	DIRECT_DEBIT_REQUEST_EXPIRED(40, "Direct debit request expired"),
	DC_01_INSUFFCIENT_FUNDS(41, "Dc 01 insuffcient funds"),
	DC_99_UNABLE_TO_CREDIT_CHECK(42, "Dc 99 unable to credit check"),
	DC_100_SYSTEM_ERROR(43, "Dc 100 system error"),
	DC_101_INVALID_IB_KEY(44, "Dc 101 invalid ib key"),
	DC_102_INVALID_PRN(45, "Dc 102 invalid prn"),
	DC_103_INVALID_HMAC(46, "Dc 103 invalid hmac"),
	CV_100_SERVER_EXCEPTION(47, "Cv 100 server exception"),
	CV_101_INVALID_IB_KEY(48, "Cv 101 invalid ib key"),
	CV_103_HMAC_FAILED(49, "Cv 103 hmac failed");

	private final int m_code;
	private final String m_description;

	KeyCallbackError(int code, String description) {
		m_code = code;
		m_description = description;
	}

	public int getCode() {
		return m_code;
	}

	public String getDescription() {
		return m_description;
	}
}
