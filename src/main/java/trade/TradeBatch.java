/*
 * Holds the trades from one batch response, taken from a MessageProxy through TradeCodec when the
 * batch is constructed.
 */
package trade;

import java.util.ArrayList;
import java.util.List;

import app.message.MessageProxy;
import app.text.tags.FixTags;

/**
 * Represents a batch of trades, where individual trade data can be accessed
 */
public class TradeBatch {
    public final boolean partial;
    public final List<Trade> trades = new ArrayList<>();

    public TradeBatch(MessageProxy message) {
        // Any value of the PARTIAL tag marks the batch as partial; it stays false only when
        // readValue returns null.
        this.partial = FixTags.PARTIAL.readValue(message.getParsedMessage()) != null;
        this.trades.addAll(TradeCodec.parseTrades(message));
    }

    public boolean isPartial() {
        return partial;
    }

    public List<Trade> getTrades() {
        return trades;
    }
}
