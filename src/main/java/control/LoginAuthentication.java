package control;

import app.text.AuthError;
import app.text.Log2;
import auth.AuthToken;
import com.connection.auth2.AlertController;
import com.connection.auth2.AuthListener;
import com.connection.auth2.AuthProcessor;
import com.connection.auth2.AuthTokenSelectProcessor;
import com.connection.auth2.AuthenticationHandler2;
import com.connection.auth2.AuthenticationMessageSWTK;
import com.connection.auth2.AuthenticationProtocol;
import com.connection.auth2.BingoProcessor;
import com.connection.auth2.ChallengeProcessor;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.PlatinumProcessor;
import com.connection.auth2.PromptProcessor;
import com.connection.auth2.TokenResumer;
import com.connection.connect.ConnectCallbacks;
import com.connection.connect.FixMessage;
import java.util.Map;
import login.LoginCredentials;
import utils.CommonUtils2;

/**
 * The main connection's side of the authentication protocol (AlertController): the login reply's
 * auth params ("version;params") start it, its steps go to the login listener's hooks, its bytes
 * go out on the main connection in binary auth frames (35=X).
 */
public class LoginAuthentication implements AlertController.AuthenticationController, AuthListener, ConnectCallbacks {
    private final LoginListener m_listener;

    public LoginAuthentication(LoginListener listener) {
        m_listener = listener;
    }

    /** Registers a handler for this login as the current one and starts it with the params. */
    public void start(String authParams, Map<String, String> attributes) {
        int split = authParams.indexOf(';');
        AlertController handler = new AlertController(this, true, Log2.getDelegate());
        handler.processProtocolParams(authParams.substring(0, split), authParams.substring(split + 1), attributes);
    }

    // ---- AlertController.AuthenticationController ----

    @Override public void onAuthenticationCompleted() { m_listener.onAuthenticated(); }
    @Override public void requestTokenResume(TokenResumer tokenResumer) { m_listener.reportAuthError("Token resume is not supported:"); }
    @Override public LoadedTokenDataList getStoredTokenDataList() { return m_listener.loadTokens(); }
    @Override public void onProtocolStep() { }
    @Override public void reportAuthError(String s) { m_listener.reportAuthError(s); }

    @Override
    public void processAuth(AuthProcessor processor) {
        if (processor instanceof ChallengeProcessor) {
            m_listener.onChallenge((ChallengeProcessor) processor);
        } else if (processor instanceof PromptProcessor) {
            m_listener.onAuthPrompt((PromptProcessor) processor);
        }
    }

    @Override public void selectAuthMethod(AuthTokenSelectProcessor processor) { m_listener.onTokenSelect(processor); }
    @Override public void processBingo(BingoProcessor processor) { m_listener.reportAuthError("Bingo step is not supported:"); }
    @Override public void notifyPasswordExpiry(long days) { CommonUtils2.logWarning("Password expires in " + days + " days"); }
    @Override public AuthListener getAuthListener() { return this; }
    @Override public String getSessionId() { return getUserName(); }
    @Override public void setAuthConfig(AuthenticationHandler2.AuthConfig cfg) { m_listener.onAuthConfig(cfg); }
    @Override public ConnectCallbacks getConnection() { return this; }

    @Override
    public void processSwtk(AuthProcessor processor, AuthenticationMessageSWTK.SwtkTokenInfo info) {
        if (processor instanceof ChallengeProcessor) {
            m_listener.onSwtkChallenge((ChallengeProcessor) processor, info);
        }
    }

    @Override public void processPlatinum(PlatinumProcessor processor) { m_listener.onPlatinum(processor); }
    @Override public void sendBytes(byte[] bytes) { m_listener.control.getConnection().sendMessage(new FixMessage(bytes)); }
    @Override public MobileAuthParams getMobileAuthParams() { return m_listener.getAuthParams(); }
    @Override public boolean isReconnectAllowed() { return true; }
    @Override public boolean needsReconnect() { return false; }

    // ---- AuthListener ----

    @Override public void onStart() { }
    @Override public void onError(AuthError error) { m_listener.onError(error); }
    @Override public void clear() { }
    @Override public void onProgress(int uiStepX) { }
    @Override public void onSuccess() { }
    @Override public void onAuthError(AuthenticationProtocol.AuthenticationErrorCode errorCode) { m_listener.onError(ErrorReason.fromAuthError(errorCode)); }
    @Override public void onCancel() { }
    @Override public void onRejected() { m_listener.onAuthFailed("Authentication rejected"); }
    @Override public void showMessage(String msg) { m_listener.onNotice(msg); }

    // ---- ConnectCallbacks: the login's credentials ----

    @Override public LoadedTokenDataList getTokenDataList() { return m_listener.loadTokens(); }
    @Override public void resetTokens() { }
    @Override public void selectToken(String token) { }
    @Override public LoadedTokenData getSelectedToken() { return null; }
    @Override public boolean isTokenSelected() { return false; }
    @Override public boolean isTokenExpired() { return false; }
    @Override public AuthToken getAuthToken() { return null; }
    @Override public String getUserName() { LoginCredentials c = m_listener.getCredentials(); return c != null ? c.getUsername() : null; }
    @Override public void setDemoUser(String demoUser) { }
    @Override public void setPaperUser(String paperUser) { }
    @Override public String getPassword() { LoginCredentials c = m_listener.getCredentials(); return c != null ? c.getPassword() : null; }
    @Override public String getDeviceName() { return null; }
    @Override public String getChallenge() { return null; }
    @Override public boolean isReadOnly() { return false; }
    @Override public void logMessage(String msg) { CommonUtils2.logMessage(msg); }
    @Override public void disconnect() { m_listener.onAuthFailed("Authentication ended the connection"); }
    @Override public boolean useAlternateName() { return false; }
    @Override public String alternateName() { return null; }
    @Override public String name() { return ""; }
    @Override public String storedName() { return null; }
}
