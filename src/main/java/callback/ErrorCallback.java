package callback;

/** Receives the error text of a request that failed. */
public interface ErrorCallback {
    void onError(String error);
}
