package melvirix;

import java.util.List;

import fyi.callback.FyiCallback;

/**
 * Receives the configuration list for a request id.
 */
public interface FyiConfigurationListener extends FyiCallback {
    public void onConfigurations(int id, List<FyiConfiguration> configurations);

    /** The request failed with the given code; by default nothing is done. */
    default void onFailure(int errorCode) {
    }
}
