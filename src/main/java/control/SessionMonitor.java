package control;

import java.util.function.IntSupplier;

/**
 * Watches the session for the user's inactivity.
 */
public class SessionMonitor {
    private final InactivityTimer m_inactivityTimer;

    public SessionMonitor(IntSupplier idleTimeoutMs, Runnable onIdle) {
        m_inactivityTimer = new InactivityTimer(idleTimeoutMs, onIdle);
    }

    public InactivityTimer getInactivityTimer() {
        return m_inactivityTimer;
    }
}
