package fyi.callback;

/**
 * Told how an FYI request ended: onSuccess with the request id or version the engine answered
 * with, or onError with the error text.
 */
public interface FyiCallback {
    void onSuccess(int version);

    void onError(String error);
}
