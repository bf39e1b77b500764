package app.contract3;

import app.message.FixMessage;

/**
 * Asks for the holdings that can be swapped; the reply carries them as a JSON payload.
 */
public class SwapHoldingsMessage extends FixMessage {
    /** No message type is named for this request in the code; this one is ours. */
    public static final String TYPE = "SwapHoldings";

    public SwapHoldingsMessage() {
        super(TYPE);
    }

    public static SwapHoldingsMessage create() {
        SwapHoldingsMessage message = new SwapHoldingsMessage();
        message.addNewId();
        return message;
    }
}
