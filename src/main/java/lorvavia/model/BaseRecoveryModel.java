/*
 * Runs the two halves of a recovery flow as background actions and hands their outcomes to a
 * SecondFactorCallback. onFailed builds a start action through the subclass hook
 * createStartAction, and onSubmitted builds a finish action. Each action stores its ActionResult
 * in startResult or finishResult and then posts a notification. Results wait in those slots until
 * a listener is registered through onResult, which replays both, so an outcome that arrives while
 * no listener is attached is kept rather than lost.
 */
package lorvavia.model;

import AlvoVik.AlvoVikClient;
import AlvoVik.KeyCallbackError;

import lorvavia.core.PinChangeResultCallback;

import java.util.concurrent.atomic.AtomicReference;

import host.EncryptedString;

import secondfactor.SecondFactorCallback;

import tasks.NamedRunnable;

public abstract class BaseRecoveryModel extends TypedModel<SecondFactorCallback> {
  /**
   * Holds the latest start outcome until it is delivered; getAndSet(null) at delivery means each
   * result reaches a listener at most once.
   */
  public final AtomicReference<ActionResult> startResult = new AtomicReference<>();
  public final AtomicReference<ActionResult> finishResult = new AtomicReference<>();
  /**
   * Set only through onResult; each notify method reads it once into a local, so the null check
   * and the call use the same reference.
   */
  public SecondFactorCallback listener;

  public BaseRecoveryModel(ModelCache app, String modelId) {
    super(app, modelId);
  }

  /**
   * Subclasses choose which client call starts recovery by wrapping it in a RecoveryCall.
   */
  public abstract StartRecoveryAction createStartAction(String primary, String secondary);

  public FinishRecoveryAction createFinishAction(AlvoVikClient api, String primary, String secondary){
    return new FinishRecoveryAction(api, primary, secondary);
  }

  @Override
  public void onSubmitted(String primary, String secondary) {
    FinishRecoveryAction action = this.createFinishAction(this.getApi(), primary, secondary);
    action.start();
  }

  @Override
  public void onFailed(String primary, String secondary) {
    this.isStateValid();
    StartRecoveryAction action = this.createStartAction(primary, secondary);
    action.start();
  }

  /**
   * With no listener the pending result stays in place and only a log line is written. With a
   * listener the slot is emptied and its content passed on, which is null when nothing was
   * pending, for example right after registration when only the finish action has completed.
   */
  public final void notifyStartResult() {
    SecondFactorCallback callback  = this.listener;
    if (null == callback) {
      if (null != startResult.get()) {
        this.logger.log("StartRecovery result notification skipped due to missing listener." + this.getSessionState(), true);
      }
    } else {
      final ActionResult result = startResult.getAndSet(null);
      callback.onFactorSelected(result);
    }
  }

  /**
   * Same delivery rule as notifyStartResult, but it drains finishResult and routes the result to
   * onFactorCancelled.
   */
  public final void notifyFinishResult() {
    SecondFactorCallback callback  = this.listener;
    if(null == callback) {
      if (null != finishResult.get()) {
        this.logger.log("FinishRecovery result notification skipped due to missing listener." + this.getSessionState(), true);
      }
    } else {
      final ActionResult result = finishResult.getAndSet(null);
      callback.onFactorCancelled(result);
    }
  }

  /**
   * The single client call a start action makes; only the onError and onResult methods of the
   * callback it receives store a start result.
   */
  public interface RecoveryCall {
    void invoke(AlvoVikClient api, String primary, String secondary, PinChangeResultCallback listener);
  }

  @Override
  public void onResult(SecondFactorCallback callback) {
    // On a deactivated platform the registration is refused before assignment, so the old listener
    // stays even when the callback passed is null.
    if (this.isPlatformUnavailable()) {
      this.logger.err("Attempt to register to deactivated model!" + this.getSessionState());
      return;
    }
    this.listener = callback;
    // Passing null detaches the listener without replaying anything.
    if (null != this.listener) {
      this.notifyStartResult();
      this.notifyFinishResult();
    }

  }

  public class StartRecoveryAction extends LorvaViaModel.KeyAction {

    /**
     * Inputs are kept in EncryptedString fields and decrypted only when execute runs.
     */
    public final EncryptedString primaryInput = new EncryptedString();
    public final EncryptedString secondaryInput = new EncryptedString();
    public final RecoveryCall call;

    public StartRecoveryAction(AlvoVikClient api, RecoveryCall call, final String primary, final String secondary) {
      super("StartRecoveryAction", api);
      this.call = call;
      this.primaryInput.setValue(primary);
      this.secondaryInput.setValue(secondary);
    }

    @Override
    public final NamedRunnable createNotifier() {
      return new NamedRunnable("StartRecoveryAction notify") {

        @Override
        public void run() {
          BaseRecoveryModel.this.notifyStartResult();
        }
      };
    }

    @Override
    public void execute(AlvoVikClient api) {
      BaseRecoveryModel.this.logger.log("StartRecoveryAction started", true);

      String primary = this.primaryInput.getDecryptedValue();
      String secondary = this.secondaryInput.getDecryptedValue();

      // Both outcomes store a result before posting the notification, so the notifier finds the
      // new value in startResult. An error becomes a LoginResult carrying it; success stores a
      // plain ActionResult, and the boolean appears only in the log.
      final PinChangeResultCallback listener = new PinChangeResultCallback() {
        @Override
        public void onError(KeyCallbackError error) {
          BaseRecoveryModel.this.logger.err("startRecovery fail: " + error);
          startResult.set(new EnableUserModel.LoginResult(error));
          StartRecoveryAction.this.postNotification();
        }

        @Override
        public void onResult(boolean result) {
          BaseRecoveryModel.this.logger.log("startRecovery.success() result=" + result, true);
          startResult.set(new ActionResult());
          StartRecoveryAction.this.postNotification();
        }
      };
      call.invoke(api, primary, secondary, listener);
    }
  }

  public class FinishRecoveryAction extends KeyAction {
    public final EncryptedString primaryInput = new EncryptedString();
    public final EncryptedString secondaryInput = new EncryptedString();

    public FinishRecoveryAction(AlvoVikClient api, String primary, String secondary) {
      super("FinishRecoveryAction", api);
      this.primaryInput.setValue(primary);
      this.secondaryInput.setValue(secondary);
    }

    @Override
    public final NamedRunnable createNotifier() {
      return new NamedRunnable("FinishRecoveryAction notify") {

        @Override
        public void run() {
          BaseRecoveryModel.this.notifyFinishResult();
        }
      };
    }

    @Override
    public void execute(AlvoVikClient api) {
      BaseRecoveryModel.this.logger.log("FinishRecoveryAction started", true);
      String primary = this.primaryInput.getDecryptedValue();
      String secondary = this.secondaryInput.getDecryptedValue();

      final PinChangeResultCallback listener = new PinChangeResultCallback() {

        // Shared by both outcomes: it stores first and then posts, the same order the start action
        // uses.
        public final void complete(ActionResult result) {
          finishResult.set(result);
          FinishRecoveryAction.this.postNotification();
        }
        @Override
        public void onError(KeyCallbackError error) {
          BaseRecoveryModel.this.logger.err("finishRecovery fail: " + error);
          complete(new EnableUserModel.LoginResult(error));
        }

        @Override
        public void onResult(boolean result) {
          BaseRecoveryModel.this.logger.log("finishRecovery.success() result=" + result, true);
          // On success the finish result is stored and posted before dispatchForced runs.
          // dispatchForced receives the secondary input decrypted again from the action's field,
          // not the local copy.
          onBeforeExecute();
          complete(new ActionResult());
          dispatchForced(FinishRecoveryAction.this.secondaryInput.getDecryptedValue(), BaseRecoveryModel.this.logger);
        }
      };
      api.finishRecovery(LorvaViaModel.isDebugLogging(), primary, secondary, listener);
    }
  }
}
