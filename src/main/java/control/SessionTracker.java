package control;

import utils.CommonUtils2;

/**
 * Keeps the course of the current session for the log: the server it runs on, whether it is a
 * read-write switch, the last login sent and the disconnect errors.
 */
public class SessionTracker {
    private static final SessionTracker s_instance = new SessionTracker();

    private String m_serverName;
    private boolean m_switchToRw;
    private long m_loginSentTime;
    private int m_loginCount;

    public static SessionTracker instance() {
        return s_instance;
    }

    public synchronized void setServerName(String serverName) {
        m_serverName = serverName;
    }

    public synchronized void setSwitchToRw(boolean switchToRw) {
        m_switchToRw = switchToRw;
    }

    public synchronized void onLoginSent(boolean forceAuth, long authMask, boolean hasChallenge) {
        m_loginSentTime = System.currentTimeMillis();
        m_loginCount++;
        CommonUtils2.logMessage("SessionTracker: login #" + m_loginCount + " sent; forceAuth=" + forceAuth + ", authMask=" + authMask
                + ", challenge=" + hasChallenge + ", switchToRw=" + m_switchToRw + ", server=" + m_serverName);
    }

    public synchronized void onDisconnectError(int errorCode) {
        CommonUtils2.logMessage("SessionTracker: disconnect error " + errorCode + " "
                + (m_loginSentTime > 0 ? (System.currentTimeMillis() - m_loginSentTime) + "ms after login" : "before login"));
    }

    /** The connection is gone: the next one starts a new course. */
    public synchronized void onConnectionReset() {
        m_serverName = null;
        m_switchToRw = false;
        m_loginSentTime = 0;
        m_loginCount = 0;
    }
}
