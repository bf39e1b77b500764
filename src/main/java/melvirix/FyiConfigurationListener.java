package melvirix;

import java.util.List;

import listeners.BaseListener;

/**
 * Receives the configuration list for a request id.
 */
public interface FyiConfigurationListener extends BaseListener {
    public void onConfigurations(int id, List<FyiConfiguration> configurations);
}
