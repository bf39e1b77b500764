/*
 * Fetches the configuration list so ReplaceNotificationCallback can refresh one notification
 * entry; the manager is reached through the listener's manager field.
 */
package fyi;

import feature.fyi.lib.model.FYIEngine;
import feature.fyi.lib.model.FYINotification;

public class ReplaceNotificationAction implements FyiManager.EngineAction {
	public final NotificationListener listener;
	public final FYINotification notification;

	public ReplaceNotificationAction(NotificationListener listener, FYINotification notification) {
		this.listener = listener;
		this.notification = notification;
	}

	@Override
	public void run(FYIEngine engine) {
		engine.addPagesCallback(new ReplaceNotificationCallback(this));
	}
}
