package navigation;

import android.app.Activity;
import android.content.Intent;

import app.contract3.ComboContract;
import app.navigation.AppPlatformHolder;

/**
 * Opens the app's screens for the places that name them; each screen has its navigator.
 */
public final class Navigator {
    private static final AlertsNavigator ALERTS = new AlertsNavigator();

    public static AlertsNavigator alerts() {
        return ALERTS;
    }

    /** The alerts screen. */
    public static class AlertsNavigator {
        /**
         * Opens the alerts list of the router; the contract's key goes with it under the extra that
         * carries a conidEx to the app's screens.
         */
        public void show(Activity activity, ComboContract contract) {
            Intent intent = new Intent(activity, AppPlatformHolder.getActivityRouter().getAlertsActivityClass());
            if (contract != null) {
                intent.putExtra("atws.activity.conidExchange", contract.getUniqueKey());
            }
            activity.startActivity(intent);
        }
    }
}
