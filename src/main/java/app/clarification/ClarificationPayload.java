/*
 * Reads the clarification result field from the parsed message once, at construction, and keeps
 * it.
 */
package app.clarification;

import app.message.MessageProxy;

import app.text.tags.FixTags;

public class ClarificationPayload {
    private final String payload;

    public ClarificationPayload(MessageProxy message) {
        payload = FixTags.CLARIFICATION_RESULT.readValue(message.getParsedMessage());
    }

    public String getPayload() {
        return payload;
    }
}
