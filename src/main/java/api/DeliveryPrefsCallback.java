package api;

import feature.fyi.lib.model.DeliveryPreferencesMessage;
import fyi.callback.FyiCallback;

/**
 * Receives the FYI delivery preferences that a request asked for.
 */
public interface DeliveryPrefsCallback extends FyiCallback {
    void onDeliveryPrefs(DeliveryPreferencesMessage.DeliveryPreferencesResponse prefs);
}
