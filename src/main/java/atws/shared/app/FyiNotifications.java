/*
 * Posts system notifications under the tag "NOTIFY" and records each posted id in a persistent
 * setting, joined by the GS separator, so they can be cancelled later. cancelFyiNotifications
 * splits that setting, cancels each id, then empties it.
 */
package atws.shared.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import atws.shared.persistent.TwsPersistentSettings;

import com.connection.fix.FixUtils;

import common.BaseUtils;

import utils.CommonUtils2;
import utils.StringUtils;

public class FyiNotifications {

    public static void cancelFyiNotifications(Context context) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        String idsText = BaseUtils.notNull(TwsPersistentSettings.instance.getFyiSystemNotifyIds());
        CommonUtils2.logDebug("fyiSystemNotifyIds: '" + idsText + "'");
        java.util.List<String> ids = StringUtils.split(idsText, FixUtils.GS_STRING);
        // Empty pieces are skipped. An id that fails to parse or cancel is logged, and the
        // remaining ids are still cancelled.
        for (String idStr : ids) {
            if (BaseUtils.isNotEmpty(idStr)) {
                try {
                    nm.cancel("NOTIFY", Integer.parseInt(idStr));
                } catch (Exception e) {
                    CommonUtils2.logErrorMessage("Error cancelling FYI notifications with id=" + idStr);
                }
            }
        }
        // Emptied even if some cancels failed, so those ids are not retried.
        TwsPersistentSettings.instance.setFyiSystemNotifyIds("");
    }

    public static void postFyiNotification(NotificationManager nm, int notificationId,
            Notification notification) {
        if (nm != null) {
            nm.notify("NOTIFY", notificationId, notification);
            String idsText = BaseUtils.notNull(TwsPersistentSettings.instance.getFyiSystemNotifyIds());
            // The separator goes only between ids. Example: stored "7" plus id 9 gives "7", then
            // GS, then "9", while an empty setting plus 9 gives just "9".
            if (idsText.length() > 0) {
                idsText += FixUtils.GS_STRING;
            }
            idsText += notificationId;
            TwsPersistentSettings.instance.setFyiSystemNotifyIds(idsText);
        } else {
            CommonUtils2.logErrorMessage("null NotificationManager");
        }
    }

}
