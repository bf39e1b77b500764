/*
 * Posts system notifications through a chain of overloads, each adding one piece: text or title
 * from a resource, an icon chosen by feature, or the fixed tag "KEY". The chain ends in
 * postIntentNotification, which builds the PendingIntent, and showNotification, which replaces any
 * notification with the same tag and id. Ids and request codes are String.hashCode values of
 * caller tags. Promotion names are kept in a shared set so cancelPromotions can rebuild their tag
 * and id later.
 */
package atws.shared.util;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import atws.shared.app.AppStartupParamsMgr;

import app.resources.AndroidResources;

import control.AllowedFeatures;

import app.navigation.AppPlatformHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.ids.DrawableIds;

import utils.CommonUtils2;

/**
 * This allows posting android-style notifications to the notification panel.
 */
public class NotificationUtils {

    /**
     * Names of promotion notifications posted since the last cancelPromotions. Being a set, a name
     * posted twice is stored once.
     */
    public static final Set<String> pendingPromotions = new HashSet<>();

    public static void cancelPromotions() {
        NotificationManager notificationManager = (NotificationManager) AppPlatformHolder.getApplicationHolder().getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (String pendingPromotion : pendingPromotions) {
            if (CommonUtils2.isExtLogEnabled()) {
                CommonUtils2.logMessage(String.format("NotificationUtils.cancelPromotion->%s", pendingPromotion));
            }
            // The tag "PROMOTION" and the name's hash code match what postPromotionNotification
            // hands to showNotification, so each stored name cancels exactly the notification it
            // posted.
            notificationManager.cancel("PROMOTION", pendingPromotion.hashCode());
        }
        // The set is cleared only after the loop, so it is never modified while being iterated.
        pendingPromotions.clear();
    }

    public static void postDebugNotification(String notificationTag, String title, String text) {
        // The notification tag becomes "KEY", the id comes from notificationTag's hash, and the
        // request code comes from "debug".
        postNotificationWithTag(AppPlatformHolder.getApplicationHolder().getApplication(), new Intent(), notificationTag, "debug",
                DrawableIds.notificationIcon, title, text, "debug");
    }

    public static void postNotificationWithIcon(Application nativeControl, Intent intent, String notificationTag, String requestTag,
            int titleRes, int textRes, String debugTag) {
        // Only the text is resolved here; the title resource is resolved one step further down.
        postNotificationWithChannel(nativeControl, intent, notificationTag, requestTag, titleRes, AndroidResources.getString(textRes), debugTag);
    }

    public static void postNotificationWithChannel(Application nativeControl, Intent intent, String notificationTag,
            String requestTag, int titleRes, String text, String debugTag) {
        postNotificationForChannel(nativeControl, intent, notificationTag, requestTag, AndroidResources.getString(titleRes), text, debugTag);
    }

    public static void postNotificationWithTag(Application nativeControl, Intent intent, String notificationTag,
            String requestTag, int iconRes, String title, String text, String debugTag) {
        // Every post through this path shares the tag "KEY", so posts differ only by the id hashed
        // from notificationTag, and an equal tag replaces the earlier notification.
        postIntentNotification(nativeControl, intent, "KEY", notificationTag, requestTag, iconRes, title, text, debugTag);
    }

    public static void postIntentNotification(Application nativeControl, Intent intent, String requestTag, String notificationTag,
            String requestCodeTag, int iconRes, String title, String text, String debugTag) {
        Bundle bundle = intent.getExtras();
        Set<String> keys = bundle == null ? null : bundle.keySet();
        // Only the extra key names are logged, not their values; the list is null when the intent
        // has no extras.
        LogUtil.logInfo(debugTag + " intent.extras.keys=" + (keys == null ? null : new ArrayList<>(keys)));

        // Distinct requestCodeTag values keep their PendingIntents apart, unless two strings
        // happen to share a hash code.
        int requestCode = requestCodeTag.hashCode();
        // setFlags replaces any flags already on the intent, such as a launch intent's, leaving
        // SINGLE_TOP alone, so an activity already on top receives the intent instead of a new
        // instance being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_MAIN);

        // Android 12 and later require a mutability flag, and immutable means the receiver of the
        // PendingIntent cannot fill in the intent. In showNotification, requestTag becomes the
        // notification tag and the hash below becomes its id.
        PendingIntent contentIntent = PendingIntent.getActivity(nativeControl, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);

        int notificationHashCode = notificationTag.hashCode();
        showNotification(nativeControl, requestTag, notificationHashCode, iconRes, title, text, contentIntent);
    }

    public static void postNotificationForChannel(Application application, Intent intent,
                                                         String notificationTag, String postId,
                                                   String title, String text, String debugTag) {
        int iconRes;
        // The Impact icon is used only when isImpact is true and isGlobalTrader is false; every
        // other combination gets the default icon.
        if (AllowedFeatures.isImpact() && !AllowedFeatures.isGlobalTrader()) {
            iconRes = DrawableIds.impactNotificationIcon;
        } else {
            iconRes = DrawableIds.defaultNotificationIcon;
        }

        postNotificationWithTag(application, intent, notificationTag, postId, iconRes, title, text, debugTag);
    }

    public static void showNotification(Application nativeControl, String requestTag, int notificationHashCode, int iconRes,
            String title, String text, PendingIntent contentIntent) {
        // Posts to channel id "default". Auto-cancel removes the notification when it is tapped,
        // and the defaults add sound and lights but not vibration.
        Notification notification = new NotificationCompat.Builder(nativeControl, "default")
                .setSmallIcon(iconRes)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setDefaults((Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS))
                .build();

        NotificationManager notificationManager = (NotificationManager) nativeControl.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancel any previous notification with the same tag and id
        notificationManager.cancel(requestTag, notificationHashCode);
        // use the same tag and id as when cancelling
        notificationManager.notify(requestTag, notificationHashCode, notification);
    }

    public static void postPromotionNotification(String title, String text, String promotionName, String campaignParams) {
        final String templateMsg = "NotificationUtils.postPromotionNotification: %s->%s";
        if (CommonUtils2.isExtLogEnabled()) {
            // The decoded parameters are logged before the allowed check, so blocked promotions
            // also appear in the extended log. Flag 0 is Base64.DEFAULT.
            CommonUtils2.logMessage(String.format(templateMsg, promotionName, new String(Base64.decode(campaignParams.getBytes(), 0))));
        }
        if (!AppStartupParamsMgr.isPromotionAllowed(promotionName)) {
            return;
        }

        Application application = AppPlatformHolder.getApplicationHolder().getApplication();
        String mainPackageName = application.getApplicationContext().getPackageName();

        PackageManager packageManager = application.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(mainPackageName);

        // The Uri has no scheme or path, only a query string. It carries the promotion name, the
        // still-encoded campaign params and the literal text "null", and reaches the launched
        // activity as the intent data.
        Uri built = new Uri.Builder()
                .appendQueryParameter("push_type", promotionName)
                .appendQueryParameter("campaign_params", campaignParams)
                .appendQueryParameter("pushPromoAction", "null")
                .build();

        intent.setData(built);

        // The name is recorded before posting so cancelPromotions can find it. The name is both
        // the id source and the request code source, and the tag is "PROMOTION".
        pendingPromotions.add(promotionName);
        postIntentNotification(application, intent, "PROMOTION", promotionName, promotionName,
                DrawableIds.notificationIcon, title, text, "promotionNotification");
    }
}
