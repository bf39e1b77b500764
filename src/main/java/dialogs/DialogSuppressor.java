package dialogs;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers, for the running process, which dialog ids the user chose not to see again.
 */
public class DialogSuppressor {

    public static final Set<Integer> suppressedIds = ConcurrentHashMap.newKeySet();

    public static void suppress(int dialogId) {
        suppressedIds.add(dialogId);
    }

    public static boolean isSuppressed(int dialogId) {
        return suppressedIds.contains(dialogId);
    }
}
