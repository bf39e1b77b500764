package utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of at most maxSize entries in access order: adding one more drops the least recently used.
 */
public class LruCache<K, V> extends LinkedHashMap<K, V> {
    private final int m_maxSize;

    public LruCache(int maxSize) {
        super(16, 0.75f, true);
        m_maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > m_maxSize;
    }
}
