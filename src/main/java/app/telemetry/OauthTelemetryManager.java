package app.telemetry;

import control.LoginTelemetryDataHolder;
import control.LoginTelemetryManager;
import control.TifItem;
import login.LoginCredentials;
import utils.CommonUtils2;

/**
 * Telemetry of the OAuth authentications with a partner: each attempt goes out as a login report
 * of the login telemetry, under the authorization id the partner gave.
 */
public class OauthTelemetryManager implements TifItem {
    public LoginCredentials m_credentials;
    public String m_authorizationId;
    public String m_userSession;

    @Override
    public LoginTelemetryDataHolder createTelemetryHolder() {
        return new LoginTelemetryDataHolder().type(LoginTelemetryDataHolder.TelemetryType.LOGIN);
    }

    /**
     * A failed attempt keeps the reason set on the holder before.
     */
    @Override
    public void reportAuthResult(LoginTelemetryDataHolder holder, boolean success, String url) {
        holder.success(success);
        CommonUtils2.logMessage("OAuth authentication " + (success ? "succeeded" : "failed") + " for " + url);
        LoginTelemetryManager.getInstance().sendTelemetry(holder);
    }

    @Override
    public void setLoginCredentials(LoginCredentials credentials) {
        m_credentials = credentials;
    }

    @Override
    public void setAuthorizationId(String authorizationId) {
        m_authorizationId = authorizationId;
    }

    @Override
    public void setUserSession(String userSession) {
        m_userSession = userSession;
    }
}
