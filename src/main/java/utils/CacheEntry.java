package utils;

import app.message.FixMessage;

/**
 * An entry of a message cache: the latest message of one item and the key it is stored under.
 * The key is read from the first message; a message without one gets a generated key.
 *
 * @param <K> type of the key.
 */
public abstract class CacheEntry<K> {
    public FixMessage message;
    private final K m_key;

    public CacheEntry(FixMessage message) {
        this.message = message;
        K key = message != null ? keyOf(message) : null;
        m_key = key != null ? key : nextKey();
    }

    /** The key that the message carries; null when it has none. */
    public abstract K keyOf(FixMessage message);

    /** A new key, for a message that has none. */
    public abstract K nextKey();

    public K getKey() {
        return m_key;
    }

    public FixMessage getMessage() {
        return message;
    }

    public void setMessage(FixMessage message) {
        this.message = message;
    }

    /** Takes over the state of a newer entry of the same item. */
    public void mergeWith(CacheEntry e) {
        setMessage(e.getMessage());
    }

    /** A key sent as text; null for no text. */
    public static Long parseKey(String text) {
        return CommonUtils2.isEmptyText(text) ? null : Long.valueOf(text.trim());
    }
}
