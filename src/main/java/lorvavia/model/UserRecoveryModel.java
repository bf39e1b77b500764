/*
 * Recovery model registered under "URC". Its start step calls the client's startUuidRecovery with
 * the current debug logging flag, and the finish step and result delivery come from
 * BaseRecoveryModel.
 */
package lorvavia.model;

import AlvoVik.AlvoVikClient;

import lorvavia.core.PinChangeResultCallback;

public class UserRecoveryModel extends BaseRecoveryModel {

  @Override
  public String getModelId() {
    return typeKey;
  }

  public static String typeKey = registerModelId("URC");

  public UserRecoveryModel(ModelCache app, String model) {
    super(app, model);
  }

  @Override
  public StartRecoveryAction createStartAction(String primary, String secondary){
    // StartRecoveryAction decrypts its stored inputs before passing them to this call.
    RecoveryCall recoveryCall = new RecoveryCall() {
      @Override
      public void invoke(AlvoVikClient api, String primaryInput, String secondaryInput, PinChangeResultCallback listener) {
        boolean logRequested = LorvaViaModel.isDebugLogging();
        api.startUuidRecovery(logRequested, primaryInput, secondaryInput, listener);
      }
    };
    return new BaseRecoveryModel.StartRecoveryAction(this.getApi(), recoveryCall, primary, secondary);
  }

}
