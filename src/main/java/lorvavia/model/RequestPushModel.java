/*
 * Sends one request id through the client's deactivateDevice call and hands the outcome to a
 * RequestPushListener. startRequestPush wraps the id, encrypted, in a RequestPushAction. Its
 * callback stores an ActionResult in pendingResult and posts a notifier that runs notifyListener,
 * which takes the result with getAndSet(null). A result that arrives while no listener is set
 * stays stored until setListener attaches one.
 */
package lorvavia.model;

import AlvoVik.AlvoVikClient;
import AlvoVik.KeyCallbackError;

import lorvavia.core.PinChangeResultCallback;

import java.util.concurrent.atomic.AtomicReference;

import host.EncryptedString;

import tasks.NamedRunnable;

public class RequestPushModel extends LorvaViaModel {

	public static String TYPE_NAME = registerModelId("DBG");

	public AtomicReference<LorvaViaModel.ActionResult> pendingResult = new AtomicReference();
	public RequestPushListener listener;

	public RequestPushModel(ModelCache modelCache, String accountKey) {
		super(modelCache, accountKey);
	}

	/**
	 * Passes the pending result, possibly null, to the listener and clears it; with no listener
	 * the result is kept and the skip is logged.
	 */
	public final void notifyListener() {
		RequestPushListener l = this.listener;
		if (l != null)
			l.onResult(this.pendingResult.getAndSet(null));
		else if (this.pendingResult.get() != null)
			this.logger.log("notifyRequestPushResult skipped due to missing listener" + getSessionState());
	}

	public static void notifyListenerFromAction(RequestPushModel model) {
		model.notifyListener();
	}

	public static AtomicReference<LorvaViaModel.ActionResult> pendingResultOf(RequestPushModel model) {
		return model.pendingResult;
	}

	@Override
	public String getModelId() {
		return TYPE_NAME;
	}

	public void loadGlobalConfig() {
		ModelCache.deactivate();
	}

	/**
	 * Refuses a non-null listener while the platform is unavailable, keeping the previous one.
	 * Otherwise it calls onResult directly with the taken result, so a listener attached with
	 * nothing pending receives null.
	 */
	public void setListener(RequestPushListener listener) {
		if (listener != null && this.isPlatformUnavailable()) {
			this.logger.warning("Attempt to register to deactivated model!" + getSessionState());
			return;
		}
		this.listener = listener;
		if (listener != null)
			listener.onResult(this.pendingResult.getAndSet(null));
	}

	public void startRequestPush(String pushId) {

		isStateValid();
		new RequestPushAction(this.getApi(), pushId).start();
	}

	public class RequestPushAction extends KeyAction {
		public final EncryptedString requestIdValue = new EncryptedString();

		public RequestPushAction(AlvoVikClient key, String requestId) {
			super("RequestPushAction", key);
			this.requestIdValue.setValue(requestId);
		}

		@Override
		public NamedRunnable createNotifier() {
			return new NamedRunnable("RequestPushAction notify") {
				@Override
				public void run() {
					RequestPushModel.notifyListenerFromAction(RequestPushModel.this);
				}
			};
		}

		@Override
		public void execute(AlvoVikClient key) {
			final String requestID = this.requestIdValue.getDecryptedValue();
			key.deactivateDevice(LorvaViaModel.isDebugLogging(), requestID, new PinChangeResultCallback() {

				// Sets the result before posting so the notifier finds it in pendingResult. The
				// boolean given to onResult is not stored; success is an ActionResult made without
				// an error.
				public final void deliver(LorvaViaModel.ActionResult result) {
					RequestPushModel.this.pendingResult.set(result);
					RequestPushModel.RequestPushAction.this.postNotification();
				}

				@Override
				public void onError(KeyCallbackError cb) {
					deliver(new LorvaViaModel.ActionResult(cb));
				}

				@Override
				public void onResult(boolean success) {
					deliver(new LorvaViaModel.ActionResult());
				}
			});
		}
	}

	public static abstract interface RequestPushListener {
		public abstract void onResult(LorvaViaModel.ActionResult actionResult);
	}
}
