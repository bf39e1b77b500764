package control;

/**
 * How a logout goes: whether the logout message is sent, whether the next login must
 * authenticate again, whether the session (account and allocations) is kept, and whether the
 * connection is closed as a secure logout.
 */
public class LogoutParams {
    private final boolean m_sendLogoutMessage;
    private final boolean m_needsReauth;
    private final boolean m_keepSession;
    private final boolean m_secureLogout;

    public LogoutParams(boolean sendLogoutMessage, boolean needsReauth, boolean keepSession, boolean secureLogout) {
        m_sendLogoutMessage = sendLogoutMessage;
        m_needsReauth = needsReauth;
        m_keepSession = keepSession;
        m_secureLogout = secureLogout;
    }

    public boolean sendLogoutMessage() {
        return m_sendLogoutMessage;
    }

    public boolean needsReauth() {
        return m_needsReauth;
    }

    public boolean keepSession() {
        return m_keepSession;
    }

    public boolean isSecureLogout() {
        return m_secureLogout;
    }

    @Override
    public String toString() {
        return "LogoutParams[sendLogout=" + m_sendLogoutMessage + ", reauth=" + m_needsReauth + ", keepSession=" + m_keepSession
                + ", secure=" + m_secureLogout + "]";
    }
}
