package login;

import app.text.tags.FixTags;
import com.connection.auth2.MobileAuthParams;
import utils.CommonUtils2;

/**
 * Builds the login request sent once the authentication is done (LoginListener.sendLogin): a
 * login message with the token masks of the auth params and the hashes of the session tokens the
 * client asks the server to publish.
 */
public class LoginRequestBuilder {

    /**
     * The login request; a null params leaves the masks out and an empty hash string leaves the
     * hashes out.
     */
    public static LoginMessage buildLoginRequest(MobileAuthParams params, String sessionHash) {
        LoginMessage message = new LoginMessage();
        message.addNewId();
        if (params != null) {
            message.addField(FixTags.AUTH_PARAMS_BIT_MASK.create(params.getAuthFlags()));
            if (params.hasKeepTokens()) {
                message.addField(FixTags.AUTH_KEEP_SESSION_TOKENS_BIT_MASK.create(params.getKeepTokens()));
            }
        }
        if (CommonUtils2.isNotEmpty(sessionHash)) {
            message.addField(FixTags.SESSION_TOKEN_HASHES.create(sessionHash));
        }
        return message;
    }
}
