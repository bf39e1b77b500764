package utils;

/**
 * A test on one value: accept tells whether the value passes.
 *
 * @param <T> type of the tested value.
 */
public interface Predicate2<T> {

    boolean accept(T value);
}
