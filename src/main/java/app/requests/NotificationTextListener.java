package app.requests;

/**
 * Receives key-value text notifications.
 */
public interface NotificationTextListener {
    void onText(KeyValue keyValue);
}
