package control;

/**
 * Handles raw message content.
 */
public interface MessageHandler {
    /**
     * Receives the content as text.
     */
    void handle(String content);

    /**
     * Receives the status code of a position as the portfolio is parsed.
     */
    void register(String statusCode);
}
