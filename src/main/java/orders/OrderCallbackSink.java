/*
 * Receives callbacks keyed by id: an info call, or an error code with its text.
 */
package orders;

public interface OrderCallbackSink {

    void onInfo(String id);

    void onError(String id, String errorCode, String errorText);
}
