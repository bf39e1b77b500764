package login;

/**
 * A request for another access mode of the session (the read-only access state that is sent);
 * told when the server switched the session to read-write.
 */
public abstract class ReadWriteRequest implements ReadWriteCallback {
    private final int m_mode;

    public ReadWriteRequest(int mode) {
        m_mode = mode;
    }

    public int getMode() {
        return m_mode;
    }
}
