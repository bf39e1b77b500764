package control;

import java.util.Timer;
import java.util.TimerTask;
import java.util.function.IntSupplier;

/**
 * Counts the time the session stays inactive: once the idle timeout passes without a pause, the
 * session is told it is idle. Paused while the user is busy with a step of the login (a dialog, a
 * second factor), resumed after it.
 */
public class InactivityTimer {
    private final IntSupplier m_timeoutMs;
    private final Runnable m_onIdle;
    private Timer m_timer;

    public InactivityTimer(IntSupplier timeoutMs, Runnable onIdle) {
        m_timeoutMs = timeoutMs;
        m_onIdle = onIdle;
    }

    public synchronized void pause() {
        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }
    }

    /** Starts the count again from now; a timeout of 0 or less counts nothing. */
    public synchronized void resume() {
        pause();
        int timeoutMs = m_timeoutMs.getAsInt();
        if (timeoutMs > 0) {
            m_timer = new Timer("Session inactivity", true);
            m_timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    m_onIdle.run();
                }
            }, timeoutMs);
        }
    }
}
