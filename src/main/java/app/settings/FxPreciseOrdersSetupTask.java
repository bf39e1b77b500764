/*
 * Completion callback for the FX precise orders request. It takes its activity from the owning
 * settings logic's host and, once done, sets the switch to the stored allow-precise-orders value
 * if the two differ.
 */
package app.settings;

import android.app.Activity;

import app.settings2.CapabilityConfigRequest;

import app.requests.ClientFlags;

import atws.shared.persistent.TwsPersistentSettings;

public class FxPreciseOrdersSetupTask extends CapabilityConfigRequest {
    public final FxPreciseOrdersListener listener;

    public FxPreciseOrdersSetupTask(FxPreciseOrdersListener listener, ClientFlags flags, String taskName) {
        super(flags, taskName);
        this.listener = listener;
    }

    @Override
    public Activity currentActivity() {
        // Reaches the host through AppSettingsLogic.hostOf, so the activity is read when the
        // request asks for it, not when the task is created.
        return AppSettingsLogic.hostOf(listener.settings).getActivity();
    }

    @Override
    public void onCompleted() {
        if (listener.preference.isChecked() != TwsPersistentSettings.instance.isAllowFxPreciseOrders()) {
            listener.preference.setChecked(TwsPersistentSettings.instance.isAllowFxPreciseOrders());
        }
    }
}
