package atws.shared.log;

import android.util.Log;

import utils.AppConfig;
import utils.LogTarget;

/**
 * Writes the app's log to the system log (logcat) under the app's tag.
 */
public class AndroidLogSink extends LogTarget {
    public static final String TAG = "aTws";

    private boolean m_enabled = true;

    @Override
    public void log(String msg, boolean isDebug, long timestamp) {
        if (m_enabled) {
            if (isDebug) {
                Log.d(TAG, msg);
            } else {
                Log.i(TAG, msg);
            }
        }
    }

    @Override
    public void debug(String msg) {
        if (m_enabled) {
            Log.d(TAG, msg);
        }
    }

    @Override
    public void error(String msg, Throwable ex, long timestamp) {
        Log.e(TAG, msg, ex);
    }

    @Override
    public void warning(String msg, long timestamp) {
        Log.w(TAG, msg);
    }

    @Override
    public void flush() {
        // The system log writes every line at once: nothing is buffered here.
    }

    @Override
    public void addThread(String msg) {
        Log.i(TAG, "Thread registered: " + msg);
    }

    /** The extended log (the loggers' extLogEnabled): on while the Extended log setting is. */
    @Override
    public boolean isEnabled() {
        AppConfig config = AppConfig.getInstance();
        return m_enabled && config != null && config.isExtLogEnabled();
    }

    /** Closing stops the writes; errors are still written. */
    @Override
    public void close() {
        m_enabled = false;
    }
}
