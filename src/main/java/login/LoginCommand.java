package login;

import app.message.FixFieldMap;
import app.message.MessageProxy;
import app.text.AuthError;
import app.text.tags.FixTags;
import commands.Command;

/**
 * Handles the server's reply to a login message: an error text ends the login with that error,
 * any other reply is the login result.
 */
public class LoginCommand implements Command {
    private final LoginListener m_callback;

    public LoginCommand(LoginListener callback) {
        m_callback = callback;
    }

    @Override
    public void onMessage(MessageProxy message) {
        FixFieldMap map = message.getParsedMessage();
        if (FixTags.ERROR_TEXT.hasIn(map)) {
            m_callback.onMessage(new AuthError(FixTags.ERROR_TEXT.readFrom2(map), "login reply"));
        } else {
            m_callback.onRequest(new LoginResult(message));
        }
    }
}
