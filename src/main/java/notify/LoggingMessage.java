package notify;

import app.message.FixMessage;

import app.text.tags.FixTags;

/**
 * Logging message ("LM").
 */
public class LoggingMessage extends FixMessage {
    
    /**
     * Each constant carries a one-letter wire code, written as the severity field value by
     * create().
     */
    public enum Severity {

        // W - Warning
        // E - Error
        // C - Critical
        // I - Information

        WARNING("W"),
        ERROR("E"),
        CRITICAL("C"),
        INFO("I");

        private final String m_code;

        Severity(String code) {
            m_code = code;
        }

        public String code() {
            return m_code;
        }
    }

    public LoggingMessage() {
        super("LM");
    }

    /**
     *
     * @param module - module name
     * @param reason - reason text, optional
     * @param msgId - message id, optional
     * @param severity - severity, optional
     * @return a logging message
     */
    public static LoggingMessage create(String module, String reason, String msgId, Severity severity) {
        LoggingMessage m = new LoggingMessage();
        // A fresh id is added before any other field, so every created message carries one even
        // when msgId is null.
        m.addNewId();

        // Severity
        if (severity != null) m.addField(FixTags.SEVERITY.create(severity.code()));
        // Module
        m.addField(FixTags.MODULE.create(module));

        // Reason
        if (reason != null) m.addField(FixTags.REASON.create(reason));

        // Message id
        if (msgId != null) m.addField(FixTags.MSG_ID.create(msgId));

        return m;
    }
}
