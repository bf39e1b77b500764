package control;

/**
 * Receives value updates keyed by id.
 */
public interface ValueListener {

    void onValueChanged(String id, Object value);

    void onValueRemoved(String id);

    /**
     * True to be told later, off the caller's thread; false to be told on the calling thread.
     */
    default boolean isAsync() {
        return false;
    }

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
