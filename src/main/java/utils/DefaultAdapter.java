package utils;

/**
 * Adds nothing to ConfigStore; exists as a distinct type.
 */
public class DefaultAdapter extends ConfigStore {
    /** No message of the code carries it yet; false until one does. */
    public boolean m_messageStateSupported;
    /** No message of the code carries it yet; false until one does. */
    public boolean m_messageStateDisabled;

    public boolean isMessageStateSupported() {
        return m_messageStateSupported;
    }

    public boolean isMessageStateDisabled() {
        return m_messageStateDisabled;
    }
}
