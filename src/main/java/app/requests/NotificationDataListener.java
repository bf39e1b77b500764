package app.requests;

import app.contract3.PromptRequest;

/**
 * Receives prompt request data.
 */
public interface NotificationDataListener {
    void onData(PromptRequest promptRequest);
}
