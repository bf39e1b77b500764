package login;

import app.message.MessageProxy;
import app.text.AuthError;
import base.ValueList;
import com.connection.auth2.MobileAuthParams;
import com.connection.connect.Connection;
import com.connection.connect.DisconnectReason;
import utils.CommonUtils2;

import java.util.Map;

/**
 * Handles the login exchange of one login: the server's login replies (as a LoginListener) and
 * what the app asks of the running login.
 */
public interface LoginCallback extends LoginListener {

    /** The callback of a request whose replies need no handling (the logout): it only logs them. */
    LoginCallback NONE = new LoginListenerBase() {
        @Override
        public void changeDevice() {
            CommonUtils2.logWarning("LoginCallback.NONE: no login to change the device of");
        }

        @Override
        public void resume() {
            CommonUtils2.logWarning("LoginCallback.NONE: no login to resume");
        }
    };

    /** The parameters the login was sent with. By default they are not kept. */
    default void setAuthParams(MobileAuthParams params) {
    }

    /** The user asks to authenticate with another device (second factor). By default nothing is done. */
    default void changeDevice() {
    }

    /** Goes on with an authentication that was put aside. By default nothing is done. */
    default void resume() {
    }

    // ---- the login replies and connection events (LoginListener): plain defaults for the
    // callbacks of a request that is not the login (the read-only access request) ----

    /** An error reply ends the request as onError does. */
    @Override
    default void onMessage(AuthError error) {
        onError(error.getMessage());
    }

    @Override
    default void onConnected() {
    }

    @Override
    default void onLoginParams(String authParams, Map<String, String> params, String fallbackUrl, Integer nauFallbackPort) {
    }

    @Override
    default void onNotice(String message) {
    }

    @Override
    default void onWarning(String message) {
    }

    @Override
    default void onRequest(LoginResult loginResult) {
    }

    @Override
    default void onMessageProxy(MessageProxy message) {
    }

    @Override
    default void onAuthMessage(byte[] data, MobileAuthParams.XYZAuthMessageType authMessageType) {
    }

    @Override
    default void onAuthParams(MobileAuthParams params) {
        setAuthParams(params);
    }

    @Override
    default void onReset() {
    }

    @Override
    default void onSessionData(String clientVersion, byte[] sessionTokenData, Integer sessionTokenType, String serverInfo) {
    }

    @Override
    default void onClose() {
        onError("Login closed by the server");
    }

    @Override
    default void onIdle() {
    }

    @Override
    default void onUnsupportedVersions(ValueList versions) {
        onError("Unsupported versions: " + versions);
    }

    @Override
    default void onRetry() {
    }

    /** Not the owner of a connection by default. */
    @Override
    default boolean isReady() {
        return false;
    }

    @Override
    default void onConnected(long gatewayVersion, boolean tempBan) {
    }

    @Override
    default void onDisconnected(DisconnectReason reason, Connection connection) {
    }

    @Override
    default void log(String msg) {
        CommonUtils2.logMessage(msg);
    }

    @Override
    default void onRedirect(String serverName) {
    }

    @Override
    default void onSecureConnect() {
    }

    /** An authentication error ends the request as onError does. */
    @Override
    default void onAuthError(AuthError error) {
        onError(error.getMessage());
    }

    /** The server asks to start the request again; the reason is given. By default nothing is done. */
    default void onRestart(String error) {
    }

    /** How long a request on this callback may take, in milliseconds; 0: no limit. */
    default long getTimeoutMs() {
        return 0;
    }

    /** The request was cancelled. By default nothing is done. */
    default void onCancel() {
    }

    /** The read-only access request failed with this message. By default nothing is done. */
    default void onAccessError(String message) {
    }

    /** A reply came that the callback does not recognise. By default nothing is done. */
    default void onUnrecognizedMessage(String message) {
    }

    /** The time of the request; -1: none. */
    default long getTimestamp() {
        return -1;
    }
}
