package login;

/**
 * Switches the session's screens between read-only and read-write access when the login message
 * reports a mode other than the one the login started in.
 */
public interface ReadOnlySwitcher {
    void setReadOnly(boolean readOnly, boolean flag);
}
