package com.connection.connect;

/**
 * Why a connection went down: a code, a message, where the connection was to, and whether the
 * listener is told and whether to connect again.
 * Codes: 0 a logout in progress, 1 a dropped connection (missed ping, no coverage), 2 an
 * authentication that did not finish in time, 4 and 5 an error on a secure or a plain connection,
 * 6 a disconnect made for a new connection.
 */
public class DisconnectReason implements ConnectionStatus {
    private ConnectionParams m_settings;
    private final String m_address;
    private final String m_message;
    private final int m_code;
    private final boolean m_notify;
    private final boolean m_reconnect;
    private boolean m_secureLogout;
    private boolean m_switchToRw;
    private boolean m_reportable = true;

    public DisconnectReason(ConnectionParams settings, String address, String message, int code, boolean notify, boolean reconnect) {
        m_settings = settings;
        m_address = address;
        m_message = message;
        m_code = code;
        m_notify = notify;
        m_reconnect = reconnect;
    }

    public static DisconnectReason create(ConnectionParams settings, String message, int code, String address) {
        return new DisconnectReason(settings, address, message, code, true, false);
    }

    public static DisconnectReason createSimple(ConnectionParams settings, String message) {
        return create(settings, message, 1, settings != null ? settings.getHostPort() : null);
    }

    public ConnectionParams getSettings() {
        return m_settings;
    }

    public void setSettings(ConnectionParams settings) {
        m_settings = settings;
    }

    public String getAddress() {
        return m_address;
    }

    public String getMessage() {
        return m_message;
    }

    public int getErrorCode() {
        return m_code;
    }

    public boolean hasErrorCode() {
        return m_code != 0;
    }

    public boolean shouldNotify() {
        return m_notify;
    }

    public boolean isReconnect() {
        return m_reconnect;
    }

    /** The connection was lost, rather than closed on purpose. */
    public boolean isConnectionDrop() {
        return m_code == 1 || m_code == 4 || m_code == 5;
    }

    /** The app closed the connection: a logout, or a new connection in its place. */
    public boolean isUserInitiated() {
        return m_code == 0 || m_code == 6 || m_secureLogout || m_switchToRw;
    }

    public boolean isSecureLogout() {
        return m_secureLogout;
    }

    public void setSecureLogout(boolean secureLogout) {
        m_secureLogout = secureLogout;
    }

    public boolean isSwitchToRw() {
        return m_switchToRw;
    }

    public void setSwitchToRw(boolean switchToRw) {
        m_switchToRw = switchToRw;
    }

    /** Marks whether this reason is to be reported. */
    public void setReportable(boolean reportable) {
        m_reportable = reportable;
    }

    @Override
    public int getState() {
        return DISCONNECTED;
    }

    @Override
    public boolean isDisconnected() {
        return true;
    }

    @Override
    public boolean hasErrorText() {
        return m_message != null && !m_message.isEmpty();
    }

    @Override
    public String getErrorText() {
        return m_message;
    }

    @Override
    public String toString() {
        return "DisconnectReason[" + m_code + ": " + m_message + (m_address != null ? " @" + m_address : "") + "]";
    }
}
