package utils;

/** What the incoming-message log leaves out, when these settings are enabled. */
public class LogSettings {
    public volatile boolean enabled;
    public volatile boolean heartbeatsSuppressed;
    public volatile boolean ordersSuppressed;

    public boolean isEnabled() {
        return enabled;
    }

    public boolean suppressHeartbeats() {
        return heartbeatsSuppressed;
    }

    public boolean suppressOrders() {
        return ordersSuppressed;
    }
}
