/*
 * Turns incoming FYI push messages into Android system notifications, and keeps a shared no-op
 * listener for registering with an FyiManager. handleMessage is the entry point. It drops the
 * message when the session controller reports a pending request while the platform is inactive.
 * Otherwise it reads the badge and id from the JSON, fills in a default title and body, and calls
 * showNotification. showNotification builds a single-top launch intent for the main class,
 * carrying the id both as extras and as a URI query, wraps it in an immutable PendingIntent and
 * posts it through FyiNotifications. All state is static except the listener, which belongs to the
 * lazily created singleton.
 */
package atws.shared.fyi;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.FyiNotifications;
import atws.shared.util.AppBadgeManager;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LogUtil;

import app.navigation.AppPlatformHolder;
import app.navigation.SessionController;

import app.ids.DrawableIds;
import utils.StringUtils;

import feature.fyi.lib.model.FYINotification;

import fyi.FyiListener;
import fyi.FyiManager;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import melvirix.FyiConfiguration;

public class FyiNotificationLogic {

    /**
     * Holds the lazily created singleton; it stays null until getInstance is first called.
     */
    public static FyiNotificationLogic instance = null;

    /**
     * Listener whose callbacks do nothing; addListener and removeListener pass this same object,
     * so a removal matches the earlier registration.
     */
    public final FyiListener emptyListener = new FyiListener() {
        @Override
        public void onCountChanged(int count) {
        }

        @Override
        public void onNotificationsAdded(List<FYINotification> notifications) {
        }

        @Override
        public void onNotificationChanged(FYINotification oldItem, List<FyiConfiguration> newItem) {
        }

        @Override
        public void onConfigsChanged(List<FyiConfiguration> configurations) {
        }

        @Override
        public void onStopped() {
        }
    };

    public static Application getApplication() {
        return AppPlatformHolder.getApplicationHolder().getApplication();
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static FyiNotificationLogic getInstance() {
        if (instance == null) {
            instance = new FyiNotificationLogic();
        }
        return instance;
    }

    public static NotificationManager getNotificationManager() {
        return (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * A null manager is skipped here, so nothing is registered.
     */
    public void addListener(FyiManager fyiManager) {
        if (fyiManager != null) {
            fyiManager.addListener(emptyListener);
        }
    }

    public void removeListener(FyiManager fyiManager) {
        fyiManager.removeListener(emptyListener);
    }

    /**
     * Returns the "badge" integer, or 0 when the field is missing, not convertible to an int, or
     * json is null, because every exception is caught and logged. The app badge is updated only
     * for values above 0, so 0 or a negative value leaves the current count as it was.
     */
    public static int parseBadge(JSONObject json) {
        int result = 0;
        try {
            result = json.getInt("badge");
            if (result > 0) {
                AppBadgeManager.setBadgeCount(result);
            }
        } catch (Exception e) {
            LogUtil.logError("FyiNotificationLogic: failed to get field \"badge\" from json: " + json, e);
            result = 0;
        }
        return result;
    }

    /**
     * Looks up "ID" first and then "id", and returns the first value found. When neither key
     * exists it logs and returns the empty string. Any other exception, such as a null json, is
     * logged by the outer catch with the same empty result.
     */
    public static String getFyiId(JSONObject json) {
        String result = "";
        try {
            try {
                result = json.getString("id".toUpperCase(Locale.US));
            } catch (JSONException e) {
                try {
                    result = json.getString("id".toLowerCase(Locale.US));
                } catch (JSONException ee) {
                    LogUtil.logInfo("GcmMessagesListenerService: failed to get field \"id\" from json: " + json);
                    return result;
                }
            }
        } catch (Exception e) {
            LogUtil.logError("GcmMessagesListenerService: failed to get field \"id\" from json: " + json, e);
        }
        return result;
    }


    public static void handleMessage(String title, String body, JSONObject json) {
        SessionController controller = AppPlatformHolder.isInitialized() ? AppPlatformHolder.getSessionController() : null;
        // The message is dropped only when a session controller exists with a pending request and
        // the platform is not active. If the platform holder is not initialized, the controller is
        // null and the message is always handled.
        boolean isPaidUser = (controller != null && controller.hasPendingRequest());
        boolean platformActive = BaseTwsPlatform.isPlatformActive();

        if (isPaidUser && !platformActive) {
            LogUtil.logInfo("FyiNotificationLogic: ignoring Fyi msg since paid login=" + isPaidUser + ", background mode=" + platformActive + ". " + json);
        } else {

            // fall back to defaults when title or body is missing
            int badge = parseBadge(json);
            String id = getFyiId(json);
            // Without a non-empty id no notification is posted, because the id is both the click
            // payload and the source of the request code. Example: title "" and body null with id
            // "42" show the app display name and the default FYI text.
            if (StringUtils.isNotEmpty(id)) {
                title = StringUtils.isEmpty(title) ? BaseUIUtil.getAppDisplayName() : title;
                body = StringUtils.isEmpty(body) ? "You have received FYI notification" : body;
                showNotification(id, title, body, badge);
            } else {
                LogUtil.logInfo("FyiNotificationLogic: Fyi msg - field 'ID' is missing or empty, system notification will not be created. " + json);
            }
        }
    }

    public static void showNotification(String id, String title, String body, int badge) {
        Date fyiTime = new Date();
        final Application application = getApplication();
        final Class<?> mainClass = AppPlatformHolder.getMainClass();
        Intent intent = new Intent(application, mainClass);
        // SINGLE_TOP with ACTION_MAIN lets a tap reach an existing top instance of the main class
        // instead of stacking a new one. The two extras tell it which FYI to open and that it came
        // from a system notification.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("atws.fyi.log_id", id);
        intent.putExtra("atws.fyi.from.system_notify", true);
        // Putting the id in the data URI makes intents for different ids unequal under
        // Intent.filterEquals, so each id gets its own PendingIntent instead of reusing an earlier
        // one's extras.
        Uri data = new Uri.Builder().appendQueryParameter("atws.fyi.log_id", id).appendQueryParameter("pushFyiAction", "null").build();
        intent.setData(data);

        // The id's hash serves as the PendingIntent request code and as the value handed to
        // postFyiNotification. Repeat messages with the same id reuse both, and distinct ids with
        // equal hashes share them too.
        int requestCode = id.hashCode();

        // FLAG_IMMUTABLE keeps the intent contents fixed after creation; without
        // FLAG_UPDATE_CURRENT, an existing matching PendingIntent is returned unchanged.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                application,
                requestCode,
                intent,
                PendingIntent.FLAG_IMMUTABLE);

        // Built on channel "default". The timestamp is when this method ran, auto-cancel removes
        // the notification on tap, and setNumber carries the parsed badge.
        Notification notification = new NotificationCompat.Builder(
                application, "default")
                .setSmallIcon(DrawableIds.notification_icon).setContentTitle(title).setContentText(body)
                .setContentIntent(pendingIntent).setWhen(fyiTime.getTime())
                .setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS).setNumber(badge).build();
        FyiNotifications.postFyiNotification(getNotificationManager(), requestCode, notification);
    }

}
