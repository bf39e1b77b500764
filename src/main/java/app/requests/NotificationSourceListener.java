package app.requests;

/**
 * Receives response values.
 */
public interface NotificationSourceListener {
    void onSource(ResponseValues responseValues);
}
