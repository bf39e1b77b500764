/*
 * Builds a pre-login "G" message carrying one session key, one value and a fresh id;
 * AbstractConnectLogic.replaceHost sends it with the old and new host.
 */
package app.connection.logic;

import app.message.FixMessage;
import app.text.tags.FixTags;
import com.connection.connect.PreLoginMessage;

public class SessionRequest extends FixMessage implements PreLoginMessage {
    public SessionRequest() {
	super("G");
    }

    public static SessionRequest createSession(final String key, final String value) {
	SessionRequest request = new SessionRequest();
	request.addField(FixTags.SESSION_KEY.create(key));
	request.addField(FixTags.SESSION_VALUE.create(value));
	request.addNewId();
	return request;
    }

}
