package requests;

import app.message.MessageProxy;

/**
 * Told of the server's reply to a request, or of the error that ended it.
 */
public interface ResponseListener {
    void onResponse(MessageProxy proxy);

    void onError(String reason);
}
