package bulletins;

import java.util.ArrayList;
import java.util.List;

import app.requests.NotificationMessage;
import atws.shared.app.BulletinsSettings;
import atws.shared.app.FyiCounterHandler;
import atws.shared.app.PromptHost;
import atws.shared.bulletin.BulletinsMessageHandler;

/**
 * What the login session keeps of the messages it is shown: the bulletins, the FYI counter and the
 * notifications that came from outside the app's own screens.
 */
public class BulletinsHolder {
    private final BulletinsMessageHandler m_handler;
    private final FyiCounterHandler m_fyiHandler;
    private final BulletinsSettings m_settings;
    private final List<NotificationMessage> m_notifications = new ArrayList<>();

    public BulletinsHolder(PromptHost host, BulletinsSettings settings) {
        m_handler = new BulletinsMessageHandler(host);
        m_fyiHandler = host.createLoginListener();
        m_settings = settings;
    }

    public BulletinsMessageHandler getHandler() {
        return m_handler;
    }

    public FyiCounterHandler getFyiHandler() {
        return m_fyiHandler;
    }

    /** The live bulletin updates of this holder, suspended and restored around a relogin. */
    private BulletinsSubscriptions m_subscriptions;

    public synchronized BulletinsSubscriptions getSubscriptions() {
        if (m_subscriptions == null) {
            m_subscriptions = new BulletinsSubscriptions(m_handler);
        }
        return m_subscriptions;
    }

    /**
     * A login starts: what the last session showed goes. The bulletins are dropped (their read
     * state saved first, as the handler's shutdown does), the FYI counter is reset and the kept
     * notifications are cleared.
     */
    public void onLoginStartup() {
        m_handler.shutdown();
        if (m_fyiHandler != null) {
            m_fyiHandler.resetFyiState();
        }
        synchronized (m_notifications) {
            m_notifications.clear();
        }
    }

    /** The login reply came: the logged-in user's read state of the bulletins is read from the user storage. */
    public void onMobileLogin() {
        m_handler.loadAsync();
    }

    /** The screen went away: the bulletin popup check that was pending for it is dropped. */
    public void onActivityUnbound(android.app.Activity activity) {
        if (m_handler.handler != null) {
            m_handler.handler.removeCallbacks(m_handler.showDialogTask);
        }
    }

    /** Keeps the notification; a newer one with the same key takes the place of the older. */
    public void showNotification(NotificationMessage notification) {
        synchronized (m_notifications) {
            for (int i = m_notifications.size() - 1; i >= 0; i--) {
                if (notification.getKey() != null && notification.getKey().equals(m_notifications.get(i).getKey())) {
                    m_notifications.remove(i);
                }
            }
            m_notifications.add(notification);
        }
    }

    /** The notifications shown that the user has neither dismissed nor let expire. */
    public List<NotificationMessage> externalNotifications() {
        List<NotificationMessage> result = new ArrayList<>();
        synchronized (m_notifications) {
            for (NotificationMessage notification : m_notifications) {
                if (!notification.isDismissed() && !notification.isExpired()) {
                    result.add(notification);
                }
            }
        }
        return result;
    }
}
