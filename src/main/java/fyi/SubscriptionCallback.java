/*
 * Runs after the stop succeeds. A stop error is only logged, so saveSettings and the caller's
 * callback are skipped.
 */
package fyi;

import fyi.callback.FyiCallback;
import utils.CommonUtils2;

public class SubscriptionCallback implements FyiCallback {
	public final SubscriptionAction action;

	public SubscriptionCallback(SubscriptionAction action) {
		this.action = action;
	}

	@Override
	public void onSuccess(int version) {
		action.manager.saveSettings(action.enabled ? action.id  : "-1", action.callback);
	}

	@Override
	public void onError(String error) {
		CommonUtils2.logErrorMessage(error);
	}
}
