package melvirix;

import java.util.List;

import listeners.BaseListener;

/**
 * Notified when the configurations for an id change.
 */
public interface FyiConfigurationObserver extends BaseListener {

    void onConfigurationsChanged(int id, List<FyiConfiguration> items);

}
