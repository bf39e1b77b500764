package atws.shared.fyi;

import android.view.View;

import atws.shared.gcm.GcmAvailability;

/**
 * Implemented by the FYI settings screen to receive loaded data and push availability updates.
 */
@SuppressWarnings("BooleanMethodIsAlwaysInverted")
public interface FyiSettingsCallback {

    /**
     * The configuration of FYI section has been read.
     */
    void onFyiSettings(FyiSettingsSubscriptionLogic.FyiConfigurationData data);

    /**
     * We will show the reason of FYI feature unavailability on FYI settings
     */
    boolean showGcmUnavailabilityReason();

    /**
     * Subscription object to get a FYI settings configuration.
     */
    FyiSubscription fyiSubscription();

    /**
     * Find a view object inside a layer - content view or actionbar root.
     */
    <T extends View> T findViewById(int id);

    /**
     * GCM service got its internet availability changes.
     */
    void gcmAvailabilityUpdated(GcmAvailability availability);

    /**
     * We will show the reason of FYI feature unavailability on FYI settings
     */
    void showGcmUnavailabilityReason(boolean show);
}
