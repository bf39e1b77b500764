package login;

/**
 * Told when the session switches between read-only and read-write access.
 */
public interface RwSwitchHandler {
    /**
     * @param readOnly the access the session has now
     * @param wasReadOnly the access the session had before the switch
     */
    void onSwitched(boolean readOnly, boolean wasReadOnly);
}
