package alert;

/** A request listener that hears the outcome as success or failure of the alert operation. */
public interface AlertRequestListener extends RequestListener {
    void onSuccess();

    void onFailure();

    @Override
    default void onRequestSucceeded() {
        onSuccess();
    }

    @Override
    default void onRequestFailed() {
        onFailure();
    }
}
