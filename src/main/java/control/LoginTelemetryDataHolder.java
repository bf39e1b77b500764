package control;

import java.util.List;

/**
 * The data of one login telemetry report: its kind, whether the step succeeded and why not, the
 * screen and provider it concerns, and the check points passed on the way.
 */
public class LoginTelemetryDataHolder {

    /** The kinds of report; the action is the name the report goes under. */
    public enum TelemetryType {
        LOGIN("login"),
        SSO("sso"),
        SCREEN("screen");

        private final String m_action;

        TelemetryType(String action) {
            m_action = action;
        }

        public String action() {
            return m_action;
        }
    }

    private TelemetryType m_type = TelemetryType.LOGIN;
    private boolean m_success;
    private String m_reason;
    private String m_screen;
    private String m_providerName;
    private Boolean m_keepSession;
    private List<LoginTelemetryManager.CheckPoint> m_checkPoints;

    public LoginTelemetryDataHolder type(TelemetryType type) {
        m_type = type;
        return this;
    }

    public LoginTelemetryDataHolder success(boolean success) {
        m_success = success;
        return this;
    }

    public LoginTelemetryDataHolder reason(String reason) {
        m_reason = reason;
        return this;
    }

    public LoginTelemetryDataHolder screen(String screen) {
        m_screen = screen;
        return this;
    }

    public LoginTelemetryDataHolder checkPoints(List<LoginTelemetryManager.CheckPoint> checkPoints) {
        m_checkPoints = checkPoints;
        return this;
    }

    public LoginTelemetryDataHolder withProvider(String providerName) {
        m_providerName = providerName;
        return this;
    }

    /** A failed step is reported with the error as its reason. */
    public void setError(String error) {
        m_success = false;
        m_reason = error;
    }

    public void setErrorMessage(String error) {
        setError(error);
    }

    public void setKeepSession(boolean keepSession) {
        m_keepSession = keepSession;
    }

    public TelemetryType getType() {
        return m_type;
    }

    public boolean isSuccess() {
        return m_success;
    }

    public String getReason() {
        return m_reason;
    }

    public String getScreen() {
        return m_screen;
    }

    /** For an SSO report: whether the SSO session was to be kept; null when not said. */
    public String getSso() {
        return m_keepSession != null ? m_keepSession.toString() : null;
    }

    public String getProviderName() {
        return m_providerName;
    }

    public List<LoginTelemetryManager.CheckPoint> getCheckPoints() {
        return m_checkPoints;
    }
}
