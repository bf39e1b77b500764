package control;

import java.util.ArrayList;
import java.util.List;

public class SessionStringList {
    public static SessionStringList Instance = null;
    public static final Object lock = new Object();

    // list of strings that can be cleared from memory on outside command.
    public List<String> items = new ArrayList<String>();

    /**
     * Double-checked locking on a non-volatile field: a thread may see Instance without the lock.
     */
    static public SessionStringList getInstance() {
        if (Instance != null) {
            return Instance;
        }
        synchronized (lock) {
            if (Instance == null) {
                Instance = new SessionStringList();
            }
        }
        return Instance;
    }

    public void clearItems() {
        items.clear();
    }
}
