/*
 * Forwards each configuration change to the observer as clones made by copyConfigs, rather than
 * the configurations it received.
 */
package fyi;

import java.util.List;

import melvirix.FyiConfiguration;

public class SettingsFetchCallback extends AbstractLoggingCallback {
	public final SettingsFetchAction action;

	public SettingsFetchCallback(SettingsFetchAction action) {
		this.action = action;
	}

	@Override
	public void onConfigurationsChanged(int version, List<FyiConfiguration> configs) {
		List<FyiConfiguration> copies = FyiManager.copyConfigs(configs);
		action.observer.onConfigurationsChanged(version, copies);
	}
}
