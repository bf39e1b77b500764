/*
 * Handles changes to the FX precise orders switch by sending its new value as flag "pfxo" through
 * CapabilitiesRequest. FxPreciseOrdersSetupTask then copies the stored value back onto the switch.
 * Returning true lets the switch show the tapped value until that resync.
 */
package app.settings;

import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import app.requests.CapabilitiesRequest;
import app.requests.ClientFlags;

public class FxPreciseOrdersListener implements Preference.OnPreferenceChangeListener {

    /**
     * The switch the setup task resyncs. It is kept apart from the p argument passed to
     * onPreferenceChange.
     */
    public final TwoStatePreference preference;
    public final AppSettingsLogic settings;

    public FxPreciseOrdersListener(AppSettingsLogic settings, TwoStatePreference preference) {
        this.settings = settings;
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceChange(Preference p, Object newValue) {
        ClientFlags flags = new ClientFlags();
        // newValue is cast to Boolean, which matches the value a TwoStatePreference reports.
        flags.putBoolean("pfxo", (Boolean) newValue);

        CapabilitiesRequest.send(flags, new FxPreciseOrdersSetupTask(this, flags, "setupFxPreciseOrders"));

        return true;
    }
}
