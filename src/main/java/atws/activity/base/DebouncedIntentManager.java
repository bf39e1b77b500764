package atws.activity.base;

import android.content.Intent;
import android.os.SystemClock;

/**
 * Tells apart an intent that repeats the last one started within a short time, e.g. from a double tap.
 */
public class DebouncedIntentManager {

    private static final long DEBOUNCE_INTERVAL_MS = 1000;

    private Intent m_lastIntent;
    private long m_lastTime;

    /**
     * @return true if the same intent was started less than a second ago; else remembers it and
     * returns false
     */
    public boolean isDebounced(Intent intent) {
        long now = SystemClock.elapsedRealtime();
        boolean debounced = m_lastIntent != null && now - m_lastTime < DEBOUNCE_INTERVAL_MS && m_lastIntent.filterEquals(intent);
        if (!debounced) {
            m_lastIntent = intent;
            m_lastTime = now;
        }
        return debounced;
    }
}
