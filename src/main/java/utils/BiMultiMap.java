/*
 * Keeps a many-to-many relation indexed in both directions, with insertion-ordered maps of
 * insertion-ordered sets. put updates both maps together, so v is in valuesByKey[k] exactly when k
 * is in keysByValue[v].
 */
package utils;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class BiMultiMap<K, V> {

    public final Map<K, LinkedHashSet<V>> valuesByKey = new LinkedHashMap<>();
    public final Map<V, LinkedHashSet<K>> keysByValue = new LinkedHashMap<>();

    /**
     * Returns null, not an empty set, for a key never put; the returned set is the live internal
     * one.
     */
    public Set<V> getValues(K key) {
        return valuesByKey.get(key);
    }

    public Set<K> getKeys(V val) {
        return keysByValue.get(val);
    }

    /**
     * Putting the same pair twice changes nothing, because both sets absorb the duplicate. The
     * returned set is the key's live value set.
     */
    public Set<V> put(K key, V val) {
        LinkedHashSet<V> values = valuesByKey.computeIfAbsent(key, k -> new LinkedHashSet<V>());
        values.add(val);
        LinkedHashSet<K> keys = keysByValue.computeIfAbsent(val, k -> new LinkedHashSet<K>());
        keys.add(key);
        return values;
    }

}
