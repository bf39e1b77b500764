package login;

import app.message.FixMessage;
import app.text.tags.FixTags;

/**
 * Asks for an access mode of the session: a read-only access message (type "E", the type the
 * dispatcher handles as ReadOnlyAccessKeyMessage) with the read-only access state wanted.
 */
public class ReadWriteMessage extends FixMessage {
    /** The message type of the read-only access messages. */
    public static final String TYPE = "E";

    public ReadWriteMessage(int mode) {
        super(TYPE);
        addNewId();
        addField(FixTags.READ_ONLY_ACCESS_STATE.create(mode));
    }
}
