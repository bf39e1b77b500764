package tickerdata;

import app.message.FixMessage;

/**
 * A FIX message of type "W".
 */
public class TickerRequest extends FixMessage {
    public TickerRequest() {
        super("W");
    }

    public static TickerRequest create() {
        TickerRequest request = new TickerRequest();
        // Each created request carries a fresh id so its response can be matched.
        request.addNewId();
        return request;
    }
}
