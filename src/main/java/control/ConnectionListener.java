package control;

/**
 * Notified when the connection state changes.
 */
public interface ConnectionListener extends RecordSource {
    void onConnectionStateChanged();

    /**
     * Called when a combo record drops this listener from its legs.
     */
    void onUnsubscribed();
}
