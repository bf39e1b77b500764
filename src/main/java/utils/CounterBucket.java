/*
 * Holds a string-to-long HashMap together with a priority and a timestamp fixed at construction;
 * the map reference is final but its contents stay mutable.
 */
package utils;

import java.util.HashMap;
import java.util.Map;

public class CounterBucket {
    public final Map<String, Long> cache = new HashMap<>();
    public final int priority;
    public final long timestamp;

    public CounterBucket(int priority,long timestamp) {
        this.priority = priority;
        this.timestamp = timestamp;
    }
}
