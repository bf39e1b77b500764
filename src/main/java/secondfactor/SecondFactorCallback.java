/*
 * Receives the ActionResult when a second factor is selected or cancelled.
 */
package secondfactor;

import lorvavia.model.LorvaViaModel;

public interface SecondFactorCallback {
	void onFactorSelected(LorvaViaModel.ActionResult actionResult);

	void onFactorCancelled(LorvaViaModel.ActionResult actionResult);
}
