package trades;

import app.contract3.SecurityType;
import app.message.FixMessage;
import app.text.tags.FixTags;
import utils.CommonUtils2;

/**
 * Asks for the trades that match a filter: exchange, sec type, symbol and side when given, over
 * the last days from the start time. The reply goes to a trade.TradeBatchListenerAdapter.
 */
public class FilteredTradesMessage extends FixMessage {
    /** No message type is named for this request in the code; this one is ours. */
    public static final String TYPE = "FilteredTrades";

    public FilteredTradesMessage() {
        super(TYPE);
    }

    public static FilteredTradesMessage create(String exchange, SecurityType secType, int days, String symbol, String side, long startTime) {
        FilteredTradesMessage message = new FilteredTradesMessage();
        message.addNewId();
        if (CommonUtils2.isNotEmpty(exchange)) {
            message.addField(FixTags.EXCHANGE.create(exchange));
        }
        if (secType != null) {
            message.addField(FixTags.SEC_TYPE.create(secType.getCode()));
        }
        message.addField(FixTags.TRADES_DAYS.create(days));
        if (CommonUtils2.isNotEmpty(symbol)) {
            message.addField(FixTags.SYMBOL.create(symbol));
        }
        if (CommonUtils2.isNotEmpty(side)) {
            message.addField(FixTags.SIDE.create(side.charAt(0)));
        }
        message.addField(FixTags.START_TIME.create(String.valueOf(startTime)));
        return message;
    }
}
