/*
 * Once configurations arrive, it updates the held notification with the same id and notifies
 * listeners with those configurations. Errors are only logged, and nothing happens if no entry
 * matches.
 */
package fyi;

import java.util.List;

import melvirix.FyiConfiguration;
import melvirix.FyiConfigurationListener;
import utils.CommonUtils2;

public class ReplaceNotificationCallback implements FyiConfigurationListener {
	public final ReplaceNotificationAction action;

	public ReplaceNotificationCallback(ReplaceNotificationAction action) {
		this.action = action;
	}

	@Override
	public void onConfigurations(int i, List<FyiConfiguration> configs) {
		action.listener.manager.replaceNotificationEntry(action.notification, configs);
	}

	@Override
	public void onError(String error) {
		CommonUtils2.logErrorMessage(error);
	}

	@Override
	public void onSuccess(int version) {
	}
}
