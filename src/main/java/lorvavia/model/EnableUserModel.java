/*
 * Drives a multi-step user activation flow in which each step is a KeyAction that calls the
 * client, stores the reply in one of five AtomicReferences, and posts or dispatches a runnable
 * that pushes that reply to the SecondFactorView listener. onFailed starts LoginUserAction. Its
 * shared SecondFactorCallback fills the login, single-factor or multiple-factor reference.
 * startSecondFactorChosen, startSendSecondFactor, startSendSms and onSubmitted carry the flow on
 * through their own actions. Every notify method takes its value with getAndSet(null), so a reply
 * is shown at most once, and replies that arrive with no listener wait for onResult to replay
 * them. Subclasses build the challenge-with-image result through createSecondFactorResult.
 */
package lorvavia.model;

import AlvoVik.AlvoVikClient;
import AlvoVik.KeyCallbackError;
import AlvoVik.PhoneType;
import AlvoVik.SecondFactorType;

import auth.AuthToken;

import com.ib.lorvavia.model.enableuser.PhoneNumber;

import lorvavia.core.ActionCallback;
import lorvavia.core.CellPhoneCallback;
import lorvavia.core.CellPhoneEntry;
import lorvavia.core.PhoneNumbersCallback;
import lorvavia.core.SecondFactorCallback;

import secondfactor.SecondFactorView;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import host.AppContext;
import host.EncryptedString;

import tasks.NamedRunnable;

public abstract class EnableUserModel extends TypedModel<SecondFactorView> {

	public static String TYPE_NAME = registerModelId("EU");

	/**
	 * Each reference holds one pending reply of its kind from the action callback that sets it
	 * until the notify method that consumes it; a newer reply of the same kind replaces an
	 * unconsumed older one.
	 */
	public final AtomicReference<EnableUserModel.LoginResult> loginResultRef = new AtomicReference();
	public final AtomicReference<EnableUserModel.SecondFactorResult> secondFactorResultRef = new AtomicReference();
	public final AtomicReference<EnableUserModel.MultipleSecondFactorsResult> multipleSecondFactorsRef = new AtomicReference();
	public final AtomicReference<EnableUserModel.SendPhoneResult> sendPhoneResultRef = new AtomicReference();
	public final AtomicReference<LorvaViaModel.ActionResult> activateResultRef = new AtomicReference();
	/**
	 * The attached view; while it is null, replies accumulate in the references.
	 */
	public SecondFactorView listener;
	/**
	 * Starts empty and is replaced by a new list each time notifyLoginResult sees an error-free
	 * login result.
	 */
	public List<PhoneNumber> phoneNumbers = new ArrayList();

	/**
	 * Kept encrypted; it is written through setSmsActivationCode and read by ActivateAction when
	 * it builds its finish call.
	 */
	public EncryptedString smsActivationCode = new EncryptedString();

	public EnableUserModel(ModelCache modelCache, String accountKey) {
		super(modelCache, accountKey);
	}

	/**
	 * These static accessors and notify helpers let the inner actions and callbacks reach the
	 * model's references and notify methods. Note that notifyActivateStart runs
	 * notifySecondFactorResult, not the activation notifier.
	 */
	public static AtomicReference<LoginResult> loginResultOf(EnableUserModel model) {
		return model.loginResultRef;
	}

	public static AtomicReference<MultipleSecondFactorsResult> multipleSecondFactorsOf(EnableUserModel model) {
		return model.multipleSecondFactorsRef;
	}

	public static void notifySendPhone(EnableUserModel model) {
		model.notifySendPhoneResult();
	}

	public static AtomicReference<SendPhoneResult> sendPhoneResultOf(EnableUserModel model) {
		return model.sendPhoneResultRef;
	}

	public static void notifyMultipleSecondFactors(EnableUserModel model) {
		model.notifyMultipleSecondFactorsResult();
	}

	public static AtomicReference<SecondFactorResult> secondFactorResultOf(EnableUserModel model) {
		return model.secondFactorResultRef;
	}

	public static void notifyActivateStart(EnableUserModel model) {
		model.notifySecondFactorResult();
	}

	public static void notifyLoginResultAction(EnableUserModel model) {
		model.notifyLoginResult();
	}

	public static void notifyActivate(EnableUserModel model) {
		model.notifyActivateResult();
	}

	public static EncryptedString smsActivationCodeOf(EnableUserModel model) {
		return model.smsActivationCode;
	}

	public static AtomicReference<LorvaViaModel.ActionResult> activateResultOf(EnableUserModel model) {
		return model.activateResultRef;
	}

	/**
	 * onSubmitted builds its action through this method, so the action it starts is whatever this
	 * method returns.
	 */
	public ActivateAction createActivateAction(AlvoVikClient key,
			String firstValue, String secondValue) {
		return new ActivateAction(key, firstValue, secondValue);
	}

	/**
	 * Fetches the URL with a no-cache header and a 10 s connect timeout, reads the whole body into
	 * memory in 1024-byte chunks, and decodes it with BitmapFactory. Any exception, including the
	 * IOExceptions thrown here for a non-200 status or an empty body, is logged and turned into a
	 * null return. For example, a 404 response throws, is caught below, and yields null.
	 */
	public Bitmap loadBitmap2(String bingoImage) {
		try {
			logger.debug("loadBitmap() address=" + bingoImage);

			HttpURLConnection conn = (HttpURLConnection) new URL(bingoImage)
					.openConnection();

			try {
				conn.setRequestProperty("Cache-Control", "no-cache");
				// TimeUnit.SECONDS.toMillis(10L) is 10000 ms, which fits the int that
				// setConnectTimeout takes.
				conn.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(10L));
				int responseCode = conn.getResponseCode();
				logger.warning(" ResponseCode=" + responseCode);
				// A 404 gets its own message before the general non-200 check; both end in the
				// catch below.
				if (responseCode == 404) {
					throw new IOException("HTTP_NOT_FOUND for: " + bingoImage);
				}
				if (responseCode != 200) {
					throw new IOException("HTTP response code: " + responseCode
							+ " for " + bingoImage);
				}
				InputStream is = conn.getInputStream();
				try {
					// Response headers are logged only when the host's extended logging is on; the
					// same flag gates the byte-count log.
					boolean log = AppContext.getHost().extLogEnabled();
					if (log) {
						for (Map.Entry<String, List<String>> header : conn
								.getHeaderFields().entrySet()) {
							logger.log(" header[" + header.getKey() + "]="
									+ header.getValue());
						}
					}
					String contentType = conn.getContentType();
					int contentLength = conn.getContentLength();
					logger.debug(" ContentType=" + contentType + "; "
							+ "ContentLength=" + contentLength);
					ByteArrayOutputStream bas = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int bytesRead = 0;
					int totalBytes = 0;
					// Reads until read returns -1. A read of zero bytes adds nothing, and
					// totalBytes counts only what was written to bas.
					while (bytesRead != -1) {
						bytesRead = is.read(buffer, 0, buffer.length);
						if (bytesRead > 0) {
							totalBytes += bytesRead;
							bas.write(buffer, 0, bytesRead);
						}
					}
					if (log) {
						logger.log("Image totalBytesRead=" + totalBytes);
					}
					// An empty body is rejected before decoding, whatever Content-Length claimed;
					// contentLength is only reported in the message.
					if (totalBytes <= 0) {
						throw new IOException("Empty content (len="
								+ contentLength + ") for " + bingoImage);
					}
					Bitmap bmp = BitmapFactory.decodeByteArray(bas.toByteArray(),
							0, totalBytes);
					logger.log("bingo image loaded=" + bmp + "; width="
							+ bmp.getWidth() + "; height=" + bmp.getHeight());
					return bmp;
				} finally {
					is.close();
				}
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			logger.err("load image error: " + e, e);
		}
		return null;
	}

	/**
	 * Passes the pending activation result, possibly null, to the view's onFactorCancelled and
	 * clears it.
	 */
	public final void notifyActivateResult() {
		SecondFactorView l = this.listener;
		if (l != null)
			l.onFactorCancelled(this.activateResultRef.getAndSet(null));
		else if (this.activateResultRef.get() != null)
			logger.log(
					"notifyActivateResult notification skipped due to missing listener."
							+ getSessionState(), true);
	}

	/**
	 * Returns without a view call when nothing is pending. Otherwise it converts each
	 * SecondFactorType, in list order, to an AuthToken through AuthToken.parse with the app's
	 * display-name map, and passes the list to showFactors.
	 */
	public final void notifyMultipleSecondFactorsResult() {
		SecondFactorView l = this.listener;
		if (l != null) {
			MultipleSecondFactorsResult data = this.multipleSecondFactorsRef
					.getAndSet(null);
			if (data == null)
				return;
			List<SecondFactorType> types = data.getSecondFactorTypes();
			logger.log("notifyMultipleSecondFactorsResult. secondFactorTypes="
					+ types + ", " + getSessionState(), true);
			Map<String, String> displayNameMap = getApp().getDisplayNames();
			ArrayList<AuthToken> authTokens = new ArrayList<AuthToken>(
					types.size());
			for (SecondFactorType type : types) {
				authTokens.add(AuthToken.parse(type.getType(), displayNameMap));
			}
			l.showFactors(authTokens);
		} else if (this.multipleSecondFactorsRef.get() != null)
			logger.log(
					"notifyMultipleSecondFactorsResult notification skipped due to missing listener."
							+ getSessionState(), true);
	}

	/**
	 * Passes the pending result's type, challenge, bitmap and image URL to showChallenge; the last
	 * two are null unless the result came from the four-argument constructor.
	 */
	public final void notifySecondFactorResult() {
		SecondFactorView l = this.listener;
		if (l != null) {
			// Nothing is pending, so no view call is made, as in notifyMultipleSecondFactorsResult.
			SecondFactorResult result = this.secondFactorResultRef
					.getAndSet(null);
			if (result == null)
				return;
			AppContext.getHost().debug(
					"LorvaViaEnableUserModel.notifySecondFactorResult() secondFactor="
							+ result.getType());
			l.showChallenge(result.getType(), result.getChallenge(),
					result.getBitmap(), result.getBingoUrl());
		} else if (this.secondFactorResultRef.get() != null)
			logger.log(
					"notifySecondFactorResult notification skipped due to missing listener."
							+ getSessionState(), true);
	}

	/**
	 * Passes the pending send-phone result, possibly null, to showResult and clears it.
	 */
	public final void notifySendPhoneResult() {
		SecondFactorView l = this.listener;

		if (l != null)
			l.showResult(this.sendPhoneResultRef.getAndSet(null));
		else if (this.sendPhoneResultRef.get() != null)
			logger.log(
					"notifySendPhoneResult notification skipped due to missing listener."
							+ getSessionState(), true);
	}

	/**
	 * When the pending result exists and has no error, rebuilds phoneNumbers from its entries: two
	 * entries give a list of two PhoneNumber objects in the same order, and null entries give an
	 * empty list. An error result or a null one leaves phoneNumbers unchanged. In every case with
	 * a listener, the result, even null, goes to onFactorSelected.
	 */
	public final void notifyLoginResult() {
		SecondFactorView l = this.listener;
		if (l != null) {
			LoginResult result = this.loginResultRef.getAndSet(null);
			if (result != null && !result.hasError()) {
				List<PhoneNumber> list = new ArrayList<PhoneNumber>();
				ArrayList<CellPhoneEntry> entries = result.getEntries();
				if (entries != null) {
					for (CellPhoneEntry entry : entries) {
						String countryCode = entry.countryCode;
						String number = entry.number;
						String typeStr = entry.phoneType;
						// Maps the entry's phone type string to the PhoneNumber enum through
						// PhoneType.get.
						PhoneNumber.PhoneType phoneType = PhoneNumber.PhoneType.get(typeStr);
						PhoneNumber phone = new PhoneNumber(countryCode,
								number, phoneType);
						list.add(phone);
					}
				}
				this.phoneNumbers = list;
			}
			l.onFactorSelected(result);
		} else if (this.loginResultRef.get() != null)
			logger.log("Login result notification skipped due to missing listener."
					+ getSessionState(), true);
	}

	public List<PhoneNumber> getPhoneNumbers() {
		return this.phoneNumbers;
	}

	/**
	 * The two strings become ActivateAction's first and second values, which execute sends as user
	 * name and second value.
	 */
	@Override
	public void onSubmitted(String param1, String param2) {
		createActivateAction(this.getApi(), param1, param2).start();
	}

	/**
	 * Checks isStateValid, then starts LoginUserAction with the two strings.
	 */
	@Override
	public void onFailed(String param1, String param2) {
		isStateValid();
		new LoginUserAction(getApi(), param1, param2).start();
	}

	/**
	 * Starts a SecondFactorChosenAction; its reply comes back through the same
	 * SecondFactorCallback that LoginUserAction uses.
	 */
	public void startSecondFactorChosen(AuthToken secondFactor) {
		new SecondFactorChosenAction(getApi(), secondFactor).start();
	}

	public void startSendSms(PhoneNumber phone) {
		new SendSmsAction(getApi(), phone).start();
	}

	/**
	 * Attaching a view replays any pending login, second-factor, multiple-factor, send-phone and
	 * activation results.
	 */
	@Override
	public void onResult(SecondFactorView secondFactorView) {
		// A non-null view is refused while the platform is unavailable, and the previous listener
		// stays in place. A null view always detaches, so later replies stay stored.
		if (secondFactorView != null && isPlatformUnavailable()) {
			logger.warning("Attempt to register to deactivated model!"
					+ getSessionState());
			return;
		}
		this.listener = secondFactorView;
		if (secondFactorView != null) {
			// The login notifier runs first, so phoneNumbers is already rebuilt by the time the
			// other notifiers reach the view.
			notifyLoginResult();
			notifyMultipleSecondFactorsResult();
			notifySecondFactorResult();
			notifySendPhoneResult();
			notifyActivateResult();
		}
	}

	/**
	 * Finishes activation with the user name, or the SMS code, and the second value; its outcome
	 * goes to activateResultRef and then to notifyActivateResult.
	 */
	public class ActivateAction extends KeyAction {

		public final EncryptedString firstValue = new EncryptedString();
		public final EncryptedString secondValue = new EncryptedString();

		public ActivateAction(AlvoVikClient key, String firstValue, String secondValue) {
			super("ActivateAction", key);
			this.firstValue.setValue(firstValue);
			this.secondValue.setValue(secondValue);
		}

		public static EncryptedString secondValueOf(ActivateAction action) {
			return action.secondValue;
		}

		@Override
		public final NamedRunnable createNotifier() {
			return new NamedRunnable("ActivateAction notify") {
				@Override
				public void run() {
					EnableUserModel.notifyActivate(EnableUserModel.this);
				}
			};
		}

		@Override
		public void execute(AlvoVikClient key) {
			// isApiBlocked decides between the first-user calls and the additional-user calls,
			// here and in LoginUserAction.
			boolean firstUser = isApiBlocked();
			logger.log("ActivateAction started; firstUser=" + firstUser
					+ "; smsActivationCode="
					+ smsActivationCodeOf(EnableUserModel.this), true);

			// Both outcomes store an ActionResult in activateResultRef and post the notifier. On
			// success, onBeforeExecute runs before delivery, and dispatchForced then receives the
			// decrypted second value.
			final ActionCallback callback = new ActionCallback() {

				public void deliver(LorvaViaModel.ActionResult result) {
					EnableUserModel.activateResultOf(EnableUserModel.this).set(
							result);
					ActivateAction.this.postNotification();
				}

				@Override
				public void onError(KeyCallbackError cb) {
					logger.warning("***activateFinish() fail*** error: " + cb);
					deliver(new LorvaViaModel.ActionResult(cb));
				}

				@Override
				public void execute() {
					logger.log("***activateFinish() success***", true);

					ActivateAction.this.onBeforeExecute();
					deliver(new LorvaViaModel.ActionResult());
					LorvaViaModel.dispatchForced(
							ActivateAction.secondValueOf(ActivateAction.this)
									.getDecryptedValue(), logger);
				}
			};

			String username = this.firstValue.getDecryptedValue();
			String secondValue = this.secondValue.getDecryptedValue();

			String smsActvCode = EnableUserModel.smsActivationCodeOf(
					EnableUserModel.this).getDecryptedValue();

			final boolean debugLogging = isDebugLogging();
			// an SMS activation code, when set, is sent in place of the user name
			if (firstUser) {
				// Four cases: first user with no code calls finishActivation with the user name;
				// first user with a code calls finishActivation with the code; the other two cases
				// call finishAddAdditionalUser in the same way.
				if (smsActvCode == null) {
					key.finishActivation(debugLogging, username,
							secondValue, callback);
				} else {
					key.finishActivation(debugLogging, smsActvCode,
							secondValue, callback);
				}
			} else {
				if (smsActvCode == null) {
					key.finishAddAdditionalUser(debugLogging,
							username, secondValue, callback);
				} else {
					key.finishAddAdditionalUser(debugLogging,
							smsActvCode, secondValue, callback);
				}
			}
		}
	}

	/**
	 * Base for the two actions that share createSecondFactorCallback. The single-factor outcomes
	 * fill secondFactorResultRef and dispatch notifySecondFactorResult. A device list or an error
	 * fills loginResultRef and posts the action's own notifier, which for both subclasses runs
	 * notifyLoginResult. A factor-type list fills multipleSecondFactorsRef and dispatches
	 * notifyMultipleSecondFactors.
	 */
	public abstract class ActivationStartAction extends KeyAction {

		public ActivationStartAction(String actionName, AlvoVikClient key) {
			super(actionName, key);
		}

		public SecondFactorCallback createSecondFactorCallback() {
			return new SecondFactorCallback() {

				@Override
				public void onSecondFactorPrompt(boolean hasDynamicAuthenticator,
						String challenge, SecondFactorType secondFactorType) {
					logger.log("activationStart.onSecondFactorSWCR() "
							+ "hasDynamicAuthenticator="
							+ hasDynamicAuthenticator + "; " + "challenge="
							+ challenge + "; secondFactorType="
							+ secondFactorType, true);

					// A prompt result carries the type the client reported plus the challenge; it
					// has no bitmap or URL.
					EnableUserModel.secondFactorResultOf(EnableUserModel.this).set(
							new SecondFactorResult(secondFactorType, challenge));
					notifyWithSuffix("_swcr");
				}

				@Override
				public void onDevicesListed(ArrayList<CellPhoneEntry> entries) {
					logger.log("activationStart.onNoSecondFactor()", true);

					EnableUserModel.loginResultOf(EnableUserModel.this).set(
							new LoginResult(entries));
					ActivationStartAction.this.postNotification();
				}

				// Dispatches a runnable named after the action plus the suffix, for example
				// "LoginUserAction_sms", which runs notifySecondFactorResult rather than the
				// action's notifier.
				public final void notifyWithSuffix(String suffix) {
					ActivationStartAction.this
							.dispatchRunnable(new NamedRunnable(
									ActivationStartAction.this.getName()
											+ suffix) {

								@Override
								public void run() {
									EnableUserModel
											.notifyActivateStart(EnableUserModel.this);
								}
							});
				}

				@Override
				public void onActivated(boolean hasDynamicAuthenticator) {
					logger.log("activationStart.onSecondFactorSMS() "
							+ "hasDynamicAuthenticator="
							+ hasDynamicAuthenticator, true);

					EnableUserModel.secondFactorResultOf(EnableUserModel.this).set(
							new SecondFactorResult(SecondFactorType.SMS));
					notifyWithSuffix("_sms");
				}

				@Override
				public void onChallengeReceived(boolean hasDynamicAuthenticator, String challenge,
						String loginImageUrl) {
					logger.log("activationStart.onSecondFactorBingo() "
							+ "hasDynamicAuthenticator="
							+ hasDynamicAuthenticator + "; " + "challenge="
							+ challenge + "; " + "bingoUrl=" + loginImageUrl, true);

					// The challenge-with-image case goes through the abstract factory, so the
					// subclass decides what bitmap and URL the result holds.
					EnableUserModel.secondFactorResultOf(EnableUserModel.this).set(
							EnableUserModel.this.createSecondFactorResult(
									SecondFactorType.BINGO, challenge,
									loginImageUrl));
					notifyWithSuffix("_bingo");
				}

				@Override
				public void onError(KeyCallbackError cb) {
					logger.warning("activationStart fail: " + cb);

					// An error here is stored as a LoginResult, so the view learns of it through
					// onFactorSelected.
					EnableUserModel.loginResultOf(EnableUserModel.this).set(
							new LoginResult(cb));
					ActivationStartAction.this.postNotification();
				}

				@Override
				public void onResult(boolean hasDynamicAuthenticator) {
					logger.log("activationStart.onSecondFactorIBTK()"
							+ " hasDynamicAuthenticator="
							+ hasDynamicAuthenticator, true);

					EnableUserModel.secondFactorResultOf(EnableUserModel.this).set(
							new SecondFactorResult(SecondFactorType.IBTK));

					notifyWithSuffix("_ibtk");
				}

				@Override
				public void onVerified(boolean hasDynamicAuthenticator) {
					logger.log("activationStart.onSecondFactorSWTK()"
							+ " hasDynamicAuthenticator="
							+ hasDynamicAuthenticator, true);

					EnableUserModel.secondFactorResultOf(EnableUserModel.this).set(
							new SecondFactorResult(SecondFactorType.SWTK));

					notifyWithSuffix("_swtk");
				}

				@Override
				public void onSecondFactorTypes(
						ArrayList<SecondFactorType> secondFactorTypes) {
					logger.log(
							"activationStart.onMultipleSecondFactors() "
									+ "secondFactorTypes=" + secondFactorTypes,
							true);

					// The list is stored as given; notifyMultipleSecondFactorsResult later turns
					// it into AuthTokens.
					EnableUserModel.multipleSecondFactorsOf(EnableUserModel.this)
							.set(new MultipleSecondFactorsResult(
									secondFactorTypes));
					ActivationStartAction.this
							.dispatchRunnable(new NamedRunnable(
									ActivationStartAction.this.getName()
											+ "_multiple") {

								@Override
								public void run() {
									EnableUserModel
											.notifyMultipleSecondFactors(EnableUserModel.this);
								}
							});
				}
			};
		}

	}

	public class LoginUserAction extends ActivationStartAction {

		public final EncryptedString firstValue = new EncryptedString();
		public final EncryptedString secondValue = new EncryptedString();

		public LoginUserAction(AlvoVikClient key, String firstValue,
				String secondValue) {
			super("LoginUserAction", key);
			this.firstValue.setValue(firstValue);
			this.secondValue.setValue(secondValue);
		}

		@Override
		public final NamedRunnable createNotifier() {
			return new NamedRunnable("LoginUserAction notify") {
				@Override
				public void run() {
					EnableUserModel.notifyLoginResultAction(EnableUserModel.this);
				}
			};
		}

		@Override
		public void execute(AlvoVikClient key) {
			final boolean firstUser = isApiBlocked();
			logger.log("LoginUserAction started; firstUser=" + firstUser, true);

			final SecondFactorCallback callback = createSecondFactorCallback();

			final String firstValue = this.firstValue.getDecryptedValue();
			final String secondValue = this.secondValue.getDecryptedValue();

			final boolean debugLogging = isDebugLogging();
			// A first user goes through startActivation; otherwise addAdditionalUser2 is called
			// with the same arguments and callback.
			if (firstUser) {
				key.startActivation(debugLogging, firstValue, secondValue,
						callback);
			} else {
				key.addAdditionalUser2(debugLogging, firstValue,
						secondValue, callback);
			}
		}
	}

	/**
	 * Sends one second-factor value. Both outcomes store a LoginResult and post the notifier,
	 * which runs notifyLoginResult, so phone numbers from the reply refresh phoneNumbers.
	 */
	public class SendSecondFactorAction extends KeyAction {

		public final SecondFactorType factorType;
		public final EncryptedString factorValue = new EncryptedString();

		public SendSecondFactorAction(AlvoVikClient key, SecondFactorType factorType,
				String secondFactor) {
			super("SendSecondFactorAction", key);
			this.factorType = factorType;
			this.factorValue.setValue(secondFactor);
		}

		@Override
		public final NamedRunnable createNotifier() {
			return new NamedRunnable("SendSecondFactorAction notify") {
				@Override
				public void run() {
					EnableUserModel.notifyLoginResultAction(EnableUserModel.this);
				}
			};
		}

		@Override
		public void execute(AlvoVikClient key) {
			logger.log("SendSecondFactorAction started", true);

			PhoneNumbersCallback callback = new PhoneNumbersCallback() {
				@Override
				public void onError(KeyCallbackError error) {
					logger.warning("activator.secondFactor.fail(): " + error);
					EnableUserModel.loginResultOf(EnableUserModel.this).set(
							new LoginResult(error));
					SendSecondFactorAction.this.postNotification();
				}

				@Override
				public void onPhoneNumbersReceived(ArrayList<CellPhoneEntry> phones) {
					logger.log("activator.secondFactor.success()", true);
					EnableUserModel.loginResultOf(EnableUserModel.this).set(
							new LoginResult(phones));
					SendSecondFactorAction.this.postNotification();
				}
			};

			String factorValue = this.factorValue.getDecryptedValue();
			boolean debug = isDebugLogging();

			// A non-null factor type selects the compat request that includes the type; a null one
			// falls back to the legacy request with only the value.
			if (this.factorType != null) {
				key.requestSecondFactorCompat(debug, factorValue, factorType,
						callback);
			} else {
				key.requestSecondFactorLegacy(debug, factorValue, callback);
			}
		}
	}

	public class SecondFactorChosenAction extends ActivationStartAction {

		public final AuthToken token;

		public SecondFactorChosenAction(AlvoVikClient key, AuthToken token) {
			super("SecondFactorChosenAction", key);
			this.token = token;
		}

		@Override
		public final NamedRunnable createNotifier() {
			return new NamedRunnable("SecondFactorChosenAction notify") {
				@Override
				public void run() {
					EnableUserModel.notifyLoginResultAction(EnableUserModel.this);
				}
			};
		}

		@Override
		public void execute(AlvoVikClient key) {
			logger.log("SecondFactorChosenAction started", true);

			// The token is turned into its string form and parsed back into a SecondFactorType for
			// the client call.
			SecondFactorType secondFactorType = SecondFactorType
					.fromString(this.token.toTokenString());
			getApp().debug(
					"SecondFactorChosenAction.run() secondFactorChosen() "
							+ "secondFactorType=" + secondFactorType);

			key.chooseSecondFactorCompat(isDebugLogging(),
					secondFactorType, createSecondFactorCallback());
		}

	}

	/**
	 * Sends one stored phone number. The reply, or the error, goes to sendPhoneResultRef and then
	 * to notifySendPhoneResult.
	 */
	public class SendSmsAction extends KeyAction {

		public final PhoneNumber phoneNumber;

		public SendSmsAction(AlvoVikClient key, PhoneNumber phoneNumber) {
			super("SendSmsAction", key);
			this.phoneNumber = phoneNumber;
		}

		@Override
		public final NamedRunnable createNotifier() {
			return new NamedRunnable("SendSmsAction notify") {
				@Override
				public void run() {
					EnableUserModel
							.notifySendPhone(EnableUserModel.this);
				}
			};
		}

		@Override
		public void execute(AlvoVikClient key) {
			logger.log("SendSmsAction started", true);

			String phoneCode = this.phoneNumber.getCountryCode();
			// Converts the model's PhoneNumber type into the client's PhoneType.
			PhoneType phoneType = this.phoneNumber.getPhoneType()
					.lorvaViaPhoneType();
			String cellPhone = this.phoneNumber.getNumber();

			boolean debug = isDebugLogging();
			key.sendCellPhoneDataCompat(debug, phoneCode, phoneType,
					cellPhone, new CellPhoneCallback() {
						@Override
						public void onError(KeyCallbackError cb) {
							logger.warning("***sendCellPhoneData() fail*** error: "
									+ cb);
							EnableUserModel.sendPhoneResultOf(EnableUserModel.this)
									.set(new SendPhoneResult(cb));
							SendSmsAction.this.postNotification();
						}

						// cellData is only logged; the stored result keeps isValidPhone and the
						// number as the server formatted it.
						@Override
						public void onStatus(boolean cellData,
								boolean isValidPhone,
								String formattedPhoneNumberFromServer) {
							logger.log(
									"***sendCellPhoneData() success***  Cell Data Result: "
											+ cellData
											+ "; isValidPhone="
											+ isValidPhone
											+ "; formattedNumber="
											+ formattedPhoneNumberFromServer,
									true);
							EnableUserModel.sendPhoneResultOf(EnableUserModel.this)
									.set(new SendPhoneResult(isValidPhone,
											formattedPhoneNumberFromServer));
							SendSmsAction.this.postNotification();
						}
					});

		}
	}

	public String getSmsActivationCode() {
		return this.smsActivationCode.getDecryptedValue();
	}

	public void setSmsActivationCode(String code) {
		this.smsActivationCode.setValue(code);
	}

	/**
	 * Passing a null factorType makes the action use the legacy request.
	 */
	public void startSendSecondFactor(SecondFactorType factorType, String secondFactor) {
		new SendSecondFactorAction(getApi(), factorType, secondFactor).start();
	}

	@Override
	public String getModelId() {
		return TYPE_NAME;
	}

	public abstract SecondFactorResult createSecondFactorResult(
			SecondFactorType challengeResponse, String challenge,
			String loginImageUrl);

	/**
	 * The one- and two-argument constructors leave bitmap and bingoUrl null; only the
	 * four-argument form, as used by subclass factories, can set them.
	 */
	public static class SecondFactorResult extends LorvaViaModel.ActionResult {

		public final SecondFactorType factorType;
		public final String challenge;

		public final Bitmap bitmap;
		public final String bingoUrl;

		public SecondFactorResult(SecondFactorType secondFactorType) {
			this(secondFactorType, null, null, null);
		}

		public SecondFactorResult(SecondFactorType secondFactorType, String challenge) {
			this(secondFactorType, challenge, null, null);
		}

		public SecondFactorResult(SecondFactorType secondFactorType,
				String challenge, Bitmap bitmap, String bingoUrl) {
			this.factorType = secondFactorType;
			this.challenge = challenge;

			this.bitmap = bitmap;
			this.bingoUrl = bingoUrl;
		}

		public String getBingoUrl() {
			return this.bingoUrl;
		}

		public Bitmap getBitmap() {
			return this.bitmap;
		}

		public String getChallenge() {
			return this.challenge;
		}

		public SecondFactorType getType() {
			return this.factorType;
		}
	}

	/**
	 * The error constructor fixes validPhone to false and formattedNumber to null; the success
	 * constructor takes both from the server reply.
	 */
	public static class SendPhoneResult extends LorvaViaModel.ActionResult {

		public final String formattedNumber;
		public final boolean validPhone;

		public SendPhoneResult(KeyCallbackError error) {
			super(error);
			this.validPhone = false;
			this.formattedNumber = null;
		}

		public SendPhoneResult(boolean validPhone, String formattedNumber) {
			this.validPhone = validPhone;
			this.formattedNumber = formattedNumber;
		}

		public String getFormattedNumber() {
			return this.formattedNumber;
		}

		public boolean isValidPhone() {
			return this.validPhone;
		}

		// whether the activation goes by SMS; no reply field carries it yet
		public boolean smsActivation;

		public boolean isSmsActivation() {
			return this.smsActivation;
		}
	}

	public static class MultipleSecondFactorsResult extends LorvaViaModel.ActionResult {

		public final List<SecondFactorType> secondFactorTypes;

		public MultipleSecondFactorsResult(List<SecondFactorType> secondFactorTypes) {
			this.secondFactorTypes = secondFactorTypes;
		}

		public List<SecondFactorType> getSecondFactorTypes() {
			return this.secondFactorTypes;
		}
	}

	/**
	 * The error form has null entries; notifyLoginResult checks hasError before reading them, and
	 * treats null entries as an empty list.
	 */
	public static class LoginResult extends LorvaViaModel.ActionResult {
		public final ArrayList<CellPhoneEntry> entries;

		public LoginResult(KeyCallbackError error) {
			super(error);
			this.entries = null;
		}

		public LoginResult(ArrayList<CellPhoneEntry> entries) {
			this.entries = entries;
		}

		public ArrayList<CellPhoneEntry> getEntries() {
			return this.entries;
		}
	}
}
