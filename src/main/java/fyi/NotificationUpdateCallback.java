/*
 * Receives the configuration list for a NotificationUpdateAction and passes it, with the
 * notification, to FyiManager.dispatchUpdate. Errors are logged, and a plain success does nothing.
 */
package fyi;

import java.util.List;

import melvirix.FyiConfiguration;
import melvirix.FyiConfigurationListener;
import utils.CommonUtils2;

public class NotificationUpdateCallback implements FyiConfigurationListener {
	public final NotificationUpdateAction action;

	public NotificationUpdateCallback(NotificationUpdateAction action) {
		super();
		this.action = action;
	}

	@Override
	public void onSuccess(int version) {

	}

	@Override
	public void onError(String error) {
		CommonUtils2.logErrorMessage(error);
	}

	@Override
	public void onConfigurations(int version, List<FyiConfiguration> configs) {
		action.manager.dispatchUpdate(action.notification, configs);
	}
}
