package app.push;

import android.content.Context;
import android.os.PowerManager;

import atws.shared.persistent.TwsPersistentSettings;

import app.melneto.LorvaViaPlatformAccessor;

import utils.CommonUtils2;

/**
 * The app's side of the RaltaRa push connection: whether the user still has to register for it,
 * and whether the system lets it run in the background.
 */
public class TwsPushConnectionHandler {

    /** Whether the system leaves the app out of battery optimisation, so push can keep running. */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Push registration is needed while RaltaRa push is enabled and no push registration id is
     * stored yet.
     *
     * @param unused the callers' second argument (always false); no caller shows what it means
     */
    public static boolean needsPushRegistration(Context context, boolean unused) {
        TwsPersistentSettings settings = TwsPersistentSettings.instance;
        if (settings == null || !settings.isEnablePush()) {
            return false;
        }
        String registrationId = new LorvaViaPlatformAccessor(context.getApplicationContext()).getVersion();
        return CommonUtils2.isEmptyText(registrationId);
    }
}
