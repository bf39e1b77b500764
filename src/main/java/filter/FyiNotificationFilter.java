package filter;

import java.util.Collections;
import java.util.List;

import feature.fyi.lib.model.FYINotification;
import utils.CommonUtils2;

/**
 * The filter of the FYI list: the app adds none of its own notifications to it (nothing in the
 * app registers one), so only a blank id stands for no notification.
 */
public class FyiNotificationFilter implements NotificationFilter {
    @Override
    public int getBaseCount() {
        // no own notification, so nothing is added to the server's unread count
        return 0;
    }

    /** A blank id names no notification, so the server is not asked to mark it read. */
    @Override
    public boolean isEmptyId(String id) {
        return CommonUtils2.isEmptyText(id);
    }

    @Override
    public List<FYINotification> getPendingNotifications(List<FYINotification> notifications) {
        // no own notification is pending
        return Collections.emptyList();
    }
}
