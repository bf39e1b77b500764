/*
 * Abstract sink for LogDispatcher's loggers: level methods, all timestamped except debug, plus
 * flush, per-thread registration, an enabled check and close.
 */
package utils;

public abstract class LogTarget {
    public abstract void log(String msg, boolean isDebug, long timestamp);

    public abstract void debug(String msg);

    public abstract void error(String msg, Throwable ex, long timestamp);

    public abstract void warning(String msg, long timestamp);

    public abstract void flush();

    public abstract void addThread(String msg);

    public abstract boolean isEnabled();

    public abstract void close();
}
