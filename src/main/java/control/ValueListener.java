package control;

/**
 * Receives value updates keyed by id.
 */
public interface ValueListener {

    void onValue(String id, Object value);

    /**
     * Return false to skip notifications.
     */
    default boolean shouldNotify() {
        return true;
    }

    /**
     * Optional text message; ignored by default.
     */
    default void onMessage(String message) {}
}
