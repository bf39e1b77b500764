/*
 * Shares one DefaultAdapter, typed both as ApplicationState and as itself, plus a default
 * LogSettings.
 */
package utils;

public interface Defaults {

	public static final ApplicationState defaultState = new DefaultAdapter();
	public static final LogSettings logSettings = new LogSettings();
	public static final DefaultAdapter instance = (DefaultAdapter) defaultState;

}
