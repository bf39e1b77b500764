package filter;

import java.util.List;

import feature.fyi.lib.model.FYINotification;

/**
 * Adds the app's own notifications to the FYI ones: how many there are, which of them are still
 * pending, and which ids stand for none.
 */
public interface NotificationFilter {
    int getBaseCount();

    boolean isEmptyId(String id);

    List<FYINotification> getPendingNotifications(List<FYINotification> notifications);
}
