package atws.shared.app;

/**
 * The user's auto-login choice on the login screen ("remember user").
 */
public class AutoLoginSettings {
    private boolean m_autoLoginEnabled;

    public boolean isAutoLoginEnabled() {
        return m_autoLoginEnabled;
    }

    public void setAutoLoginEnabled(boolean autoLoginEnabled) {
        m_autoLoginEnabled = autoLoginEnabled;
    }
}
