package logs;

import utils.Logger;

/**
 * A tagged logger whose output goes to the hooks of the subclass. With a sample period, a message
 * equal to the previous one is dropped until that many milliseconds have passed, so that a loop
 * repeating the same text does not flood the log.
 */
public abstract class TokenLog extends Logger {
    private final long m_samplePeriod;
    private String m_lastMessage;
    private long m_lastTime;

    public TokenLog(String tag) {
        this(tag, 0L);
    }

    public TokenLog(String tag, long samplePeriod) {
        super(tag);
        m_samplePeriod = samplePeriod;
    }

    public abstract void logError(String msg, Throwable t);

    public abstract void logInfo(String msg);

    public abstract void logInfoDisplay(String msg, boolean display);

    public abstract void logWarning(String msg);

    public abstract void logDebug(String msg);

    /**
     * True when the message may be written now; false for a repeat within the sample period.
     */
    private synchronized boolean sample(String msg) {
        if (m_samplePeriod <= 0) {
            return true;
        }
        long now = System.currentTimeMillis();
        if (msg.equals(m_lastMessage) && now - m_lastTime < m_samplePeriod) {
            return false;
        }
        m_lastMessage = msg;
        m_lastTime = now;
        return true;
    }

    @Override
    public void log(String str, boolean logAll) {
        String msg = format(str);
        if (sample(msg)) {
            logInfoDisplay(msg, logAll);
        }
    }

    @Override
    public void log(String str) {
        String msg = format(str);
        if (sample(msg)) {
            logInfo(msg);
        }
    }

    @Override
    public void warning(String str) {
        String msg = format(str);
        if (sample(msg)) {
            logWarning(msg);
        }
    }

    @Override
    public void err(String str, Throwable e) {
        logError(format(str), e);
    }

    @Override
    public void debug(String str) {
        String msg = format(str);
        if (sample(msg)) {
            logDebug(msg);
        }
    }
}
