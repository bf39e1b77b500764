/*
 * Callback type that receives a DisclaimerMessage through onConfig.
 */
package feature.fyi.lib.model;

import fyi.callback.FyiCallback;

public interface ConfigListener extends FyiCallback {

	void onConfig(DisclaimerMessage disclaimer);
}
