package utils;

import java.util.NoSuchElementException;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A value that may be absent.
 *
 * @param <T> type of the value.
 */
public final class Optional2<T> {

    private static final Optional2<?> EMPTY = new Optional2<>(null);

    private final T m_value;

    private Optional2(T value) {
        m_value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional2<T> empty() {
        return (Optional2<T>) EMPTY;
    }

    public static <T> Optional2<T> of(T value) {
        if (value == null) {
            throw new NullPointerException("Optional2.of: null value");
        }
        return new Optional2<>(value);
    }

    public static <T> Optional2<T> ofNullable(T value) {
        return value == null ? empty() : new Optional2<>(value);
    }

    public boolean isPresent() {
        return m_value != null;
    }

    public boolean isEmpty() {
        return m_value == null;
    }

    public T get() {
        if (m_value == null) {
            throw new NoSuchElementException("Optional2.get: no value");
        }
        return m_value;
    }

    public T orElse(T other) {
        return m_value != null ? m_value : other;
    }

    public void ifPresent(Consumer<? super T> action) {
        if (m_value != null) {
            action.accept(m_value);
        }
    }

    public void ifPresentOrElse(Consumer<? super T> action, Runnable emptyAction) {
        if (m_value != null) {
            action.accept(m_value);
        } else {
            emptyAction.run();
        }
    }

    public <U> Optional2<U> map(Function<? super T, ? extends U> mapper) {
        return m_value == null ? empty() : ofNullable(mapper.apply(m_value));
    }

    public Optional2<T> filter(Predicate2<? super T> predicate) {
        return m_value == null || predicate.accept(m_value) ? this : empty();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Optional2 && java.util.Objects.equals(m_value, ((Optional2<?>) obj).m_value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(m_value);
    }

    @Override
    public String toString() {
        return m_value != null ? "Optional2[" + m_value + "]" : "Optional2.empty";
    }
}
