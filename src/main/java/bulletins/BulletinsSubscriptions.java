package bulletins;

import atws.shared.bulletin.BulletinsMessageHandler;

/**
 * The live bulletin updates of the login session's holder: suspended while a live session is torn
 * down for a relogin or a redirect (no bulletin popup is scheduled then), and restored as they were
 * when the next login starts.
 */
public class BulletinsSubscriptions {
    private final BulletinsMessageHandler m_handler;
    private boolean m_suspended;
    private boolean m_autoRefresh;

    public BulletinsSubscriptions(BulletinsMessageHandler handler) {
        m_handler = handler;
    }

    /** Stops the bulletin popups: the handler's auto refresh is kept aside and its pending check dropped. */
    public synchronized void suspend() {
        if (m_suspended) {
            return;
        }
        m_suspended = true;
        m_autoRefresh = m_handler.autoRefresh;
        m_handler.autoRefresh = false;
        if (m_handler.handler != null) {
            m_handler.handler.removeCallbacks(m_handler.showDialogTask);
        }
    }

    /** Gives the handler back the auto refresh it had before suspend(). */
    public synchronized void restore() {
        if (!m_suspended) {
            return;
        }
        m_suspended = false;
        m_handler.autoRefresh = m_autoRefresh;
    }
}
