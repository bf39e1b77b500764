/*
 * Runs a QR-code session activation on the client API and delivers its result to one registered
 * callback. startActivation queues an ActivationAction. Its execute method calls
 * activateWithQrCode when the API is blocked and addUserWithQrCode otherwise. The client's
 * callback stores the result in resultRef and posts a notification that calls notifyCallback.
 * Because the result is held until it is read, the callback may be registered before or after the
 * action finishes: setCallback delivers any pending result at once.
 */
package app.session.auth;

import AlvoVik.AlvoVikClient;
import AlvoVik.KeyCallbackError;

import control.Control;

import lorvavia.core.ActionCallback;

import lorvavia.model.LorvaViaModel;
import lorvavia.model.ModelCache;

import host.EncryptedString;

import tasks.NamedRunnable;

import java.util.concurrent.atomic.AtomicReference;

public class SessionIdActivator extends LorvaViaModel {
    public static final String sessionKeyName = registerModelId("SID");
    public ActivationCallback listener;
    /**
     * Holds at most one undelivered result. getAndSet(null) hands it out once, so a later
     * notification passes null to the listener.
     */
    public final AtomicReference<LorvaViaModel.ActionResult> resultRef = new AtomicReference<>();
    /** Whether the activation asks for a PIN: both of its paths take one (the new key's or the key's own). */
    public boolean pinRequired = true;

    public boolean isPinRequired() {
        return pinRequired;
    }

    public interface ActivationCallback {
        void onResult(LorvaViaModel.ActionResult actionResult);
    }

    public SessionIdActivator(ModelCache modelCache, String str) {
        super(modelCache, str);
    }

    @Override
    public String getModelId() {
        return sessionKeyName;
    }

    public class ActivationAction extends LorvaViaModel.ModelAction {
        public final EncryptedString keyParams;
        public final String sessionName;

        @Override
        public NamedRunnable createNotifier() {
            return new NamedRunnable("sessionId.ActivationAction notify") {
                @Override
                public void run() {
                    SessionIdActivator.this.notifyCallback();
                }
            };
        }

        public ActivationAction(AlvoVikClient alvoVikClient, EncryptedString encryptedString, String str) {
            super("sessionId.ActivationAction", alvoVikClient, SessionIdActivator.this);
            this.keyParams = encryptedString;
            this.sessionName = str;
        }

        @Override
        public void execute(AlvoVikClient alvoVikClient) {
            boolean isApiBlocked = SessionIdActivator.this.isApiBlocked();
            SessionIdActivator.this.logger.log("sessionId.ActivationAction started; firstUser=" + isApiBlocked, true);
            ActionCallback callback = new ActionCallback() {
                public final void finish(LorvaViaModel.ActionResult actionResult) {
                    SessionIdActivator.this.resultRef.set(actionResult);
                    ActivationAction.this.postNotification();
                }

                @Override
                public void onError(KeyCallbackError keyCallbackError) {
                    SessionIdActivator.this.logger.log("sessionId.ActivationAction is finished with failure", true);
                    finish(new LorvaViaModel.ActionResult(keyCallbackError));
                }

                @Override
                public void execute() {
                    SessionIdActivator.this.logger.log("sessionId.ActivationAction is finished with success", true);
                    finish(new LorvaViaModel.ActionResult());
                    Control.getInstance().getAllowedFeatures().notifyListeners();
                    // On success the result is posted first; then feature listeners are notified
                    // and the decrypted key parameters are dispatched.
                    LorvaViaModel.dispatchForced(ActivationAction.this.keyParams.getDecryptedValue(), SessionIdActivator.this.logger);
                }
            };
            // The blocked-API flag, logged as firstUser, chooses between activating and adding a
            // user. Both calls pass the same decrypted parameters and the same callback.
            if (isApiBlocked) {
                alvoVikClient.activateWithQrCode(LorvaViaModel.isDebugLogging(), this.sessionName, this.keyParams.getDecryptedValue(), callback);
            } else {
                alvoVikClient.addUserWithQrCode(LorvaViaModel.isDebugLogging(), this.sessionName, this.keyParams.getDecryptedValue(), callback);
            }
        }
    }

    public boolean startActivation(EncryptedString encryptedString, String str) {
        isStateValid();
        // Returns what startAction reports about starting the action; the activation result itself
        // arrives later through the callback.
        return startAction(new ActivationAction(getApi(), encryptedString, str));
    }

    public final void notifyCallback() {
        ActivationCallback activationCallback = this.listener;
        if (activationCallback != null) {
            // With a listener set, the pending result is consumed even when it is null. With no
            // listener, a pending result stays stored and only a warning is logged.
            activationCallback.onResult(this.resultRef.getAndSet(null));
        } else if (this.resultRef.get() != null) {
            this.logger.warning("notifyActivationCallback() with non null result is skipped due to missing listener" + getSessionState());
        }
    }

    public void setCallback(ActivationCallback activationCallback) {
        this.listener = activationCallback;
        // Registering flushes at once any result that arrived before a listener was set.
        notifyCallback();
    }
}
