package fyi.callback;

import messaging.JsonEncoder;
import messaging.Message2;

/**
 * The channel an FYI engine talks through: it sends the engine's requests, hands the engine's
 * reply decoder to the transport, and hears of replies that nothing handled.
 */
public interface FyiEngineCallback<T> {
    /** Whether replies arrive on another thread, so that callbacks get a worker thread of their own. */
    boolean isAuthRequired();

    void onError(String message, T dataSource);

    void onEncoderReady(JsonEncoder<T> encoder);

    void onRequest(Message2 message);
}
