// Stand-in for the Play Core library's task (the library is not served by the registries here): a task
// that is complete when made, with a result or an exception.
package com.google.android.play.core.tasks;

public class Task<T> {
    private final T m_result;
    private final Exception m_exception;

    Task(T result, Exception exception) {
        m_result = result;
        m_exception = exception;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    public boolean isSuccessful() {
        return m_exception == null;
    }

    public T getResult() {
        if (m_exception != null) {
            throw new IllegalStateException(m_exception);
        }
        return m_result;
    }

    public Exception getException() {
        return m_exception;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
