package request;

import lorvavia.model.LorvaViaModel;
import lorvavia.model.ModelCache;

/**
 * Carries no state of its own; it exists so a plain session has a registered model id.
 */
public class SessionModel extends LorvaViaModel {

  public static String typeKey = registerModelId("SES");

  public SessionModel(ModelCache app, String sessionId) {
    super(app, sessionId);
  }

  @Override
  public String getModelId() {
    return typeKey;
  }
}
