/*
 * Asynchronous logging hub. Each of its three Logger variants wraps a call in a LogTask and posts
 * it to the inherited serial runner, whose worker then writes to the LogTargets that subclasses
 * supply. BasicLogger fans out to the console and status targets and FullLogger adds the detail
 * target. ExtendedLogger writes to the console and default targets, except errors, which go to the
 * default target only. The singleton is set with setInstance, which starts the worker, and is
 * cleared with shutdown. Thread registration and close take the queue lock, then the runner lock,
 * and call drain before touching any target.
 */
package utils;

import app.text.Logger;
import control.Control;

public abstract class LogDispatcher extends SerialTaskRunner {

    /**
     * Process-wide singleton; stays null until setInstance is called.
     */
    public static LogDispatcher ourInstance;
    /**
     * Static, yet reassigned by every constructor call, so the latest dispatcher built owns these
     * loggers even before setInstance runs.
     */
    public static Logger m_basicLogger;
    public static Logger m_fullLogger;
    public static Logger m_extendedLogger;

    public abstract LogTarget getStatusTarget();

    public abstract LogTarget getDetailTarget();

    public abstract LogTarget getDefaultTarget();

    public abstract LogTarget getConsoleTarget();

    public abstract boolean writeTarEntry(TarWriter tw);

    public abstract boolean isExtendedEnabled();

    public static Logger getBasicLogger() {
        return m_basicLogger;
    }

    public static Logger getFullLogger() {
        return m_fullLogger;
    }

    public static Logger getExtendedLogger() {
        return m_extendedLogger;
    }

    public static LogDispatcher getInstance() {
        return ourInstance;
    }

    /**
     * Starts the worker right away; a null argument throws NullPointerException.
     */
    public static void setInstance(LogDispatcher instance) {
        LogDispatcher.ourInstance = instance;
        ourInstance.startWorker();
    }

    public static String describeThrowable(Throwable ex) {
        return StringUtils.concat3(ex.getMessage(), ", class: ", ex.getClass().getName());
    }

    /**
     * isExtendedEnabled is called from this superclass constructor, before the subclass's own
     * fields are initialized, so an override must not depend on them. The logger classes are inner
     * classes, so each one posts to this dispatcher's queue.
     */
    public LogDispatcher() {
        super(" LogThread");
        m_basicLogger = new BasicLogger();
        m_fullLogger = new FullLogger();
        m_extendedLogger = isExtendedEnabled() ? new ExtendedLogger() : null;
    }

    /**
     * ("WARN ", "disk low", "main") gives "WARN [main]: disk low". A null prefix is simply
     * omitted, and a null message is appended by StringBuilder as "null".
     */
    public static String formatMessage(String typePrefix, String message, String threadName) {
        StringBuilder sb = typePrefix != null ? new StringBuilder(typePrefix) : new StringBuilder();
        sb.append('[').append(threadName).append("]: ").append(message);
        return sb.toString();
    }

    /**
     * Throws NullPointerException if no instance is set; afterwards getInstance returns null.
     */
    public static void shutdown() {
        ourInstance.stop();
        ourInstance = null;
    }

    /**
     * The constructor runs on the posting thread, so threadName and timestamp describe the caller
     * rather than the worker that later runs the task.
     */
    public abstract static class LogTask implements Runnable {
        public final String threadName;
        public final long timestamp;

        public LogTask() {
            this.threadName = Thread.currentThread().getName();
            this.timestamp = System.currentTimeMillis();
        }
    }

    /**
     * Maps the shorter Logger overloads onto err(msg, ex) and log(msg, false), so each subclass
     * implements only the four full methods.
     */
    public abstract class BaseLogger implements Logger {

        public BaseLogger() {
        }

        @Override
        public void err(Exception ex) {
            err(null, ex);
        }

        @Override
        public boolean logAll() {
            return Control.isVerboseLogging();
        }

        @Override
        public void err(String msg) {
            err(msg, null);
        }

        @Override
        public String getErrorDetails(Throwable ex) {
            return describeThrowable(ex);
        }

        /**
         * Whether the console target is enabled is what callers see as extended logging.
         */
        @Override
        public boolean extLogEnabled() {
            return getConsoleTarget().isEnabled();
        }

        @Override
        public void log(String msg) {
            log(msg, false);
        }
    }

    /**
     * debug passes the raw message to the targets, without formatting, thread name or timestamp.
     */
    public class BasicLogger extends BaseLogger {

        @Override
        public void debug(String msg) {
            post(new LogTask() {
                public void run() {
                    getConsoleTarget().debug(msg);
                    getStatusTarget().debug(msg);

                }
            });
        }

        @Override
        public void err(String msg, Throwable ex) {
            post(new LogTask() {
                public void run() {
                    // With no message but an exception, the exception's message is used; with both
                    // null the text ends in "null".
                    String formatted = formatMessage("ERR ", ex != null && msg == null ? ex.getMessage() : msg, threadName);
                    getConsoleTarget().error(formatted, ex, timestamp);
                    getStatusTarget().error(formatted, ex, timestamp);
                }
            });
        }

        @Override
        public void log(String msg, boolean isDebug) {
            post(new LogTask() {
                public void run() {
                    String formatted = formatMessage(null, msg, threadName);
                    getConsoleTarget().log(formatted, isDebug, timestamp);
                    getStatusTarget().log(formatted, isDebug, timestamp);
                }
            });
        }

        @Override
        public void warning(String msg) {
            post(new LogTask() {
                public void run() {
                    String formatted = formatMessage("WARN ", msg, threadName);
                    getConsoleTarget().warning(formatted, timestamp);
                    getStatusTarget().warning(formatted, timestamp);
                }
            });
        }
    }

    public class FullLogger extends BaseLogger {

        @Override
        public void debug(String msg) {
            post(new LogTask() {
                public void run() {
                    getConsoleTarget().debug(msg);
                    getStatusTarget().debug(msg);
                    getDetailTarget().debug(msg);
                }
            });
        }

        @Override
        public void err(String msg, Throwable ex) {
            post(new LogTask() {
                public void run() {
                    String formatted = formatMessage("ERR ", ex != null && msg == null ? ex.getMessage() : msg, threadName);
                    getConsoleTarget().error(formatted, ex, timestamp);
                    getStatusTarget().error(formatted, ex, timestamp);
                    getDetailTarget().error(formatted, ex, timestamp);
                }
            });
        }

        @Override
        public void log(String msg, boolean isDebug) {
            post(new LogTask() {
                public void run() {
                    String formatted = formatMessage(null, msg, threadName);
                    getConsoleTarget().log(formatted, isDebug, timestamp);
                    getStatusTarget().log(formatted, isDebug, timestamp);
                    getDetailTarget().log(formatted, isDebug, timestamp);
                }
            });
        }

        @Override
        public void warning(String msg) {
            post(new LogTask() {
                public void run() {
                    String formatted = formatMessage("WARN ", msg, threadName);
                    getConsoleTarget().warning(formatted, timestamp);
                    getStatusTarget().warning(formatted, timestamp);
                    getDetailTarget().warning(formatted, timestamp);
                }
            });
        }
    }

    /**
     * Errors go only to the default target and skip the console. Unlike registerThread and flush,
     * this class never checks whether getDefaultTarget returned null.
     */
    public class ExtendedLogger extends BaseLogger {

        @Override
        public void debug(String msg) {
            post(new LogTask() {
                public void run() {
                    getConsoleTarget().debug(msg);
                    getDefaultTarget().debug(msg);
                }
            });
        }

        @Override
        public void err(String msg, Throwable ex) {
            post(new LogTask() {
                public void run() {
                    String errorMsg = formatMessage("ERR ", ex != null && msg == null ? ex.getMessage() : msg, threadName);
                    getDefaultTarget().error(errorMsg, ex, timestamp);
                }
            });
        }

        @Override
        public void log(String msg, boolean isDebug) {
            post(new LogTask() {
                public void run() {
                    String formatted = formatMessage(null, msg, threadName);
                    getConsoleTarget().log(formatted, isDebug, timestamp);
                    getDefaultTarget().log(formatted, isDebug, timestamp);
                }
            });
        }

        @Override
        public void warning(String msg) {
            post(new LogTask() {
                public void run() {
                    String formatted = formatMessage("WARN ", msg, threadName);
                    getConsoleTarget().warning(formatted, timestamp);
                    getDefaultTarget().warning(formatted, timestamp);
                }
            });
        }
    }

    /**
     * Both registration methods and close take the locks in the same order, queue lock then runner
     * lock; a new path that nested them the other way round could deadlock against these. drain
     * runs before the thread is added to any target. Only the default target is null-checked.
     */
    public void registerThread() {
        final String threadName = Thread.currentThread().getName();
        synchronized (getQueueLock()) {
            synchronized (getLock()) {
                drain();
                getDetailTarget().addThread(threadName);
                LogTarget defaultTarget = getDefaultTarget();
                if (defaultTarget != null) {
                    defaultTarget.addThread(threadName);
                }
            }
        }
    }

    public void registerSimpleThread() {
        final String threadName = Thread.currentThread().getName();
        synchronized (getQueueLock()) {
            synchronized (getLock()) {
                drain();
                getStatusTarget().addThread(threadName);
            }
        }
    }

    /**
     * Runs without either lock and without drain, so tasks still queued are not included. Unlike
     * close, it also reaches the console target.
     */
    public void flush() {
        getConsoleTarget().flush();
        getStatusTarget().flush();
        getDetailTarget().flush();
        LogTarget defaultTarget = getDefaultTarget();
        if (defaultTarget != null) {
            defaultTarget.flush();
        }
    }

    /**
     * Closes status, detail and the default target when one exists; the console target is not
     * closed here.
     */
    public void close() {
        synchronized (getQueueLock()) {
            synchronized (getLock()) {
                drain();
                getStatusTarget().close();
                getDetailTarget().close();
                LogTarget defaultTarget = getDefaultTarget();
                if (defaultTarget != null) {
                    defaultTarget.close();
                }
            }
        }
    }
}
