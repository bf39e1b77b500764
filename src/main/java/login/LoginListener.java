/*
 * Callbacks a login flow reports to, adding login events to ConnectionListener: connection,
 * errors, notices and warnings, login and auth parameters, raw auth messages, session data, reset
 * and close.
 */
package login;

import app.message.MessageProxy;
import app.text.AuthError;
import com.connection.auth2.MobileAuthParams;
import com.connection.connect.ConnectionListener;

import java.util.Map;

/**
 * Login status listener
 */
public interface LoginListener extends ConnectionListener {
    void onMessage(AuthError paramString);

    void onConnected();

    void onError(String paramString);

    void onLoginParams(String paramString1, Map<String, String> paramHashMap, String paramString2, Integer paramInteger);

    void onNotice(String paramString);

    void onWarning(String paramString);

    void onRequest(LoginResult loginResult);

    void onMessageProxy(MessageProxy paramString);

    /**
     * The auth message arrives as raw bytes, with its kind given separately by authMessageType.
     */
    void onAuthMessage(byte[] paramArrayOfByte, MobileAuthParams.XYZAuthMessageType authMessageType);

    void onAuthParams(MobileAuthParams paramMobileAuthParams);

    void onReset();

    void onSessionData(String clientVersion, byte[] sessionTokenData, Integer sessionTokenType, String serverInfo);

    void onClose();
}
