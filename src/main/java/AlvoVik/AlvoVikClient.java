package AlvoVik;

import android.os.Build;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import a.CellBase;
import core.ConfigStore;
import lorvavia.core.Account;
import lorvavia.core.ActionCallback;
import lorvavia.core.ActivationManager;
import lorvavia.core.AuthorizeCallback;
import lorvavia.core.BalanceCallback;
import lorvavia.core.CellHolder;
import lorvavia.core.CellPhoneCallback;
import lorvavia.core.ColumnBase;
import lorvavia.core.DataReadCallback;
import lorvavia.core.DebitCard;
import lorvavia.core.EligibilityCallback;
import lorvavia.core.HelpCallback;
import lorvavia.core.MeasureCacheOwner;
import lorvavia.core.MenuItem2;
import lorvavia.core.MerchantEntry;
import lorvavia.core.PhoneNumbersCallback;
import lorvavia.core.PinChangeManager;
import lorvavia.core.PinChangeResultCallback;
import lorvavia.core.PreferenceStore;
import lorvavia.core.QrActivator;
import lorvavia.core.QrAddUser;
import lorvavia.core.RecoveryController;
import lorvavia.core.ReportCallback;
import lorvavia.core.SecondFactorCallback;
import lorvavia.core.SessionDataCallback;
import lorvavia.core.SessionExchanger;

/**
 * The client of the LorvaVia server for one server environment: holds the server URLs, the
 * platform's storage and preferences, and runs each flow (activation, adding a user, recovery,
 * PIN change, data read, debit card, reporting) through the manager that implements it.
 */
public class AlvoVikClient {
	/** Logs the sensitive parts of the requests too; for test builds only. */
	public static boolean testMode;

	private static final String UID_KEY = "LORVAVIA_UID";
	private static final String ACTIVATED_KEY = "IBK_APP_ACTIVATED";
	private static final String STORAGE_FILE = "encryptedTestStorage";

	public final ServerEnvironment serverEnvironment;
	public final IPlatformAccessor platformAccessor;
	public final PlatformAccessorDelegate fileStorage = new PlatformAccessorDelegate();
	public final PreferenceStore preferences = new PreferenceStore();

	public String mgmtUrl;
	public String authUrl;
	public String recoveryAuthUrl;

	public final String appName;
	public final String localeCode;
	public final String deviceModel;
	public final String platformType;
	public final String platformVersion;
	/** Whether the device is rooted: then its security feature is reported during recovery. */
	public final boolean featureFlag;

	/** Whether the last seamless authentication URL was a seamless one (not mobile TWS). */
	public boolean enabled;
	/** The seamless base URL taken from the last seamless authentication URL. */
	public String language;

	private final ActivationManager m_activation = new ActivationManager(this);
	private final CellBase m_addUser = new CellBase(this);
	private final RecoveryController m_recovery = new RecoveryController(this);
	private final PinChangeManager m_pinChange = new PinChangeManager(this);
	private final MeasureCacheOwner m_customerVerification = new MeasureCacheOwner(this);
	private final MenuItem2 m_dataRead = new MenuItem2(this);
	private final CellHolder m_keyCore = new CellHolder(this);
	private final ConfigStore m_debitCards = new ConfigStore(this);
	private final BankingReporter m_reporter = new BankingReporter(this);

	public AlvoVikClient(ServerEnvironment serverEnvironment, IPlatformAccessor platformAccessor) {
		this.serverEnvironment = serverEnvironment;
		this.platformAccessor = platformAccessor;
		fileStorage.setAccessor(platformAccessor);
		preferences.setAccessor(platformAccessor);
		mgmtUrl = SessionExchanger.authUrl(serverEnvironment);
		authUrl = mgmtUrl;
		recoveryAuthUrl = mgmtUrl;
		appName = platformAccessor.getAppName();
		localeCode = platformAccessor.getLocale();
		deviceModel = Build.MODEL;
		platformType = platformAccessor.getPlatformName();
		platformVersion = Build.VERSION.RELEASE;
		featureFlag = new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
	}

	/** The device's LorvaVia id; made and stored the first time it is asked for. */
	public static String getOrCreateLorvaViaUid(IPlatformAccessor accessor) {
		PreferenceStore store = new PreferenceStore();
		store.setAccessor(accessor);
		String uid = store.getString(UID_KEY);
		if (uid == null || uid.isEmpty()) {
			uid = UUID.randomUUID().toString();
			store.putString(UID_KEY, uid);
		}
		return uid;
	}

	private String uid() {
		return getOrCreateLorvaViaUid(platformAccessor);
	}

	/** Checks a challenge of the key server against its verifier, with this device's key. */
	public boolean verifyChallenge(boolean verbose, String challenge, String verifier) {
		return m_keyCore.verifyChallenge2(verbose, challenge, verifier, uid(), platformAccessor);
	}

	/** Whether the app was activated, as the preferences alone tell. */
	public static boolean isAppActivatedLite2(boolean verbose, IPlatformAccessor accessor) {
		PreferenceStore store = new PreferenceStore();
		store.setAccessor(accessor);
		boolean activated = "true".equals(store.getString(ACTIVATED_KEY));
		if (verbose) {
			accessor.log2("LorvaVia Core", 2, "isAppActivatedLite: " + activated);
		}
		return activated;
	}

	/** A deposit check needs an activated app; in a test environment the check is logged. */
	public static boolean isDepositCheckAllowed(boolean testEnvironment, IPlatformAccessor accessor) {
		return isAppActivatedLite2(testEnvironment, accessor);
	}

	/** Whether the app was activated and its key storage is there. */
	public boolean isAppActivated2(boolean verbose, IPlatformAccessor accessor, PlatformAccessorDelegate storage) {
		boolean activated = isAppActivatedLite2(verbose, accessor) && storage.contains(STORAGE_FILE);
		if (verbose) {
			accessor.log2("LorvaVia Core", 2, "isAppActivated: " + activated);
		}
		return activated;
	}

	/** Forgets the activation: the stored keys and every cached preference. */
	public boolean resetActivationData2(boolean verbose) {
		return ColumnBase.resetStorage(verbose, preferences, fileStorage, platformAccessor);
	}

	/** Whether the device id differs from the one the key was stored under. */
	public boolean isUuidAvailable(boolean verbose) {
		return ColumnBase.isUuidChanged(verbose, uid(), preferences, platformAccessor);
	}

	/** The server's error string of a failed reply, e.g. "MAX_LOGINS_REACHED"; mapped by name. */
	public static KeyCallbackError mapServerError(String serverError) {
		if (serverError == null || serverError.isEmpty()) {
			return KeyCallbackError.ERROR;
		}
		String name = serverError.trim().toUpperCase(java.util.Locale.US);
		for (KeyCallbackError error : KeyCallbackError.values()) {
			if (error.name().equals(name) || error.name().equals("SE_" + name)) {
				return error;
			}
		}
		return KeyCallbackError.SERVER_ERROR;
	}

	/** The URL up to and including the last '/' of its path. */
	public static String getBaseUrl(String url) throws MalformedURLException {
		URL parsed = new URL(url);
		String path = parsed.getPath();
		return parsed.getProtocol() + "://" + parsed.getAuthority() + path.substring(0, path.lastIndexOf('/') + 1);
	}

	public boolean hasErrorInJson(JSONObject response) {
		return response != null && response.optString("ERROR").length() > 0;
	}

	public boolean hasErrorInResponse(String response) {
		return getErrorFromResponse(response) != null;
	}

	/** The ERROR of the reply; null when the reply is no object or holds no error. */
	public String getErrorFromResponse(String response) {
		String json = Account.unwrapJsonp(response);
		if (json == null || !json.startsWith("{")) {
			return null;
		}
		try {
			String error = new JSONObject(json).optString("ERROR");
			return error.isEmpty() ? null : error;
		} catch (JSONException e) {
			return null;
		}
	}

	/** Takes the URLs the server's init reply gives; a URL it leaves out stays as it was. */
	public void applyServerUrls(JSONObject initResponse) {
		mgmtUrl = initResponse.optString("MGMT_URL", mgmtUrl);
		authUrl = initResponse.optString("AUTH_URL", authUrl);
		recoveryAuthUrl = initResponse.optString("RECOVERY_AUTH_URL", recoveryAuthUrl);
	}

	// activation of the first user

	public void startActivation(boolean verbose, String userName, String password, SecondFactorCallback callback) {
		m_activation.initialize(verbose, testMode, userName, password, serverEnvironment, platformAccessor, callback);
	}

	public void requestSecondFactorCompat(boolean verbose, String value, SecondFactorType type, PhoneNumbersCallback callback) {
		m_activation.secondFactor(verbose, testMode, m_activation.srpSession.getDeviceId(), value, type, false, platformAccessor, callback);
	}

	public void requestSecondFactorLegacy(boolean verbose, String value, PhoneNumbersCallback callback) {
		m_activation.secondFactorWithCurrentType(verbose, testMode, m_activation.srpSession.getDeviceId(), value, false, platformAccessor, callback);
	}

	public void chooseSecondFactorCompat(boolean verbose, SecondFactorType type, SecondFactorCallback callback) {
		m_activation.secondFactorChosen(verbose, testMode, m_activation.srpSession.getDeviceId(), type, platformAccessor, callback);
	}

	public void sendCellPhoneDataCompat(boolean verbose, String countryCode, PhoneType type, String number, CellPhoneCallback callback) {
		m_activation.sendCellPhoneData(verbose, number, type, countryCode, platformAccessor, callback);
	}

	/** Ends the activation with the code the user got and the user's PIN (the key is stored under it). */
	public void finishActivation(boolean verbose, String activationCode, String pin, ActionCallback callback) {
		m_activation.checkUUID(verbose, pin, uid(), activationCode, platformAccessor, callback);
	}

	// adding another user to an activated app

	public void addAdditionalUser2(boolean verbose, String userName, String password, SecondFactorCallback callback) {
		m_addUser.initialize3(verbose, testMode, userName, password, serverEnvironment, platformAccessor, callback);
	}

	public void finishAddAdditionalUser(boolean verbose, String accessCode, String user, ActionCallback callback) {
		m_addUser.fetchKeysAndValidate(verbose, user, uid(), accessCode, platformAccessor, callback);
	}

	// activation through a QR code

	public void activateWithQrCode(boolean verbose, String sessionId, String pin, ActionCallback callback) {
		new QrActivator(this).activateWithQrCode(verbose, sessionId, pin, uid(), serverEnvironment, platformAccessor, callback);
	}

	public void addUserWithQrCode(boolean verbose, String sessionId, String pin, ActionCallback callback) {
		new QrAddUser(this).addUserWithQr(verbose, sessionId, pin, uid(), serverEnvironment, platformAccessor, callback);
	}

	// recovery

	public void checkRecoveryEligibility2(boolean verbose, EligibilityCallback callback) {
		m_recovery.checkRecoveryEligibility3(verbose, uid(), callback);
	}

	public void startRecovery(boolean verbose, String serialNumber, String licenseCode, PinChangeResultCallback callback) {
		m_recovery.startRecovery3(verbose, testMode, serialNumber, licenseCode, uid(), serverEnvironment, platformAccessor, preferences, fileStorage, callback);
	}

	public void startUuidRecovery(boolean verbose, String serialNumber, String licenseCode, PinChangeResultCallback callback) {
		m_recovery.startUuidRecovery(verbose, testMode, serialNumber, licenseCode, uid(), serverEnvironment, platformAccessor, preferences, callback);
	}

	/** Ends the recovery with the code the user got and the PIN the recovered key is stored under. */
	public void finishRecovery(boolean verbose, String activationCode, String pin, PinChangeResultCallback callback) {
		m_recovery.validateRecovery2(verbose, pin, uid(), activationCode, platformAccessor, preferences, fileStorage, callback);
	}

	// PIN, customer verification, data read, help, test push

	public void changePin(boolean verbose, String currentPin, String newPin, String password, String userId, PinChangeResultCallback callback) {
		m_pinChange.checkUUIDPINChange2(verbose, testMode, userId, password, currentPin, uid(), newPin, platformAccessor, fileStorage, callback);
	}

	public void customerVerify(boolean verbose, String pin, String value1, String value2, String challengeResponse, PinChangeResultCallback callback) {
		m_customerVerification.verifyCustomer(verbose, testMode, pin, uid(), value1, value2, challengeResponse, callback);
	}

	public void initDataRead(boolean verbose, String sessionId, SessionDataCallback callback) {
		m_dataRead.initDataRead3(verbose, sessionId, callback);
	}

	public void completeDataRead(boolean verbose, String challengeResponse, DataReadCallback callback) {
		m_dataRead.completeDataRead3(verbose, challengeResponse, callback);
	}

	/** Asks the server for the help text (the contact page) of a topic, in the given language. */
	public void performActivation(boolean verbose, String pin, String language, HelpCallback callback) {
		m_keyCore.getCustomHelp(verbose, pin, serverEnvironment, uid(), language, platformAccessor, preferences, fileStorage, callback);
	}

	/** Asks the server to send a test push notification to this device. */
	public void deactivateDevice(boolean verbose, String pin, PinChangeResultCallback callback) {
		m_keyCore.testPushNotification(verbose, pin, uid(), platformAccessor, preferences, fileStorage, callback);
	}

	// debit cards

	public void checkDebitCardBalance(boolean verbose, String user, String accountId, String currency, BalanceCallback callback) {
		m_debitCards.checkBalance(verbose, user, accountId, currency, uid(), platformAccessor, preferences, fileStorage, callback);
	}

	public void lockOrUnlockDebitCard(boolean verbose, String user, String accountId, boolean lock, PinChangeResultCallback callback) {
		m_debitCards.lockOrUnlock(verbose, user, uid(), accountId, lock, callback);
	}

	public void preAuthorizeDebitCard(boolean verbose, String amount, String currency, String accountId, PaymentType paymentType,
			String merchantId, String user, AuthorizeCallback callback) {
		m_debitCards.preAuthorize(verbose, true, amount, accountId, currency, paymentType, merchantId, user, uid(), callback);
	}

	/** The debit cards the last report stored. */
	public static ArrayList<DebitCard> getStoredDebitCards(boolean verbose, IPlatformAccessor accessor) {
		PreferenceStore store = new PreferenceStore();
		store.setAccessor(accessor);
		String stored = store.getString("DEBIT_CARDS");
		if (stored == null || stored.isEmpty()) {
			return null;
		}
		try {
			JSONArray array = new JSONArray(stored);
			ArrayList<DebitCard> cards = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				JSONArray entry = array.getJSONArray(i);
				cards.add(new DebitCard(entry.getString(0), entry.getBoolean(1)));
			}
			return cards;
		} catch (JSONException e) {
			accessor.logException("LorvaVia Debit Card", "stored debit cards unreadable", e);
			return null;
		}
	}

	/** The debit card merchants the last report stored. */
	public ArrayList<MerchantEntry> getDcMerchantsLocal(boolean verbose, IPlatformAccessor accessor) {
		String stored = preferences.getString("DC_MERCHANTS");
		if (stored == null || stored.isEmpty()) {
			return null;
		}
		try {
			JSONArray array = new JSONArray(stored);
			ArrayList<MerchantEntry> merchants = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject merchant = array.getJSONObject(i);
				merchants.add(new MerchantEntry(merchant.getString("NAME"), merchant.getInt("TIMEOUT"), merchant.getBoolean("TRANSLATE_NAME")));
			}
			return merchants;
		} catch (JSONException e) {
			accessor.logException("LorvaVia Debit Card", "stored merchants unreadable", e);
			return null;
		}
	}

	// allowed features

	/**
	 * Asks the key server which key features (debit card, direct debit, deposit check, ...) it
	 * allows, and grants those to the session's allowed features, withdrawing the others; a failure
	 * reaches the callback. The init mode and action ALLOWED_FEATURES and the reply's list key
	 * ALLOWED_FEATURES (feature names) are placeholders until the server's are known.
	 */
	public void updateAllowedFeatures(boolean verbose, lorvavia.core.ErrorCallback callback) {
		try {
			if (serverEnvironment == null) {
				platformAccessor.log2("LorvaVia Core", 4, "updateAllowedFeatures(): No Server Environment.");
				callback.onError(KeyCallbackError.NO_SERVER_ENVIRONMENT);
				return;
			}
			if (!CellHolder.requireNetwork(platformAccessor, callback)) {
				return;
			}
			Account requests = new Account();
			if (!CellHolder.initServer(verbose, "ALLOWED_FEATURES", platformAccessor, requests, this, callback)) {
				return;
			}
			String response = requests.allowedFeatures(verbose, mgmtUrl, platformAccessor);
			if (verbose) {
				platformAccessor.log2("LorvaVia Core", 1, "allowedFeaturesResponse: " + response);
			}
			JSONObject responseJson = new JSONObject(response);
			String serverError = responseJson.optString("ERROR");
			if (!serverError.isEmpty()) {
				platformAccessor.log2("LorvaVia Core", 4, "allowedFeaturesResponse error: " + serverError);
				callback.onError(mapServerError(serverError));
				return;
			}
			JSONArray features = responseJson.optJSONArray("ALLOWED_FEATURES");
			if (features == null) {
				platformAccessor.log2("LorvaVia Core", 4, "No allowed features reported by server.");
				callback.onError(KeyCallbackError.INCOMPLETE_SERVER_RESPONSE);
				return;
			}
			java.util.Set<String> names = new java.util.HashSet<>();
			for (int i = 0; i < features.length(); i++) {
				names.add(features.getString(i));
			}
			control.Control.getInstance().getAllowedFeatures().updateLorvaViaFeatures(names);
			platformAccessor.log2("LorvaVia Core", 2, "Allowed features updated: " + names);
		} catch (Exception e) {
			platformAccessor.log2("LorvaVia Core", 4, "updateAllowedFeatures() hit an exception in execution");
			platformAccessor.logException("LorvaVia Core", "Exception: ", e);
			callback.onError(KeyCallbackError.ERROR);
		}
	}

	// reporting

	/** Whether this device's data should be reported to the server again. */
	public boolean isPhoneVerified(boolean verbose, IPlatformAccessor accessor) {
		return m_reporter.isReportNeeded(verbose, accessor);
	}

	public void reportToServer2(boolean verbose, String reportingId, ReportCallback callback) {
		m_reporter.reportToServer3(verbose, reportingId, uid(), callback);
	}
}
