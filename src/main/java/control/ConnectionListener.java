package control;

/**
 * Notified when the connection state changes.
 */
public interface ConnectionListener extends RecordSource {
    void onConnectionStateChanged();
}
