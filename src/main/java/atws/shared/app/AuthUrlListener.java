package atws.shared.app;

/**
 * Opens the authentication page that a login flow got from the server.
 */
public interface AuthUrlListener {
    void openUrl(String url);
}
