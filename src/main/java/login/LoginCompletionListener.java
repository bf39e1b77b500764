package login;

/**
 * Told when a login has completed and the app is ready for use.
 */
public interface LoginCompletionListener {

    /**
     * @param showSummaryScreen the account summary is to be shown now
     * @param showNotification a notice of the login is to be shown
     */
    void onLoginCompleted(boolean showSummaryScreen, boolean showNotification);
}
