package atws.shared.persistent;

/**
 * The contract data cached from the persistent storage (the assets of the watchlists); it belongs
 * to the session and is cleared with it.
 */
public class PersistentCache {

    public static void clear() {
        SharedPersistentStorage storage = SharedPersistentStorage.getInstance();
        if (storage != null) {
            storage.clearCache();
        }
    }
}
