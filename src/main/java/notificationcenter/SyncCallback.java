package notificationcenter;

/**
 * Told how a sync of the notifications ended.
 */
public interface SyncCallback {
    void onSuccess();

    void onFailure();
}
