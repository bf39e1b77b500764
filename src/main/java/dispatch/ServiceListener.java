package dispatch;

/**
 * Told when the services of the session change (a session token added or cleared, a reconnect).
 */
public interface ServiceListener {
    void onServicesChanged();
}
