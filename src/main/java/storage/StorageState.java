package storage;

import atws.shared.persistent.AppSettings;
import atws.shared.persistent.UserPersistentStorage;

/**
 * The state of the user's storage before an order is sent: whether the agreement that
 * AlertDialogs.createStorageAcceptDialog shows is still to be accepted.
 */
public class StorageState {
    private static final StorageState s_instance = new StorageState();

    public static StorageState getInstance() {
        return s_instance;
    }

    /**
     * True while the user storage exists and has no accepted agreement; without user storage
     * nothing can be accepted, so nothing is asked.
     */
    public boolean needsAcceptance() {
        AppSettings store = UserPersistentStorage.getInstance();
        return store != null && !store.isAgreementAccepted();
    }
}
