/*
 * Completion callback for the FX precision request. It copies the stored precision value onto the
 * switch and, when precise orders are stored as allowed, makes that switch usable and checked
 * again.
 */
package app.settings;

import android.app.Activity;

import app.settings2.CapabilityConfigRequest;

import app.requests.ClientFlags;

import atws.shared.persistent.TwsPersistentSettings;

public class FxPrecisionSetupTask extends CapabilityConfigRequest {
    public final FxPrecisionListener listener;

    public FxPrecisionSetupTask(FxPrecisionListener listener, ClientFlags flags, String taskName) {
        super(flags, taskName);
        this.listener = listener;
    }

    @Override
    public Activity currentActivity() {
        return AppSettingsLogic.hostOf(listener.settings).getActivity();
    }

    @Override
    public void onCompleted() {
        // Only changes the switch when it disagrees with the stored value.
        if (listener.preference.isChecked() != TwsPersistentSettings.instance.isShowFxPrecision()) {
            listener.preference.setChecked(TwsPersistentSettings.instance.isShowFxPrecision());
        }

        // Only restores the orders switch; it never disables it here. fxPreciseOrdersPref is
        // non-null at this point, because the listener sends no request when it is null.
        if (TwsPersistentSettings.instance.isAllowFxPreciseOrders()) {
            listener.fxPreciseOrdersPref.setSelectable(true);
            listener.fxPreciseOrdersPref.setEnabled(true);
            listener.fxPreciseOrdersPref.setChecked(true);
        }
    }
}
