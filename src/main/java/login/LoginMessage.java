package login;

import app.columnids.FieldBitSet;
import app.message.FixMessage;
import app.requests.CapabilitiesRequest;
import authtoken.AuthTokenManager;
import app.requests.ClientFlags;
import app.text.tags.FixTag;
import app.text.tags.FixTags;
import com.connection.auth2.MobileAuthParams;
import com.connection.connect.PreLoginMessage;
import utils.CommonUtils2;

/**
 * The login message (type "A", the type the dispatcher handles as LoginMessage) and the messages
 * of the same type that go with the login before it is done: the authentication bytes, the auth
 * response and data, and the logout. All may be sent before the login is done.
 */
public class LoginMessage extends FixMessage implements PreLoginMessage {
    /** The message type of login requests and replies. */
    public static final String TYPE = "A";
    /** The sub type of a login message that ends the session (as the server's disconnect does). */
    public static final String LOGOUT_SUB_TYPE = "D";

    public LoginMessage() {
        super(TYPE);
    }

    /**
     * The login: the user, the client id, the device, the token masks of the auth params, the login
     * attributes the client declares and the options of the client. Empty values are left out.
     * The token manager keeps the login's token; the message carries nothing of it (Control keeps
     * it and tells it of the login once the login is applied).
     */
    public static LoginMessage create(LoginCredentials credentials, long clientId, boolean forceAuth, String deviceTag,
            boolean forceLogin, String context, MobileAuthParams params, boolean restoreSession, FieldBitSet loginAttrs,
            boolean switchToRw, AuthTokenManager tokenManager, ClientFlags loginOptions, boolean silent) {
        LoginMessage message = new LoginMessage();
        message.addNewId();
        message.addField(FixTags.USERNAME.create(credentials.getUsername()));
        message.addField(FixTags.CLIENT_ID.create(clientId));
        if (CommonUtils2.isNotEmpty(deviceTag)) {
            message.addField(FixTags.DEVICE_TAG.create(deviceTag));
        }
        message.addField(FixTags.FORCE_FLAG_TAG.create(forceLogin));
        if (params != null) {
            message.addField(FixTags.AUTH_PARAMS_BIT_MASK.create(params.getAuthFlags()));
            if (params.hasKeepTokens()) {
                message.addField(FixTags.AUTH_KEEP_SESSION_TOKENS_BIT_MASK.create(params.getKeepTokens()));
            }
        }
        if (FieldBitSet.isValid(loginAttrs)) {
            message.addField(FixTags.LOGIN_ATTRIBUTES.create(FieldBitSet.toBase64(loginAttrs)));
        }
        // The client's options and the capability of the auth params go as one "name=value;..." list.
        StringBuilder capabilities = new StringBuilder();
        if (loginOptions != null && !loginOptions.flags.isEmpty()) {
            capabilities.append(CapabilitiesRequest.formatCapabilities(loginOptions));
        }
        if (params != null && params.capability != null) {
            if (capabilities.length() > 0) {
                capabilities.append(';');
            }
            capabilities.append(params.capability);
        }
        if (capabilities.length() > 0) {
            message.addField(FixTags.CLIENT_CAPABILITIES_EXTENDED.create(capabilities.toString()));
        }
        if (silent) {
            message.addField(FixTags.SILENT_FIX_TAG.create(FixTag.formatBoolean(Boolean.TRUE)));
        }
        return message;
    }

    /** Authentication bytes that go as they are. */
    public static LoginMessage plainBytes(byte[] bytes) {
        LoginMessage message = new LoginMessage();
        message.addField(FixTags.BYTE_TAG.create(bytes));
        return message;
    }

    /** The client's response to an authentication step: the message bytes of the auth params. */
    public static LoginMessage authResponse(long clientId, MobileAuthParams params) {
        LoginMessage message = new LoginMessage();
        message.addField(FixTags.CLIENT_ID.create(clientId));
        message.addField(FixTags.BYTE_TAG.create(params.getMessageBytes()));
        return message;
    }

    /** Authentication data of the given type, with its signature and version. */
    public static LoginMessage authData(long clientId, String type, byte[] data, String signature, Integer version) {
        LoginMessage message = new LoginMessage();
        message.addField(FixTags.CLIENT_ID.create(clientId));
        message.addField(FixTags.AUTH_DATA_TAG.create(type));
        message.addField(FixTags.BYTE_TAG.create(data));
        if (CommonUtils2.isNotEmpty(signature)) {
            message.addField(FixTags.AUTH_MESSAGE.create(signature));
        }
        if (version != null) {
            message.addField(FixTags.VERSION.create(version));
        }
        return message;
    }

    public static LoginMessage logout() {
        LoginMessage message = new LoginMessage();
        message.addNewId();
        message.addField(FixTags.SUB_TYPE_TAG.create(LOGOUT_SUB_TYPE));
        return message;
    }
}
