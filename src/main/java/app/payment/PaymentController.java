/*
 * Card action model for payments; it adds nothing to CardActionController except a fixed model id
 * registered as "CP".
 */
package app.payment;

import lorvavia.model.LorvaViaModel;
import lorvavia.model.ModelCache;

public class PaymentController extends CardActionController {
  public static final String paymentKey = LorvaViaModel.registerModelId("CP");

  public PaymentController(ModelCache models, String modelId) {
    super(models, modelId);
  }
  @Override
  public String getModelId() {
    return paymentKey;
  }

}
