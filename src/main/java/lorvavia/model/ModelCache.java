/*
 * Keeps one live instance of each model type and hands it out by session id. Every getter asks
 * findIfMatching for the cached instance. A match is returned as is, while a miss (an empty slot,
 * or a slot that belongs to another session) builds a fresh model and overwrites the slot. Four
 * kinds are built through abstract factory methods so subclasses choose the concrete class, and
 * the rest are constructed directly. Static helpers report a state flag and run the deactivation
 * sequence.
 */
package lorvavia.model;

import android.content.res.Resources;

import app.payment.MerchantController;
import app.validation.ErrorTextFactory;

import com.ib.lorvavia.LorvaViaReportingBroadcastReceiver;

import host.AppContext;

import request.SessionModel;

public abstract class ModelCache {

  /**
   * Built once in the constructor: createResourceModel runs before the subclass constructor body
   * and field initializers, so subclass fields are still unassigned when it is called.
   */
  public final ErrorTextFactory resourceModel;
  public RecoveryModel recoveryModel;
  public SessionModel sessionModel;
  public PinModel keyModel;
  public CustomerVerificationModel challengeModel;
  public RequestPushModel extraModel;
  public EnableUserModel unlockModel;
  public PasswordModel passwordModel;
  public UserRecoveryModel userRecoveryModel;
  public WelcomeModel welcomeModel;
  public MerchantController merchantModel;

  public ModelCache(final Resources resources) {
    this.resourceModel = createResourceModel(resources);
  }

  public static boolean isKeyActive() {
    return AppContext.getState().isExtendedLog();
  }

  /**
   * Resets activation data through a fresh default client, then the stored auth key state, then
   * the static recovery flags, and finally broadcasts the deactivation to the application.
   */
  public static void deactivate() {
    LorvaViaModel.createDefaultApi().resetActivationData2(true);
    AppContext.getState().resetAuthKeyState();
    RecoveryStatus.resetRecoveryState();
    LorvaViaReportingBroadcastReceiver.notifyDeactivated(AppContext.getHost().getApplication());
  }

  /**
   * Example: getRecoveryModel("a") twice returns the same object. getRecoveryModel("b") then
   * replaces it, so a later call with "a" creates another new instance.
   */
  public RecoveryModel getRecoveryModel(String sessionId) {
    final RecoveryModel model = this.findIfMatching(this.recoveryModel, sessionId);

    if (null != model) {
      return model;
    }

    this.recoveryModel = createRecoveryModel(this, sessionId);
    return this.recoveryModel;
  }

  public SessionModel getSessionModel(String sessionId) {
    SessionModel model = this.findIfMatching(this.sessionModel, sessionId);

    if (null != model) {
      return model;
    }

    this.sessionModel = new SessionModel(this, sessionId);
    return this.sessionModel;
  }

  public PinModel getKeyModel(String sessionId) {
    PinModel model = this.findIfMatching(this.keyModel, sessionId);

    if (null != model) {
      return model;
    }

    this.keyModel = new PinModel(this, sessionId);
    return this.keyModel;
  }

  public CustomerVerificationModel getChallengeModel(String sessionId) {
    CustomerVerificationModel model = this.findIfMatching(this.challengeModel, sessionId);

    if (null != model) {
      return model;
    }

    this.challengeModel = new CustomerVerificationModel(this, sessionId);
    return this.challengeModel;
  }

  public RequestPushModel getExtraModel(String sessionId) {
    RequestPushModel model = this.findIfMatching(this.extraModel, sessionId);

    if (null != model) {
      return model;
    }

    this.extraModel = new RequestPushModel(this, sessionId);
    return this.extraModel;
  }

  public EnableUserModel getUnlockModel(String sessionId) {
    final EnableUserModel model = this.findIfMatching(this.unlockModel, sessionId);

    if (null != model) {
      return model;
    }

    this.unlockModel = createUnlockModel(this, sessionId);
    return this.unlockModel;
  }

  public PasswordModel getPasswordModel(String sessionId) {
    PasswordModel model = this.findIfMatching(this.passwordModel, sessionId);

    if (null != model) {
      return model;
    }

    this.passwordModel = new PasswordModel(this, sessionId);
    return this.passwordModel;
  }

  public UserRecoveryModel getUserRecoveryModel(String sessionId) {
    final UserRecoveryModel model = this.findIfMatching(this.userRecoveryModel, sessionId);

    if (null != model) {
      return model;
    }

    this.userRecoveryModel = createUserRecoveryModel(this, sessionId);
    return this.userRecoveryModel;
  }

  /**
   * Returns null both for an empty slot and for a session mismatch; every getter treats the two
   * cases alike and creates a replacement.
   */
  public final <T extends LorvaViaModel> T findIfMatching(T model, String sessionId) {
    return null != model && model.matchesSession(sessionId)
      ? model
      : null;
  }

  public WelcomeModel getWelcomeModel(String sessionId) {
    WelcomeModel model = this.findIfMatching(this.welcomeModel, sessionId);
    if (null != model) {
      return model;
    }

    this.welcomeModel = new WelcomeModel(this, sessionId);
    return welcomeModel;
  }

  public MerchantController getMerchantModel(String sessionId) {
    MerchantController model = this.findIfMatching(this.merchantModel, sessionId);
    if (null != model) {
      return model;
    }

    this.merchantModel = new MerchantController(this, sessionId);
    return merchantModel;
  }

  public ErrorTextFactory getResourceModel() {
    return this.resourceModel;
  }

  /**
   * The factories are called with this cache as the app argument and the requested session id.
   */
  public abstract EnableUserModel createUnlockModel(ModelCache app, String taskId);

  public abstract RecoveryModel createRecoveryModel(ModelCache app, String taskId);

  public abstract UserRecoveryModel createUserRecoveryModel(ModelCache app, String taskId);

  public abstract ErrorTextFactory createResourceModel(Resources app);
}
