package app.requests;

/**
 * Called when a user acts on a notification message.
 */
public interface NotificationActionListener {
    void onAction(NotificationMessage notificationMessage);
}
