/*
 * Registers a SettingsFetchCallback with the engine so configuration changes reach the observer
 * given to FyiManager.fetchSettings.
 */
package fyi;

import feature.fyi.lib.model.FYIEngine;

import melvirix.FyiConfigurationObserver;

public class SettingsFetchAction implements FyiManager.EngineAction {
	public final FyiManager manager;
	public final FyiConfigurationObserver observer;

	public SettingsFetchAction(FyiManager manager, FyiConfigurationObserver observer) {
		this.manager = manager;
		this.observer = observer;
	}

	@Override
	public void run(FYIEngine engine) {
		engine.addNotificationCallback(new SettingsFetchCallback(this));
	}
}
