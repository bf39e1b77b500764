package login;

/**
 * Told when the server switches the session from read-only to read-write access.
 */
public interface ReadWriteCallback {
    void onRwSwitch();
}
