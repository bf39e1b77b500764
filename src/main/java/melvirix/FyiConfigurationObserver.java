/*
 * Callback, extending FyiCallback, that receives a changed configuration list together with its
 * id.
 */
package melvirix;

import java.util.List;

import fyi.callback.FyiCallback;

public interface FyiConfigurationObserver extends FyiCallback {

    void onConfigurationsChanged(int id, List<FyiConfiguration> items);

}
