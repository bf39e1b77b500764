package app.requests;

/**
 * Receives parsed notifications, which may be null.
 */
public interface NotificationListener {
    void onNotification(Notification2 notification);
}
