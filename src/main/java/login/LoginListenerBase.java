package login;

import java.math.BigInteger;
import java.util.Map;

import app.message.MessageProxy;
import app.text.AuthError;
import base.ValueList;
import com.connection.auth2.AlertController;
import com.connection.auth2.AuthTokenSelectProcessor;
import com.connection.auth2.AuthenticationHandler2;
import com.connection.auth2.AuthenticationMessageSWTK;
import com.connection.auth2.ChallengeProcessor;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.PlatinumProcessor;
import com.connection.auth2.PromptProcessor;
import com.connection.auth2.TokenInfo;
import com.connection.auth2.XYZSessionToken;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.connect.Connection;
import com.connection.connect.DisconnectReason;
import utils.AppConfig;
import utils.CommonUtils2;

/**
 * Turns the server's login replies and the connection's events into the steps of a login (auth
 * params, authentication steps, the login result, errors), each an overridable hook. The base
 * keeps the login's MobileAuthParams and logs the steps a subclass does not handle.
 */
public abstract class LoginListenerBase implements LoginCallback {
    private MobileAuthParams m_authParams;
    private String m_authParamsText;
    private Map<String, String> m_authAttributes;

    // ---- LoginCallback ----

    @Override
    public void setAuthParams(MobileAuthParams params) {
        m_authParams = params;
    }

    public MobileAuthParams getAuthParams() {
        return m_authParams;
    }

    // ---- the server's login replies (LoginListener) ----

    @Override
    public void onMessage(AuthError error) {
        onError(error);
    }

    @Override
    public void onConnected() {
        CommonUtils2.logMessage(getClass().getSimpleName() + ": connected");
    }

    /** A failure told as text ends the authentication. */
    @Override
    public void onError(String message) {
        onAuthFailed(message);
    }

    @Override
    public void onLoginParams(String authParams, Map<String, String> params, String fallbackUrl, Integer nauFallbackPort) {
        onAuthParams(authParams, params, fallbackUrl, nauFallbackPort);
    }

    @Override
    public void onNotice(String message) {
        CommonUtils2.logMessage("Login notice: " + message);
    }

    @Override
    public void onWarning(String message) {
        CommonUtils2.logWarning("Login warning: " + message);
    }

    @Override
    public void onRequest(LoginResult loginResult) {
        onLogin(loginResult);
    }

    /** Messages of the login that are not the login reply carry the account allocations. */
    @Override
    public void onMessageProxy(MessageProxy message) {
        onAllocationMessage(message);
    }

    /** Hands the server's authentication bytes to the current authentication handler. */
    @Override
    public void onAuthMessage(byte[] data, MobileAuthParams.XYZAuthMessageType authMessageType) {
        AlertController handler = AlertController.current.get();
        if (handler == null || data == null) {
            reportAuthError("Auth message without handler or data:");
            return;
        }
        byte[] packet = authMessageType != null && authMessageType.missingHeaderAndTotalMsgLength() ? AlertController.wrapPacket(data) : data;
        handler.dispatchMessage(packet, packet.length);
    }

    @Override
    public void onAuthParams(MobileAuthParams params) {
        setAuthParams(params);
    }

    /** Each login message starts clean: an error of the previous one no longer holds. */
    @Override
    public void onReset() {
        MobileAuthParams params = m_authParams;
        if (params != null) {
            params.setError(null);
        }
    }

    /** The session token came: it becomes the current token and the user is authenticated. */
    @Override
    public void onSessionData(String clientVersion, byte[] sessionTokenData, Integer sessionTokenType, String serverInfo) {
        if (sessionTokenData == null) {
            onAuthFailed("session data without token");
            return;
        }
        XYZSessionTokenType type = sessionTokenType != null ? XYZSessionTokenType.byId(sessionTokenType) : XYZSessionTokenType.K_IN_MEMORY;
        AlertController.replaceToken(new XYZSessionToken(new BigInteger(1, sessionTokenData), type, 0L));
        onAuthenticated();
    }

    @Override
    public void onClose() {
        onError(new AuthError("Login closed by the server", "close"));
    }

    // ---- the connection (ConnectionListener) ----

    @Override
    public void onIdle() {
        CommonUtils2.logMessage(getClass().getSimpleName() + ": idle");
    }

    @Override
    public void onUnsupportedVersions(ValueList versions) {
        onError(new AuthError("Unsupported versions: " + versions, "versions"));
    }

    @Override
    public void onRetry() {
        CommonUtils2.logMessage(getClass().getSimpleName() + ": retry");
    }

    /** Ready once the login's parameters are set. */
    @Override
    public boolean isReady() {
        return m_authParams != null;
    }

    @Override
    public void onConnected(long gatewayVersion, boolean tempBan) {
        onConnected();
    }

    @Override
    public void onDisconnected(DisconnectReason reason, Connection connection) {
        CommonUtils2.logMessage(getClass().getSimpleName() + ": disconnected " + reason);
    }

    @Override
    public void log(String msg) {
        CommonUtils2.logMessage(msg);
    }

    @Override
    public void onRedirect(String serverName) {
        CommonUtils2.logMessage(getClass().getSimpleName() + ": redirect to " + serverName);
    }

    /** Messages can go encrypted now: the login request goes out. */
    @Override
    public void onSecureConnect() {
        sendLogin();
    }

    @Override
    public void onAuthError(AuthError error) {
        onError(error);
    }

    // ---- the steps of the login: hooks ----

    /**
     * The auth params of the login; params that come again for the same login are an update.
     */
    public void onAuthParams(String authParams, Map<String, String> params, String fallbackUrl, Integer nauFallbackPort) {
        if (m_authParamsText != null) {
            onAuthParamsUpdate(authParams, params);
        } else {
            m_authParamsText = authParams;
            m_authAttributes = params;
        }
    }

    public void onAuthParamsUpdate(String authParams, Map<String, String> params) {
        m_authParamsText = authParams;
        m_authAttributes = params;
    }

    /** The error stays on the login's params, where the login screens read it. */
    public void onError(AuthError error) {
        MobileAuthParams params = m_authParams;
        if (params != null) {
            params.setError(error);
        }
        CommonUtils2.logErrorMessage("Login error: " + error + "; attributes=" + m_authAttributes);
    }

    public void onSslRequired() {
        onError(new AuthError("SSL required", "ssl"));
    }

    public void onWrongPassword(MobileAuthParams authRequestInfo) {
        onError(new AuthError("Wrong password", "password"));
    }

    public void onAuthFailed(String msg) {
        onError(new AuthError(msg, "auth"));
    }

    public void onLogin(LoginResult loginResult) {
        CommonUtils2.logMessage(getClass().getSimpleName() + ": logged in as " + loginResult.getUsername());
    }

    public void onAllocationMessage(MessageProxy message) {
        CommonUtils2.logMessage(getClass().getSimpleName() + ": allocation message not handled");
    }

    public void onAuthenticated() {
        CommonUtils2.logMessage(getClass().getSimpleName() + ": authenticated");
    }

    public void onAuthCancelled() {
        CommonUtils2.logMessage(getClass().getSimpleName() + ": authentication cancelled");
    }

    public void onPlatinum(PlatinumProcessor processor) {
        CommonUtils2.logMessage(getClass().getSimpleName() + ": platinum step not handled");
    }

    public void onChallenge(ChallengeProcessor processor) {
        CommonUtils2.logMessage(getClass().getSimpleName() + ": challenge step not handled");
    }

    public void onAuthPrompt(PromptProcessor processor) {
        CommonUtils2.logMessage(getClass().getSimpleName() + ": prompt step not handled");
    }

    public void onTokenSelect(AuthTokenSelectProcessor processor) {
        CommonUtils2.logMessage(getClass().getSimpleName() + ": token selection not handled");
    }

    public void onSwtkChallenge(ChallengeProcessor challenge, AuthenticationMessageSWTK.SwtkTokenInfo tokenInfo) {
        CommonUtils2.logMessage(getClass().getSimpleName() + ": SWTK challenge not handled");
    }

    public void onTokenInfo(TokenInfo info) {
        CommonUtils2.logMessage(getClass().getSimpleName() + ": token info " + info);
    }

    public void onAuthConfig(AuthenticationHandler2.AuthConfig authConfig) {
        CommonUtils2.logMessage(getClass().getSimpleName() + ": auth config " + authConfig);
    }

    public void onRetryTimeout(long timeout) {
        CommonUtils2.logMessage(getClass().getSimpleName() + ": retry after " + timeout);
    }

    public void onWaitTimeout(int timeout) {
        CommonUtils2.logMessage(getClass().getSimpleName() + ": wait " + timeout);
    }

    public void onHostOverride(String url) {
        CommonUtils2.logMessage(getClass().getSimpleName() + ": host override " + url);
    }

    /** Another session of the user competes with this one; by default this login gives way. */
    public void onCompetition(String competitorMsg) {
        onError(new AuthError(competitorMsg, "competition"));
    }

    public boolean isAuthPending() {
        return false;
    }

    public boolean isConcurrentAllowed() {
        return false;
    }

    /** Sends the login request; the base has no request to send and logs it. */
    public void sendLogin() {
        CommonUtils2.logWarning(getClass().getSimpleName() + ": no login request to send");
    }

    public String getServerUrl() {
        return AppConfig.getInstance().getServerUrl();
    }

    public LoginCredentials getCredentials() {
        return LoginCredentials.getCurrent();
    }

    public LoadedTokenDataList loadTokens() {
        LoginCredentials credentials = getCredentials();
        return credentials != null ? credentials.getTokenList() : null;
    }

    /** The login's credentials become the current ones. */
    public void saveCredentials() {
        LoginCredentials.setCurrent(getCredentials());
    }

    public void reportAuthError(String prefix) {
        MobileAuthParams params = m_authParams;
        CommonUtils2.logErrorMessage(prefix + " " + (params != null ? params.getError() : null));
    }
}
