package app.settings2;

/**
 * A screen that shows the auto-reconnect preference and refreshes it when the stored value may
 * have changed, such as after a login.
 */
public interface AutoReconnectSyncable {
    void syncAutoReconnectPreference();
}
