/*
 * Completes a ConfigUpdateAction: on success it stores the new flag locally and refreshes the
 * notification entry, and an error is only logged.
 */
package fyi;

import fyi.callback.FyiCallback;
import melvirix.FyiConfiguration;

public class ConfigUpdateCallback implements FyiCallback {
	public final ConfigUpdateAction action;
	public final FyiConfiguration configuration;
	public final boolean enabled;

	public ConfigUpdateCallback(ConfigUpdateAction configUpdateAction, FyiConfiguration configuration, boolean enabled) {
		this.action = configUpdateAction;
		this.configuration = configuration;
		this.enabled = enabled;
	}

	@Override
	public void onSuccess(int version) {
		// Set before replaceNotificationEntry, so listeners receive configs that already hold the
		// new flag.
		configuration.setEnabled(enabled);
		action.manager.replaceNotificationEntry(action.notification, action.configs);
	}

	@Override
	public void onError(String error) {
		FyiManager.logger.err(error);
	}
}
