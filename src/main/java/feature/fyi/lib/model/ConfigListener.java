package feature.fyi.lib.model;

import listener.BaseListener;

/**
 * Receives the disclaimer carried by a configuration reply.
 */
public interface ConfigListener extends BaseListener {

	void onConfig(DisclaimerMessage disclaimer);
}
