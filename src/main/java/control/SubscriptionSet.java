/*
 * Keeps one process-wide concurrent set of subscribed contract keys, used through static methods.
 */
package control;

import utils.CommonUtils2;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SubscriptionSet {
    public static final Set<String> SUBSCRIBED = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Empty keys are rejected with false; otherwise returns true only when the key was new.
     */
    public static boolean add(String contractKey) {
        return CommonUtils2.isNotEmpty(contractKey) ? SUBSCRIBED.add(contractKey) : false;
    }

    /**
     * An empty list returns at once; each key goes through add, so empty and duplicate keys are
     * skipped.
     */
    public static void addAll(List<String> keysList) {
        if (CommonUtils2.isEmptyCollection(keysList)) {
            return;
        }
        for (String key : keysList) {
            SubscriptionSet.add(key);
        }
    }

    public static boolean contains(String contractKey) {
        return SUBSCRIBED.contains(contractKey);
    }
}
