package telemetry;

import org.json.JSONObject;

import atws.shared.activity.login.LoginState;
import control.LoginTelemetryManager;

/**
 * The app's login telemetry: reports go out through the base class's REST upload. The hooks that
 * nothing in the code calls keep a plain default.
 */
public class LoginTelemetryManagerImpl extends LoginTelemetryManager {

    /** The session id sent before login; null until one is set. */
    public String m_preLoginSid;

    public LoginTelemetryManagerImpl() {
        super("LoginTelemetryManager.");
    }

    @Override
    public void registerAlarmReceiver() {
    }

    @Override
    public void onSessionEnd() {
    }

    @Override
    public String getPreLoginSid() {
        return m_preLoginSid;
    }

    @Override
    public void setPreLoginSid(final String preLoginSid) {
        m_preLoginSid = preLoginSid;
    }

    @Override
    public void createPayload() {
    }

    /** No test environment is known before a user has logged in. */
    @Override
    public boolean isTestEnvironment() {
        return false;
    }

    /** The app language, as the login screen resolves it. */
    @Override
    public String getLanguage() {
        return LoginState.getLanguage();
    }

    /** The code reads no advertising id. */
    @Override
    public String getAdvertisingId() {
        return null;
    }

    @Override
    public void uploadPayload(boolean bypassScreenshotChecks) {
    }

    @Override
    public void uploadTelemetryImpl(final JSONObject payload, final String userName, final boolean bypassScreenshotChecks) {
        uploadToRestImpl(payload, userName, bypassScreenshotChecks);
    }

    @Override
    public void sendToServerTelemetry() {
    }

    @Override
    public void sendToServerRegistration() {
    }
}
