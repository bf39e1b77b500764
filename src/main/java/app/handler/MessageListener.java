package app.handler;

import app.message.MessageProxy;

/**
 * Receives the server's reply to a message it was registered for.
 */
public interface MessageListener {
    void onMessage(MessageProxy message);
}
