/*
 * Background action that asks the client to lock or unlock one debit card and reports the outcome
 * through its listener. execute passes the decrypted card id to lockOrUnlockDebitCard. Either
 * callback builds a LockDebitCardResult, hands it to listener.onResult, and then posts a
 * notification. The runnable from createNotifier then calls listener.onNotified.
 */
package app.payment;

import AlvoVik.AlvoVikClient;
import AlvoVik.KeyCallbackError;

import lorvavia.core.PinChangeResultCallback;

import lorvavia.model.LorvaViaModel;

import host.EncryptedString;

import tasks.NamedRunnable;

import app.text.Log2;

import utils.Logger;

public class LockDebitCardAction extends LorvaViaModel.KeyAction {
  private final Logger log;
  private final String accountId;
  private final boolean lock;
  /**
   * Holds the debit card id in encrypted form; it is decrypted only when passed to the client and
   * to onIdReceived.
   */
  private final EncryptedString token = new EncryptedString();
  private final LockDebitCardListener listener;

  public LockDebitCardAction(AlvoVikClient api,
                             String accountId,
                             String debitCardId,
                             boolean lock,
                             LockDebitCardListener listener) {
    super("DisableEnableCardAction", api);
    this.lock = lock;
    this.accountId = accountId;
    this.token.setValue(debitCardId);
    this.listener = listener;
    // The log prefix comes from the listener's account id, so the listener must be non-null by
    // this point.
    log = new Logger(listener.getAccountId() + " IBK:");
  }

  @Override
  public void execute(AlvoVikClient api) {
    boolean extLogEnabled = Log2.isExtLogEnabled();
    api.lockOrUnlockDebitCard(extLogEnabled, token.getDecryptedValue(), accountId, lock, new PinChangeResultCallback() {
      @Override
      public void onResult(boolean b) {
        log.log("***debitCardLockOrUnlock() success; result=" + b);
        // The result records the requested lock state, not b, which is only logged.
        LockDebitCardResult o = new LockDebitCardResult(accountId, lock);
        complete(o);
        listener.onIdReceived(token.getDecryptedValue());
      }

      @Override
      public void onError(KeyCallbackError keyCallbackError) {
        log.err("***debitCardLockOrUnlock.fail(); error=" + keyCallbackError.getCode() + ":" + keyCallbackError.getDescription());
        LockDebitCardResult o = new LockDebitCardResult(keyCallbackError);
        complete(o);
      }

      // Stores the result before posting the notification, so onNotified finds it already in
      // place.
      private void complete(LockDebitCardResult result) {
        listener.onResult(result);
        postNotification();
      }
    });
  }

  @Override
  public NamedRunnable createNotifier() {
    return new NamedRunnable("DisableEnableCardAction notify"){
      @Override
      public void run() {
        listener.onNotified();
      }
    };
  }
  public static class LockDebitCardResult extends LorvaViaModel.ActionResult {
    public final String accountId;
    public final boolean locked;
    public LockDebitCardResult(String accountCode, boolean locked) {
      accountId = accountCode;
      this.locked = locked;
    }

    public boolean isLocked() {
      return locked;
    }

    /**
     * Error form: carries the error, with accountId set to null and locked set to false.
     */
    public LockDebitCardResult(KeyCallbackError error) {
      super(error);
      accountId = null;
      locked = false;
    }
  }

  public interface LockDebitCardListener extends LorvaViaModel.StringListener {
    void onNotified();
    void onResult(LockDebitCardResult result);
    String getAccountId();
  }
}
