package atws.shared.util;

import android.content.Context;
import android.content.Intent;

import atws.shared.app.BaseClient;

/**
 * Shows a count on the app's launcher icon, through the launchers' badge broadcast.
 */
public class AppBadgeManager {

    public static void setBadgeCount(int count) {
        BaseClient client = BaseClient.getInstance();
        Context context = client != null ? client.getAppContext() : null;
        if (context == null) {
            return;
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null || launch.getComponent() == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        context.sendBroadcast(intent);
    }
}
