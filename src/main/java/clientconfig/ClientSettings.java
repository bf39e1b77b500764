package clientconfig;

/**
 * The client settings text that the alert settings carry for this client; empty when none came.
 */
public class ClientSettings {
    private final String m_text;

    public ClientSettings(String text) {
        m_text = text;
    }

    @Override
    public String toString() {
        return m_text;
    }
}
