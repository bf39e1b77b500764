/*
 * Handles the FX precision switch. It sends flag "fxp" and keeps the dependent
 * ALLOW_FX_PRECISE_ORDERS switch consistent. Turning precision on makes that switch usable.
 * Turning it off makes the switch unusable and, if it was checked, unchecks it and adds "pfxo"
 * false to the same request. FxPrecisionSetupTask resyncs both switches when the request
 * completes.
 */
package app.settings;

import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import app.requests.CapabilitiesRequest;
import app.requests.ClientFlags;

import utils.CommonUtils2;

public class FxPrecisionListener implements Preference.OnPreferenceChangeListener {

    public final TwoStatePreference preference;
    public TwoStatePreference fxPreciseOrdersPref;
    public final AppSettingsLogic settings;

    public FxPrecisionListener(AppSettingsLogic settings, TwoStatePreference preference) {
        this.settings = settings;
        this.preference = preference;
        // Looked up once at construction. If it is null, every change is logged and refused by
        // returning false, and no request is sent.
        fxPreciseOrdersPref = (TwoStatePreference) AppSettingsLogic.hostOf(settings).findPreference("ALLOW_FX_PRECISE_ORDERS");
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, Object newValue) {
        if (fxPreciseOrdersPref == null) {
            CommonUtils2.logErrorMessage("AppCompatConfigurationActLogic.setupFxPrecision ALLOW_FX_PRECISE_ORDERS preference not found");
            return false;
        }
        final Boolean value = (Boolean) newValue;

        ClientFlags flags = new ClientFlags();
        flags.putBoolean("fxp", value);

        if (value) {
            fxPreciseOrdersPref.setEnabled(true);
            fxPreciseOrdersPref.setSelectable(true);
        } else {
            fxPreciseOrdersPref.setEnabled(false);
            fxPreciseOrdersPref.setSelectable(false);
            // Example: precision switched off while precise orders is checked sends fxp=false and
            // pfxo=false together in one request.
            if (fxPreciseOrdersPref.isChecked()) {
                flags.putBoolean("pfxo", false);
                fxPreciseOrdersPref.setChecked(false);
            }
        }

        // Returning true shows the tapped value at once. The task corrects the switch afterwards
        // if the stored value differs.
        CapabilitiesRequest.send(flags, new FxPrecisionSetupTask(this, flags, "setupFxPrecision"));
        return true;
    }
}
