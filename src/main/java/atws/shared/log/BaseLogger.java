/*
 * Base for log targets: it gates writes on an enabled flag and forwards each kind of message to an
 * abstract write method that a subclass implements. flush() refreshes the flag from the persistent
 * settings' isLocked() value. Until flush() runs with settings available, the flag stays true.
 */
package atws.shared.log;

import android.util.Log;

import atws.shared.persistent.TwsPersistentSettings;

import utils.LogTarget;

public abstract class BaseLogger extends LogTarget {
    public boolean enabled = true;

    @Override
    public void flush() {
        TwsPersistentSettings ps = TwsPersistentSettings.instance;
        if (ps == null) {
            Log.e("aTws", "applyConfig(): Config system is not initialized yet");
            return;
        }
        // enabled takes isLocked() as it stands; if settings are not yet initialized, the previous
        // value is kept.
        enabled = ps.isLocked();
    }

    @Override
    public void error(String message, Throwable throwable, long timeStampInMills) {
        // Errors and warnings skip the enabled check and are always written.
        writeError(message, throwable, timeStampInMills);
    }

    @Override
    public void debug(String message) {
        if (isEnabled()) {
            writeDebug(message);
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void warning(String message, long timeStampInMills) {
        writeWarning(message, timeStampInMills);
    }

    @Override
    public void log(String message, boolean fromStatus, long timeStampInMills) {
        // fromStatus lets status messages through while the target is disabled.
        if (isEnabled() || fromStatus) {
            writeLog(message, timeStampInMills);
        }
    }

    /** Notes in the log that a thread started logging here. */
    @Override
    public void addThread(String threadName) {
        // Passes false for fromStatus, so the registration note is dropped while disabled.
        log("Thread registered: " + threadName, false, System.currentTimeMillis());
    }

    public abstract void writeDebug(String message);
    public abstract void writeError(String message, Throwable throwable, long timeStampInMills);
    public abstract void writeLog(String message, long timeStampInMills);
    public abstract void writeWarning(String message, long timeStampInMills);
}
