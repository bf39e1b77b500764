/*
 * Asks the server to flip the enabled flag of the configuration that matches a notification's
 * category. It runs after NotificationUpdateCallback has supplied the configuration list.
 */
package fyi;

import java.util.List;

import feature.fyi.lib.model.FYIEngine;
import feature.fyi.lib.model.FYINotification;
import feature.fyi.lib.model.FYISubscriptionMessage;

import melvirix.FyiConfiguration;

import utils.CommonUtils2;

public class ConfigUpdateAction implements FyiManager.EngineAction {
	public final FyiManager manager;
	public final List configs;
	public final FYINotification notification;

	public ConfigUpdateAction(FyiManager manager, List configs, FYINotification notification) {
		this.manager = manager;
		this.configs = configs;
		this.notification = notification;
	}

	@Override
	public void run(FYIEngine engine) {
		for (Object o : configs) {
			FyiConfiguration configuration = (FyiConfiguration) o;
			// Only the first configuration whose type equals the category is sent; if none
			// matches, nothing is sent.
			if (CommonUtils2.equalObjects(configuration.getType(), notification.getCategory())) {
				// The requested value is the opposite of the local flag; ConfigUpdateCallback
				// changes the local flag only once the server accepts it.
				boolean enabled = !configuration.getEnabled();
				engine.setConfigurationList(FYISubscriptionMessage.SetConfigurationListMessage.ofItems(enabled, notification.getCategory()), new ConfigUpdateCallback(this, configuration, enabled));
				break;
			}
		}
	}
}
