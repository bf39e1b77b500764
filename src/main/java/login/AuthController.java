package login;

import com.connection.auth2.AuthenticationHandler2;
import com.connection.auth2.AuthenticationMessageSWTK;
import com.connection.auth2.AuthProcessor;
import com.connection.auth2.AuthTokenSelectProcessor;
import com.connection.auth2.BingoProcessor;
import com.connection.auth2.ChallengeProcessor;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.PlatinumProcessor;
import com.connection.auth2.TokenInfo;
import com.connection.auth2.TokenResumer;
import com.connection.auth2.XYZSessionTokenType;
import app.text.AuthError;
import base.ValueList;
import atws.shared.web.WebRequestParams;

/**
 * Controls the authentication lifecycle of a session: listeners, handlers, token loading, login
 * start and stop, and state queries.
 */
public interface AuthController {
    boolean isAutoLoginEnabled();

    void addListener(AuthenticationHandler2.AuthConfig authConfig);

    boolean isReconnecting();

    void setStatus(int status);

    void reset();

    boolean isLoggedIn();

    boolean isSessionValid();

    void startMobileAuth(LoginResult loginResult, MobileAuthParams params);

    XYZSessionTokenType getSessionTokenType();

    void submitChallenge(String challenge, MobileAuthParams params);

    /**
     * The mode chooses how stored tokens are read.
     */
    LoadedTokenDataList loadTokens(LoadedTokenDataList.ReadTokensMode mode);

    void addStateListener(PlatinumProcessor processor);

    boolean hasPendingRequest();

    void setErrorHandler(AuthProcessor handler);

    void setWebHandler(WebRequestParams handler);

    void setAuthHandler(BingoProcessor handler);

    void setReadOnly(boolean readOnly);

    void close();

    void setTokenCallback(TokenResumer callback);

    void sendAuthMessage(AuthProcessor processor, AuthenticationMessageSWTK.SwtkTokenInfo tokenInfo);

    void setHost(String host);

    void resume();

    void setPassword(String password);

    /**
     * Named start3 and kept apart from startLogin and startMobileAuth.
     */
    void start3();

    void stop();

    boolean isSecure();

    /**
     * The timeout is a long, and its unit is set by the implementation.
     */
    void setTimeout(long paramLong);

    void addSessionListener(AuthTokenSelectProcessor processor);

    boolean isTokenValid();

    void startLogin(AuthError err, MobileAuthParams params);

    void scheduleTask(Runnable r);

    boolean isEnabled();

    boolean isRunning();

    boolean isSessionActive();

    boolean isReconnectAllowed();

    boolean isXyzAuthEnabled();

    boolean hasPermToken();

    boolean hasTstToken();

    boolean isPermanentTokenAvailable();

    boolean isPermanentTokenStored();

    boolean isTstTokenAvailable();

    void redirect(String target);

    void onDisconnect();

    void onLoginStopped();

    void onLogout();

    // ---- what the login listener reports while authenticating ----

    void onPlatinum(PlatinumProcessor processor);

    /** An authentication step that the user answers (type 2 challenge). */
    void onAuthProcessor(AuthProcessor authProcessor);

    /** The user answers the server's challenge with a second-factor token. */
    void onSecondFactorToken(ChallengeProcessor token);

    /** The authentication failed; the text says why. */
    void onAuthError(String error, MobileAuthParams authParams);

    /** The login failed with this error. */
    void onLoginFailed(AuthError error, MobileAuthParams authParams);

    void onAuthenticated();

    void onAuthCancelled();

    /** Authentication may be retried after the timeout. */
    void onRetryTimeout(long timeout);

    void onTokenSelect(AuthTokenSelectProcessor processor);

    void onWaitTimeout(int timeout);

    void onAuthConfig(AuthenticationHandler2.AuthConfig authConfig);

    /** The server tells about the user's tokens; nothing is done with it by default. */
    default void onTokenInfo(TokenInfo info) {
    }

    /** True while an authentication step waits for the user or the server. */
    boolean isAuthPending();

    /** Another session of the same user competes with this one; the message says which. */
    void onCompetition(String competitorMsg);

    /** The server does not support this client's versions. */
    void handleVersions(ValueList versions, MobileAuthParams params);
}
