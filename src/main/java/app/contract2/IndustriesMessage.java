package app.contract2;

import app.message.FixMessage;

/**
 * Asks for the list of industries that the company search offers; the reply is a JSON payload.
 */
public class IndustriesMessage extends FixMessage {
    /** No message type is named for this request in the code; this one is ours. */
    public static final String TYPE = "Industries";

    public IndustriesMessage() {
        super(TYPE);
    }

    public static IndustriesMessage create() {
        IndustriesMessage message = new IndustriesMessage();
        message.addNewId();
        return message;
    }
}
