package control;

/**
 * Handles raw message content.
 */
public interface MessageHandler {
    /**
     * Receives the content as text.
     */
    void handle(String content);
}
