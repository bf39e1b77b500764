package utils;

/**
 * Whether this session runs on a secure device (one that holds the user's permanent token). Set on
 * login and cleared with the session.
 */
public class SecureDeviceState {
    private static volatile boolean s_enabled;

    public static boolean isEnabled() {
        return s_enabled;
    }

    public static void setEnabled(boolean enabled) {
        s_enabled = enabled;
    }

    public static void reset() {
        s_enabled = false;
    }
}
