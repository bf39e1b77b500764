/*
 * Model that only registers and reports the "WLCM" model id.
 */
package lorvavia.model;

public class WelcomeModel extends LorvaViaModel {

  public static String typeKey = registerModelId("WLCM");

  public WelcomeModel(ModelCache app, String sessionId) {
    super(app, sessionId);
  }

  @Override
  public String getModelId() {
    return typeKey;
  }

}
