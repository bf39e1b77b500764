package bulletins;

import app.message.FixMessage;

/**
 * Asks the server for the bulletins of the session; the request carries only its id, and the
 * replies go to a BulletinsCommand.
 */
public class BulletinsMessage extends FixMessage {
    /** No message type is named for this request in the code; this one is ours. */
    public static final String TYPE = "Bulletins";

    public BulletinsMessage() {
        super(TYPE);
    }

    public static BulletinsMessage create() {
        BulletinsMessage message = new BulletinsMessage();
        message.addNewId();
        return message;
    }
}
