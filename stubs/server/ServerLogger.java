// A plain stand-in for the broker's server (not the real one): the log that the app's classes
// write to when the stand-in uses them.
package server;

import app.text.Logger;

/** An app Logger whose warnings and errors go to the stand-in's log; its plain log lines are dropped. */
public final class ServerLogger implements Logger {
    private final String m_prefix;

    public ServerLogger(String prefix) {
        m_prefix = prefix;
    }

    @Override
    public void log(String str, boolean logAll) {
    }

    @Override
    public boolean logAll() {
        return false;
    }

    @Override
    public void log(String str) {
    }

    @Override
    public void warning(String str) {
        BrokerServer.log(m_prefix + str);
    }

    @Override
    public void err(String str, Throwable e) {
        BrokerServer.log(m_prefix + str + ": " + e);
    }

    @Override
    public void err(String str) {
        BrokerServer.log(m_prefix + str);
    }

    @Override
    public void err(Exception e) {
        BrokerServer.log(m_prefix + e);
    }

    @Override
    public void debug(String str) {
    }

    @Override
    public boolean extLogEnabled() {
        return false;
    }

    @Override
    public String getErrorDetails(Throwable e) {
        return String.valueOf(e);
    }
}
