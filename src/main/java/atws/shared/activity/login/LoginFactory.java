package atws.shared.activity.login;

import com.connection.auth2.XYZSessionTokenType;

import login.LoginCredentials;
import login.LoginParams;

/**
 * Builds the login that a session token starts with.
 */
public class LoginFactory {

    /**
     * Both the user and the token arrive AES/HMAC-encrypted, the token as hex; the login carries
     * the one token of the given type, as BaseLoginActLogic.buildLoginInfo builds it.
     */
    public static LoginParams createTokenLogin(String encrUsername, String encrToken, XYZSessionTokenType tokenType, boolean isPaperTrading) {
        LoginCredentials credentials = BaseLoginActLogic.buildLoginInfo(encrUsername, encrToken, tokenType, isPaperTrading);
        return new LoginParams(credentials.getUsername(), credentials.getTokenList());
    }
}
