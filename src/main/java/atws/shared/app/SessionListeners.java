package atws.shared.app;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The listeners that want to know when the session is reset; Control notifies them.
 */
public class SessionListeners {
    private static final SessionListeners s_instance = new SessionListeners();

    private final List<Listener> m_listeners = new CopyOnWriteArrayList<>();

    public interface Listener {
        void onSessionReset();
    }

    public static SessionListeners instance() {
        return s_instance;
    }

    public void addListener(Listener listener) {
        if (!m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        m_listeners.remove(listener);
    }

    public void notifyListeners(Consumer<Listener> notification) {
        for (Listener listener : m_listeners) {
            notification.accept(listener);
        }
    }

    public static void onSessionReset(Listener listener) {
        listener.onSessionReset();
    }
}
