/*
 * A generic supplier that callers ask for a value of type T through get().
 */
package utils;

public interface Provider<T> {
    public T get();
}
