package notificationcenter;

import atws.shared.app.BaseClient;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.UserPersistentStorage;

import fyi.FyiManager;

/**
 * Loads the user's notifications (the FYI messages) for the session: the client's FYI manager is
 * started on login and stopped when the session ends.
 */
public class NotificationsLoader {

    /**
     * Starts the notifications of the logged-in user: the FYI manager subscribes with the device's
     * push registration id (none gives the filter's empty id).
     */
    public static void loadOnLogin() {
        FyiManager manager = BaseClient.getInstance().getStatusProvider();
        AppSettings settings = UserPersistentStorage.getInstance();
        manager.start(settings != null ? settings.getGcmRegistrationId() : null);
    }

    /**
     * Stops the notifications: the FYI manager's listeners are told it stopped; with destroy the
     * loaded notifications and the engine go too. The callback is told when it is done.
     */
    public static void shutdown(boolean destroy, SyncCallback callback) {
        FyiManager manager = BaseClient.getInstance().getStatusProvider();
        manager.stop();
        if (destroy) {
            manager.destroy();
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }
}
