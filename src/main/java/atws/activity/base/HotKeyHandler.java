package atws.activity.base;

import android.app.Activity;

/**
 * Collects the typed characters and invokes the enabled private hot key whose key word they end with.
 */
public class HotKeyHandler {

    private static final int MAX_TYPED = 32;
    private static final HotKeyHandler s_instance = new HotKeyHandler();

    private final StringBuilder m_typed = new StringBuilder();

    public static HotKeyHandler getInstance() {
        return s_instance;
    }

    public synchronized void reset() {
        m_typed.setLength(0);
    }

    public synchronized void handleKeyChar(char c, Activity activity) {
        if (c == 0) {
            return;
        }
        m_typed.append(c);
        if (m_typed.length() > MAX_TYPED) {
            m_typed.delete(0, m_typed.length() - MAX_TYPED);
        }
        String typed = m_typed.toString();
        for (HotkeyAction action : PrivateHotKeyManager.actions()) {
            if (action.isEnabled() && typed.endsWith(action.getKey())) {
                m_typed.setLength(0);
                action.invoke(activity);
                return;
            }
        }
    }
}
