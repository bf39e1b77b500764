/*
 * Base model that starts card actions (preauthorize, spend check, lock) and hands each result to
 * one listener. Each action's callback stores its result in an AtomicReference. When the action's
 * notifier later calls onNotified, the matching notify method passes the stored result to the
 * listener and clears it. If no listener is attached, the result stays pending and setListener
 * delivers it later, so results that arrive while nothing is listening are kept.
 */
package app.payment;

import java.util.concurrent.atomic.AtomicReference;

import lorvavia.model.LorvaViaModel;
import lorvavia.model.ModelCache;

import app.payment.LockDebitCardAction.LockDebitCardResult;
import app.payment.PreauthorizeAction.PreauthorizeListener;
import app.payment.PreauthorizeAction.PreauthorizeResult;
import app.payment.SpendCheckAction.SpendCheckListener;
import app.payment.SpendCheckAction.SpendCheckResult;

public abstract class CardActionController<T extends CardActionController.CardActionListener> extends LorvaViaModel {

  public T listener;
  private AtomicReference<PreauthorizeResult> preauthResult = new AtomicReference<>();
  private AtomicReference<LockDebitCardResult> lockResult = new AtomicReference<>();
  private AtomicReference<SpendCheckResult> spendResult = new AtomicReference<>();

  public CardActionController(ModelCache models, String modelId) {
    super(models, modelId);
  }
  public void setListener(T listener) {
    this.listener = listener;
    // Flushes all three pending results on attach. Each listener method is called even when
    // nothing is pending, and then it receives null.
    if (listener != null) {
      notifyPreauthResult();
      notifyLockResult();
      notifySpendResult();
    }
  }
  public void startPreauthorize(final String accountId, PaymentDetails paymentDetails, String id) {
    isStateValid();
    new PreauthorizeAction(getApi(), accountId, paymentDetails, id, new PreauthorizeListener() {
      @Override
      public String getAccountId() {
        return getModelId();
      }

      @Override
      public void onNotified() {
        notifyPreauthResult();
      }

      @Override
      public void onPreauthResult(PreauthorizeResult result) {
        preauthResult.set(result);
      }

      @Override
      public void onIdReceived(String id) {
        dispatchOnce(id, logger);
      }
    }).start();
  }

  private void notifyPreauthResult() {
    if (listener != null) {
      // getAndSet(null) makes each stored result reach the listener at most once.
      listener.onPreauthResult(preauthResult.getAndSet(null));
    } else if (preauthResult.get()!=null){
      logger.log("notifyAuthorizeDebitCardResult skipped due to missing listener" + getSessionState());
    }
  }

  public void startSpendCheck(final String accountId, String debitCardId) {
    isStateValid();
    new SpendCheckAction(getApi(), accountId, debitCardId, new SpendCheckListener() {
      @Override
      public String getAccountId() {
        return getModelId();
      }

      @Override
      public void onNotified() {
        notifySpendResult();
      }

      @Override
      public void onResult(SpendCheckResult result) {
        spendResult.set(result);
      }

      @Override
      public void onIdReceived(String message) {
        dispatchScoped(message, false);
      }
    }).start();
  }

  private void notifySpendResult() {
    if (listener != null) {
      listener.onSpendResult(spendResult.getAndSet(null));
    } else if (spendResult.get()!=null){
      logger.log("notifyHowMuchCanISpendResult skipped due to missing listener" + getSessionState());
    }
  }

  public void startLock(final String accountId, final String debitCardId, final boolean lock) {
    isStateValid();
    new LockDebitCardAction(getApi(), accountId, debitCardId, lock, new LockDebitCardAction.LockDebitCardListener() {
      @Override
      public String getAccountId() {
        return getModelId();
      }

      @Override
      public void onNotified() {
        // The subclass hook sees the result before notifyLockResult clears it. With no listener
        // attached, the result still stays pending.
        onLockResult(lockResult.get());
        notifyLockResult();
      }
      @Override
      public void onResult(LockDebitCardResult result) {
        lockResult.set(result);
      }

      @Override
      public void onIdReceived(String message) {
        dispatchOnce(message, logger);
      }
    }).start();
  }

  private void notifyLockResult() {
    if (listener != null) {
      listener.onLockResult(lockResult.getAndSet(null));
    } else if (lockResult.get()!=null){
      logger.log("notifyDisableResult skipped due to missing listener" + getSessionState());
    }
  }

  /**
   * Hook for subclasses that runs on every lock notification with the current stored result. That
   * result may be null if setListener has already delivered and cleared it.
   */
  public void onLockResult(LockDebitCardResult result) {
  }

  public T getListener() {
    return listener;
  }

  public interface CardActionListener {
    void onPreauthResult(PreauthorizeResult result);
    void onSpendResult(SpendCheckResult result);
    void onLockResult(LockDebitCardResult result);
  }
}
