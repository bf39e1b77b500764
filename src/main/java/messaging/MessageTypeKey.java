/*
 * Gives a message type its JSON name and its numeric fix value.
 */
package messaging;

/**
 * Message type
 */
public interface MessageTypeKey {
    String jsonValue();

    int fixValue();
}
