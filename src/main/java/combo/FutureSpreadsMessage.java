package combo;

import app.message.FixMessage;
import app.text.tags.FixTags;

/**
 * Asks for the future spreads of a contract, given as "conid@exchange"; the reply is a JSON payload.
 */
public class FutureSpreadsMessage extends FixMessage {
    /** No message type is named for this request in the code; this one is ours. */
    public static final String TYPE = "FutureSpreads";

    public FutureSpreadsMessage() {
        super(TYPE);
    }

    public static FutureSpreadsMessage create(String conidExchange) {
        FutureSpreadsMessage message = new FutureSpreadsMessage();
        message.addNewId();
        message.addField(FixTags.CONIDEX.create(conidExchange));
        return message;
    }
}
