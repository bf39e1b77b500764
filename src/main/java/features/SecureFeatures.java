package features;

/**
 * The secure login features: the soft token is requested with every login and the hashes of the
 * held session tokens are sent with it.
 */
public class SecureFeatures {
    /** The secure features are on. */
    public static final long SECURE_FEATURES = 1L;
    /** The session runs on a secure device. */
    public static final long SECURE_DEVICE = 2L;

    private static volatile boolean s_enabled;

    public static boolean isEnabled() {
        return s_enabled;
    }

    public static void setEnabled(boolean enabled) {
        s_enabled = enabled;
    }

    /** The flags the client announces for the secure features: none while they are off. */
    public static long capabilities(boolean secureDevice) {
        if (!isEnabled()) {
            return 0L;
        }
        return secureDevice ? SECURE_FEATURES | SECURE_DEVICE : SECURE_FEATURES;
    }
}
