/*
 * First step of handleNotification: it asks the engine for the configuration list and hands the
 * notification on through NotificationUpdateCallback.
 */
package fyi;

import feature.fyi.lib.model.FYIEngine;
import feature.fyi.lib.model.FYINotification;

public class NotificationUpdateAction implements FyiManager.EngineAction {
	public final FyiManager manager;
	public final FYINotification notification;

	public NotificationUpdateAction(FyiManager manager, FYINotification notification) {
		this.manager = manager;
		this.notification = notification;
	}

	@Override
	public void run(FYIEngine engine) {
		engine.addPagesCallback(new NotificationUpdateCallback(this));
	}
}
