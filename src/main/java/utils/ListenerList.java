package utils;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners that are visited on a snapshot, so a listener may add or remove listeners while it is
 * being told.
 */
public class ListenerList<T> {
    private final CopyOnWriteArrayList<T> m_listeners = new CopyOnWriteArrayList<T>();

    public void add(T listener) {
        m_listeners.add(listener);
    }

    /** @return true if the listener was not in the list and has been added */
    public boolean addIfAbsent(T listener) {
        return m_listeners.addIfAbsent(listener);
    }

    public boolean remove(T listener) {
        return m_listeners.remove(listener);
    }

    public int size() {
        return m_listeners.size();
    }

    public void forEach(Visitor<T> visitor) {
        for (T listener : m_listeners) {
            visitor.visit(listener);
        }
    }

    /** Told of each listener in turn. */
    public interface Visitor<T> {
        void visit(T listener);
    }
}
