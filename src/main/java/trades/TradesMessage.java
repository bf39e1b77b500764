package trades;

import app.message.FixMessage;
import app.text.tags.FixTags;
import feed.SourceInfo;
import utils.CommonUtils2;

/**
 * Asks for the trades of an account, on one exchange when given. The reply goes to a
 * trade.TradeBatchListenerAdapter.
 */
public class TradesMessage extends FixMessage {
    /** No message type is named for this request in the code; this one is ours. */
    public static final String TYPE = "Trades";

    public TradesMessage() {
        super(TYPE);
    }

    public static TradesMessage create(String exchange, String accountId, SourceInfo sourceInfo) {
        TradesMessage message = new TradesMessage();
        message.addNewId();
        if (CommonUtils2.isNotEmpty(exchange)) {
            message.addField(FixTags.EXCHANGE.create(exchange));
        }
        if (CommonUtils2.isNotEmpty(accountId)) {
            message.addField(FixTags.ACCOUNT.create(accountId));
        }
        if (sourceInfo != null && CommonUtils2.isNotEmpty(sourceInfo.getSource())) {
            message.addField(FixTags.SOURCE.create(sourceInfo.getSource()));
        }
        return message;
    }
}
