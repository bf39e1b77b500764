package atws.shared.app;

/**
 * Remembers that the user cancelled the login in progress, so that its late results are dropped.
 */
public class LoginCancelTracker {
    private static volatile boolean s_cancelled;

    public static void setCancelled(boolean cancelled) {
        s_cancelled = cancelled;
    }

    public static boolean isCancelled() {
        return s_cancelled;
    }
}
