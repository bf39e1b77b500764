/*
 * Stops the subscription for id. SubscriptionCallback then restarts it through saveSettings, using
 * id when enabled or "-1" when disabled, and reports to the caller's callback.
 */
package fyi;

import feature.fyi.lib.model.FYIEngine;

import fyi.callback.FyiCallback;

public class SubscriptionAction implements FyiManager.EngineAction {
	public final FyiManager manager;
	public final String id;
	public final boolean enabled;
	public final FyiCallback callback;

	public SubscriptionAction(FyiManager manager, String id, boolean enabled, FyiCallback callback) {
		this.manager = manager;
		this.id = id;
		this.enabled = enabled;
		this.callback = callback;
	}

	@Override
	public void run(FYIEngine engine) {
		engine.stopSubscription(id, new SubscriptionCallback(this));
	}
}
