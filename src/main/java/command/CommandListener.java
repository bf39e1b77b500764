package command;

/**
 * Told when the server's reply to a command failed.
 */
public interface CommandListener {
    void onMessage(String message);
}
