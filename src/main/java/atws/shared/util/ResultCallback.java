package atws.shared.util;

/**
 * Callback that receives a single result value of type T.
 */
public interface ResultCallback<T> {
    void deliver(T result);
}
