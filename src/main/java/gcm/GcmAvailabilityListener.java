package gcm;

import atws.shared.gcm.GcmAvailability;

/**
 * Receives the availability state once when registration notifies and then drops its listeners.
 */
public interface GcmAvailabilityListener {
    void onAvailability(GcmAvailability gcmAvailability);
}
