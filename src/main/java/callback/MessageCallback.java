package callback;

import app.message.MessageProxy;

/** Receives each reply message of a request. */
public interface MessageCallback {
    void onMessage(MessageProxy message);
}
