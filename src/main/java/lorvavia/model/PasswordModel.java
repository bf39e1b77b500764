/*
 * Drives a password retrieval exchange and parks every outcome until a PasswordListener is
 * attached. A challenge, a challenge request result and a password result each arrive through a
 * callback that stores the value in a field and hands it on. The matching notify method passes the
 * value to the listener and empties the field, or keeps it and logs when no listener is set. A
 * successful password delivery starts a five-minute timer whose expiry sets clearPending and asks
 * the listener to clear the password. setListener replays all four pending kinds in a fixed order.
 */
package lorvavia.model;

import AlvoVik.AlvoVikClient;
import AlvoVik.KeyCallbackError;

import android.os.CountDownTimer;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import lorvavia.core.DataDeliveryResult;
import lorvavia.core.DataReadCallback;
import lorvavia.core.SessionDataCallback;

import host.AppContext;
import host.EncryptedString;
import host.ParcelableAppString;

import request.IbKeyRequestResult;

import tasks.NamedRunnable;

public class PasswordModel extends LorvaViaModel {

  @Override
  public String getModelId() {
    return passwordType;
  }

  public static String passwordType = registerModelId("NPWD");
  /**
   * Five minutes, 300000 ms, counted from each successful password delivery to a listener.
   */
  public static final long PASSWORD_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(5);

  public PasswordListener listener;
  /**
   * Filled by ChallengeRequestAction's callback and drained by notifyChallengeRequestResult.
   */
  public final AtomicReference<ChallengeResult> pendingChallengeResult = new AtomicReference<>();
  public final AtomicReference<PasswordResult> pendingPasswordResult = new AtomicReference<>();
  /**
   * At most one timer exists: startTimer replaces it and cancelTimer drops it.
   */
  public CountDownTimer timer;
  /**
   * Holds a challenge that arrived while no listener was attached; it is cleared once delivered.
   */
  public IbKeyRequestResult.PinResponse challenge;
  /**
   * Set by the timer's expiry and consumed by notifyClearPassword, so the clear request is raised
   * only once.
   */
  public boolean clearPending;

  public PasswordModel(ModelCache app, String sessionId) {
    super(app, sessionId);
  }

  public final void cancelTimer() {
    if (null != this.timer) {
      this.timer.cancel();
      this.timer = null;
    }
  }

  /**
   * The request's success path goes straight to notifyChallenge, while a failure is dispatched
   * with its message key instead of being stored.
   */
  public void requestPasswordChallenge(final String taskId, final String data) {
    IbKeyRequestResult action = new IbKeyRequestResult(this.getApi(), taskId, data, false, new IbKeyRequestResult.ResultCallback() {
      @Override
      public String getModelId() {
        return PasswordModel.this.getModelId();
      }

      @Override
      public void onResult(IbKeyRequestResult.PinResponse result) {
        PasswordModel.this.notifyChallenge(result);
      }

      @Override
      public void onFailure(String messageKey) {
        PasswordModel.this.dispatchScoped(messageKey, false);
      }
    });

    action.start();
  }

  /**
   * The result is stored before the listener check so it survives when nobody listens, and
   * setListener later calls this with the stored value. With a listener present, onChallenge
   * receives the value even if it is null, and the field is then cleared.
   */
  public final void notifyChallenge(final IbKeyRequestResult.PinResponse result) {
    this.challenge = result;
    PasswordListener currentListener = this.listener;
    if (null == currentListener) {
      if (null != result) {
        this.logger.log("notifyChallengeResult notification skipped due to missing listener." + getSessionState(), true);
      }
    } else {
      currentListener.onChallenge(result);
      this.challenge = null;
    }
  }

  public final void notifyChallengeRequestResult() {
    PasswordListener currentListener = this.listener;
    if (null == currentListener) {
      if (null != this.pendingChallengeResult.get()) {
        this.logger.log("notifyRequestChallengeResult notification skipped due to missing listener." + getSessionState(), true);
      }
    } else {
      currentListener.onChallengeRequestResult(this.pendingChallengeResult.getAndSet(null));
    }
  }

  /**
   * A pending result is taken out once. Only a non-null, error-free result resets clearPending and
   * restarts the timer, so an expiry that was never delivered is dropped and the five minutes
   * start over. Errors and null pass through without touching the timer.
   */
  public final void notifyPasswordResult() {
    PasswordListener currentListener = this.listener;
    if (null == currentListener) {
      if (null != this.pendingPasswordResult.get()) {
        this.logger.log("notifyRequestPasswordResult notification skipped due to missing listener." + getSessionState(), true);
      }
    } else {
      PasswordResult result = this.pendingPasswordResult.getAndSet(null);
      if (null != result && !result.hasError()) {
        this.clearPending = false;
        this.startTimer(PASSWORD_TIMEOUT_MILLIS);
      }
      currentListener.onPasswordResult(result);
    }
  }

  /**
   * The flag is cleared before the callback, so the listener sees onClearPassword once per expiry;
   * without a listener the flag stays set for the next registration.
   */
  public final void notifyClearPassword() {
    PasswordListener currentListener = this.listener;
    if (null == currentListener) {
      if (this.clearPending) {
        this.logger.log("notifyClearPassword notification skipped due to missing listener." + getSessionState(), true);
      }
    } else if (this.clearPending) {
      this.clearPending = false;
      currentListener.onClearPassword();
    }
  }

  public void requestChallenge(String sessionId) {
    this.isStateValid();
    new ChallengeRequestAction(this.getApi(), sessionId).start();
  }

  public void requestPassword(EncryptedString transactionData) {
    new PasswordRequestAction(this.getApi(), transactionData).start();
  }

  /**
   * Null is accepted and detaches the listener, while a non-null listener is refused on an
   * unavailable platform and the previous one stays. Example: if a successful password result and
   * a clear request are both pending, the replay delivers the password first, which resets
   * clearPending, so the clear step that follows does nothing.
   */
  public void setListener(PasswordListener listener) {
    if (listener != null && this.isPlatformUnavailable()) {
      this.logger.err("Attempt to register to deactivated model!" + getSessionState());
      return;
    }
    this.listener = listener;
    if (null != this.listener) {
      this.notifyChallenge(this.challenge);
      this.notifyChallengeRequestResult();
      this.notifyPasswordResult();
      this.notifyClearPassword();
    }
  }

  /**
   * The tick interval equals the whole timeout, so only onFinish matters; the running timer is
   * cancelled first so the old one cannot also expire.
   */
  public final void startTimer(final long timeout) {
    this.cancelTimer();
    this.timer = new TimeoutTimer(timeout, timeout);
    this.timer.start();
  }

  /**
   * Stops the expiry timer, then defers to the base class.
   */
  @Override
  public void clearPending() {
    cancelTimer();
    super.clearPending();
  }

  /**
   * The first constructor argument is kept encrypted in session and the second is kept plain in
   * sessionId. getSessionId returns the decrypted session, not the sessionId field. Error results
   * hold null in both, so getSessionId applies only to success results.
   */
  public class ChallengeResult extends ActionResult {
    public final EncryptedString session;
    public final String sessionId;

    public ChallengeResult(String session, String sessionId) {
      this.session = new EncryptedString(session);
      this.sessionId = sessionId;
    }

    public ChallengeResult(KeyCallbackError error) {
      super(error);
      this.session = null;
      this.sessionId = null;
    }

    public String getSessionId() {
      return this.session.getDecryptedValue();
    }
  }

  public class ChallengeRequestAction extends KeyAction {
    public final String sessionId;

    public ChallengeRequestAction(AlvoVikClient api, String taskId) {
      super("RequestChallengeAction", api);
      this.sessionId = taskId;
    }

    @Override
    public final NamedRunnable createNotifier() {
      return new NamedRunnable("RequestChallengeAction notify") {

        @Override
        public void run() {
          PasswordModel.this.notifyChallengeRequestResult();
        }
      };
    }

    @Override
    public void execute(AlvoVikClient api) {
      PasswordModel.this.logger.log("RequestChallengeAction started; sessionId = " + this.sessionId, true);
      // The callback's id becomes the encrypted session and its code becomes the plain sessionId
      // of the stored ChallengeResult; both outcomes store the result before posting.
      SessionDataCallback impl = new SessionDataCallback() {
        @Override
        public void onResult(final String id, final String code) {
          PasswordModel.this.logger.log("***RequestChallengeAction success", true);
          PasswordModel.this.pendingChallengeResult.set(new ChallengeResult(id, code));
          ChallengeRequestAction.this.postNotification();
        }

        @Override
        public void onError(KeyCallbackError error) {
          PasswordModel.this.logger.err("***RequestChallengeAction fail*** error: " + error);
          PasswordModel.this.pendingChallengeResult.set(new ChallengeResult(error));
          ChallengeRequestAction.this.postNotification();
        }
      };
      api.initDataRead(AppContext.getHost().extLogEnabled(), this.sessionId, impl);
    }
  }

  /**
   * The password is wrapped in a ParcelableAppString, and error results carry null.
   */
  public class PasswordResult extends ActionResult {
    public final ParcelableAppString password;

    public PasswordResult(String password) {
      this.password = new ParcelableAppString(password);
    }

    public PasswordResult(KeyCallbackError error) {
      super(error);
      this.password = null;
    }

    public ParcelableAppString getPassword() {
      return this.password;
    }
  }

  /**
   * The request stays encrypted until execute decrypts it for completeDataRead.
   */
  public class PasswordRequestAction extends KeyAction {
    public final EncryptedString request;

    public PasswordRequestAction(AlvoVikClient api, EncryptedString request) {
      super("RequestPasswordAction", api);
      this.request = request;
    }

    @Override
    public final NamedRunnable createNotifier() {
      return new NamedRunnable("RequestPasswordAction notify") {

        @Override
        public void run() {
          PasswordModel.this.notifyPasswordResult();
        }
      };
    }

    @Override
    public void execute(AlvoVikClient api) {
      PasswordModel.this.logger.log("RequestPasswordAction started", true);
      DataReadCallback impl = new DataReadCallback() {

        @Override
        public void onReply(DataDeliveryResult result) {
          PasswordModel.this.logger.log("***RequestPasswordAction success", true);
          PasswordModel.this.pendingPasswordResult.set(new PasswordResult(result.password));
          PasswordRequestAction.this.postNotification();
        }

        @Override
        public void onError(KeyCallbackError error) {
          PasswordModel.this.logger.err("***RequestPasswordAction fail*** error: " + error);
          PasswordModel.this.pendingPasswordResult.set(new PasswordResult(error));
          PasswordRequestAction.this.postNotification();
        }
      };
      api.completeDataRead(AppContext.getHost().extLogEnabled(), this.request.getDecryptedValue(), impl);
    }
  }

  public interface PasswordListener {
    void onChallenge(final IbKeyRequestResult.PinResponse result);

    void onChallengeRequestResult(final ChallengeResult result);

    void onPasswordResult(final PasswordResult result);

    void onClearPassword();
  }

  /**
   * Fires once after the timeout, marking a clear as pending and notifying straight away. A
   * listener present at expiry is told at once; otherwise the request waits for the next
   * registration.
   */
  public class TimeoutTimer extends CountDownTimer {

    public TimeoutTimer(long millisInFuture, long countDownInterval) {
      super(millisInFuture, countDownInterval);
    }

    @Override
    public void onTick(long millisUntilFinished) {
      // ignore - we are not interested
    }

    @Override
    public void onFinish() {
      PasswordModel.this.clearPending = true;
      PasswordModel.this.notifyClearPassword();
    }
  }
}
