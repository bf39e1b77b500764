package control;

import java.util.ArrayList;
import java.util.List;

public class SessionStringList {
    public static volatile SessionStringList Instance = null;
    public static final Object lock = new Object();

    // list of strings that can be cleared from memory on outside command.
    public List<String> items = new ArrayList<String>();

    /**
     * Double-checked locking on a volatile field: a thread sees Instance only once fully built.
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
