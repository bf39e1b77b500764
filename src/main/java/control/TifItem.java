package control;

import login.LoginCredentials;

/**
 * Reports the login steps of one kind of sign-in (SSO or OAuth) to telemetry: a report is made
 * from a data holder that the step fills, together with whether the step succeeded.
 */
public interface TifItem {
    LoginTelemetryDataHolder createTelemetryHolder();

    /** Sends the report of an authentication step made against the given server url. */
    void reportAuthResult(LoginTelemetryDataHolder holder, boolean success, String url);

    void setLoginCredentials(LoginCredentials credentials);

    void setAuthorizationId(String authorizationId);

    /** The session's server time as text; null when unknown. */
    void setUserSession(String userSession);
}
