/*
 * Model for changing the key PIN: changePin starts a ChangePinAction thread, whose client callback
 * stores an ActionResult in pendingResult and posts a main-thread notifier that calls
 * deliverResult. deliverResult hands the result to the current listener, or keeps it until
 * setResultListener supplies one.
 */
package lorvavia.model;

import AlvoVik.AlvoVikClient;
import AlvoVik.KeyCallbackError;

import lorvavia.core.PinChangeResultCallback;

import app.subscribe.Subscribable;

import host.EncryptedString;

import tasks.NamedRunnable;

import java.util.concurrent.atomic.AtomicReference;

public class PinModel extends LorvaViaModel {

    /**
     * Registered once when the class loads; the same id also names this model's logger.
     */
    public static String changePinId = registerModelId("CHP");
    public AtomicReference<ActionResult> pendingResult = new AtomicReference<ActionResult>();

    public Subscribable resultListener;

    public PinModel(ModelCache host, String id) {
        super(host, id);
    }

    @Override
    public String getModelId() {
        return changePinId;
    }

    /**
     * getAndSet clears the slot while delivering, so each result reaches a listener once; with a
     * listener but nothing pending, the listener is passed null.
     */
    public final void deliverResult() {
        Subscribable listener = resultListener;
        if (listener != null) {
            listener.addListener(pendingResult.getAndSet(null));
        } else if (pendingResult.get() != null) {
            logger.log("notifyChangePinResultResult skipped due to missing listener" + getSessionState());
        }
    }

    public void setResultListener(Subscribable listener) {
        resultListener = listener;
        // Attaching a listener at once flushes any result that arrived while none was attached.
        if (listener != null) {
            deliverResult();
        }
    }

    public void changePin(String currentPin, String newPin, String confirmPin, String checksum) {
        isStateValid();
        ChangePinAction action = new ChangePinAction(getApi(), currentPin, newPin, confirmPin, checksum);
        // Started directly rather than through startAction, so it does not occupy currentAction
        // and several can run together.
        action.start();
    }

    public class ChangePinAction extends KeyAction {

        /**
         * The PINs and token are kept in EncryptedString holders and are decrypted only when
         * passed to the client.
         */
        public final EncryptedString currentPin = new EncryptedString();
        public final EncryptedString newPin = new EncryptedString();
        public final EncryptedString confirmPin = new EncryptedString();
        public final EncryptedString token = new EncryptedString();

        public ChangePinAction(AlvoVikClient api, String currentPinStr, String newPinStr, String confirmPinStr, String tokenStr) {
            super("ChangePinAction", api);
            currentPin.setValue(currentPinStr);
            newPin.setValue(newPinStr);
            confirmPin.setValue(confirmPinStr);
            token.setValue(tokenStr);
        }

        @Override
        public final NamedRunnable createNotifier() {
            return new NamedRunnable("ChangePinAction notify") {
                @Override
                public void run() {
                    PinModel.this.deliverResult();
                }
            };
        }

        @Override
        public void execute(AlvoVikClient api) {
            logger.log("ChangePinAction started", true);
            api.changePin(isDebugLogging(), currentPin.getDecryptedValue(), newPin.getDecryptedValue(), confirmPin.getDecryptedValue(), token.getDecryptedValue(), new PinChangeResultCallback() {

                public final void setResult(ActionResult r) {
                    // A later result overwrites one not yet delivered.
                    pendingResult.set(r);
                    postNotification();
                }

                @Override
                public void onResult(boolean success) {
                    logger.log("ChangePinAction success() result=" + success, true);
                    setResult(new ActionResult());
                    // After success a forced endpoint report follows, using the token as the
                    // reporting id.
                    dispatchForced(token.getDecryptedValue(), logger);
                }

                @Override
                public void onError(KeyCallbackError e) {
                    logger.log("ChangePinAction fail() error=" + e, true);
                    setResult(new ActionResult(e));
                }
            });
        }
    }
}
