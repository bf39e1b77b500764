package utils;

/**
 * Receives the outcome of an asynchronous request: the result on success, or the reason of the
 * failure.
 *
 * @param <T> type of the result.
 */
public interface Callback<T> {

    void onSuccess(T result);

    void onError(String error);
}
