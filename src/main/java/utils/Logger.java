package utils;

/**
 * Logger that prefixes every message with its tag and writes through the basic logger of
 * {@link LogDispatcher}; messages are dropped while no dispatcher is set.
 */
public class Logger implements app.text.Logger, common.Logger {

    private final String m_prefix;

    public Logger(String prefix) {
        m_prefix = prefix != null ? prefix : "";
    }

    public String getPrefix() {
        return m_prefix;
    }

    protected String format(String msg) {
        return m_prefix + msg;
    }

    @Override
    public void log(String str, boolean logAll) {
        app.text.Logger logger = LogDispatcher.getBasicLogger();
        if (logger != null) {
            logger.log(format(str), logAll);
        }
    }

    @Override
    public boolean logAll() {
        app.text.Logger logger = LogDispatcher.getBasicLogger();
        return logger != null && logger.logAll();
    }

    @Override
    public void log(String str) {
        log(str, false);
    }

    @Override
    public void warning(String str) {
        app.text.Logger logger = LogDispatcher.getBasicLogger();
        if (logger != null) {
            logger.warning(format(str));
        }
    }

    @Override
    public void err(String str, Throwable e) {
        app.text.Logger logger = LogDispatcher.getBasicLogger();
        if (logger != null) {
            logger.err(format(str), e);
        }
    }

    @Override
    public void err(String str) {
        err(str, null);
    }

    @Override
    public void err(Exception e) {
        err(e != null ? e.getMessage() : null, e);
    }

    @Override
    public void logException(Exception ex) {
        err(ex);
    }

    @Override
    public void debug(String str) {
        app.text.Logger logger = LogDispatcher.getBasicLogger();
        if (logger != null) {
            logger.debug(format(str));
        }
    }

    @Override
    public boolean extLogEnabled() {
        app.text.Logger logger = LogDispatcher.getBasicLogger();
        return logger != null && logger.extLogEnabled();
    }

    @Override
    public String getErrorDetails(Throwable e) {
        return LogDispatcher.describeThrowable(e);
    }
}
