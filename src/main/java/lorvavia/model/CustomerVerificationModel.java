/*
 * Runs one customer verification request through the client and hands its single result to a
 * listener. startCustomerVerification wraps the four inputs, encrypted, in a
 * CustomerVerificationAction and starts it. execute decrypts them and calls customerVerify. The
 * callback stores the outcome in pendingResult and posts a notifier that runs notifyListener.
 * notifyListener takes the result with getAndSet(null), so a stored result reaches a listener at
 * most once. A result that arrives while no listener is set stays stored until setListener
 * attaches one.
 */
package lorvavia.model;

import AlvoVik.AlvoVikClient;
import AlvoVik.KeyCallbackError;

import lorvavia.core.PinChangeResultCallback;

import java.util.concurrent.atomic.AtomicReference;

import host.EncryptedString;

import tasks.NamedRunnable;

public class CustomerVerificationModel extends LorvaViaModel {

	public static final String TYPE_NAME = LorvaViaModel.registerModelId("CV");

	public CustomerVerificationListener listener;
	/**
	 * Holds the latest result until notifyListener takes it; a second result set before then
	 * replaces the first.
	 */
	public AtomicReference<LorvaViaModel.ActionResult> pendingResult = new AtomicReference<LorvaViaModel.ActionResult>();

	public CustomerVerificationModel(ModelCache cache, String accountKey) {
		super(cache, accountKey);
	}

	public static AtomicReference<LorvaViaModel.ActionResult> pendingResultOf(CustomerVerificationModel model) {
		return model.pendingResult;
	}

	@Override
	public String getModelId() {
		return TYPE_NAME;
	}

	public void startCustomerVerification(String userName, String Password, String CVPassword, String consentNum) {
		isStateValid();
		new CustomerVerificationAction(this.getApi(), userName, Password, CVPassword, consentNum).start();
	}

	public class CustomerVerificationAction extends KeyAction {

		/**
		 * The four inputs stay in EncryptedString fields from construction until execute decrypts
		 * them, and they go to customerVerify in this same order.
		 */
		public final EncryptedString firstValue = new EncryptedString();
		public final EncryptedString secondValue = new EncryptedString();
		public final EncryptedString thirdValue = new EncryptedString();
		public final EncryptedString fourthValue = new EncryptedString();

		public CustomerVerificationAction(AlvoVikClient key, String valueCVUserName, String valueCVPassword,
				String valueCVPasswordConfirm, String valueConsentNum) {
			super("CustomerVerificationAction", key);
			this.firstValue.setValue(valueCVUserName);
			this.secondValue.setValue(valueCVPassword);
			this.thirdValue.setValue(valueCVPasswordConfirm);
			this.fourthValue.setValue(valueConsentNum);
		}

		@Override
		public final NamedRunnable createNotifier() {
			return new NamedRunnable("CustomerVerificationAction notify") {
				@Override
				public void run() {
					notifyListenerFromAction(CustomerVerificationModel.this);
				}
			};
		}

		@Override
		public void execute(AlvoVikClient key) {
			logger.log("CustomerVerificationAction started", true);

			final String cvUserName = this.firstValue.getDecryptedValue();
			final String cvPassword = this.secondValue.getDecryptedValue();
			final String cvPasswordConfirm = this.thirdValue.getDecryptedValue();
			final String consentNum = this.fourthValue.getDecryptedValue();

			key.customerVerify(isDebugLogging(), cvUserName, cvPassword, cvPasswordConfirm, consentNum,
					new PinChangeResultCallback() {
						// Stores the result before posting the notification, because the
						// notifier's notifyListener reads pendingResult and would miss a result
						// set afterwards.
						public final void deliver(LorvaViaModel.ActionResult result) {
							pendingResult.set(result);
							postNotification();
						}

						@Override
						public void onError(KeyCallbackError cb) {
							logger.log("***customerVerification fail() error=" + cb, true);

							deliver(new LorvaViaModel.ActionResult(cb));
						}

						@Override
						public void onResult(boolean success) {
							logger.log("***customerVerification() success***  result=" + success, true);

							// On success the listener gets an ActionResult built without an error,
							// and only after that is dispatchScoped run with the decrypted user
							// name and false.
							deliver(new ActionResult());
							dispatchScoped(cvUserName, false);
						}

					});
		}
	}

	/**
	 * Reads listener once into a local so the check and the call use the same reference. With a
	 * listener set, it takes the pending result with getAndSet(null) and passes it even when that
	 * is null, so onResult must accept null. Without a listener the result stays stored and the
	 * skip is logged.
	 */
	public final void notifyListener() {
		CustomerVerificationListener l = this.listener;
		if (l != null)
			l.onResult(pendingResult.getAndSet(null));
		else if (pendingResult.get() != null)
			logger.log("notifyCustomerVerificationResultResult skipped due to missing listener" + getSessionState());
	}

	public static void notifyListenerFromAction(CustomerVerificationModel model) {
		model.notifyListener();
	}

	/**
	 * Attaching a non-null listener replays any stored result at once; setting null detaches it,
	 * and later results wait in pendingResult.
	 */
	public void setListener(CustomerVerificationListener listener) {
		this.listener = listener;

		if (listener != null) {
			this.notifyListener();
		}
	}

	public static interface CustomerVerificationListener {
		public void onResult(LorvaViaModel.ActionResult result);
	}
}
