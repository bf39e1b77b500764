/*
 * Turns FIX-style messages into Trade objects, either by splitting one message into many trades or
 * by filling a single trade from a parsed message.
 */
package trade;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.message.FixFieldMap;
import app.message.FixMessage;
import app.message.FixParser;
import app.message.MessageProxy;
import app.text.tags.FixTag;
import app.text.tags.FixTags;
import trades.TradeField;

/**
 * Helper class for parseTrades and fillTrade
 *
 */
public class TradeCodec {

    /**
     * These are the tag ids given to FixParser.parseByTags, and only the trade key is listed.
     */
    public static final int[] tagIds = { FixTags.TRADE_KEY.getId() };

    /**
     * Helper to parse a message with multiple trades
     */
    public static List<Trade> parseTrades(MessageProxy proxy) {
        final List<Trade> result = new ArrayList<>();
        // Each field map returned becomes one Trade, which is added to the result before its
        // fields, so a map with no recognized tags still yields an empty trade.
        final List<FixFieldMap> allParsedData = FixParser.parseByTags(tagIds, proxy.getMessage());
        for (FixFieldMap parsedData : allParsedData) {
            final Trade trade = new Trade();
            result.add(trade);
            for (Integer tag : (Set<Integer>) parsedData.keySet()) {
                // A tag is parsed with its TradeField description when one exists, or else with
                // FixTags.resolveTag; tags known to neither, or with a null value, are dropped.
                TradeField predefinedField = TradeField.getByTagId(tag);
                String stringValue = parsedData.getString(tag);
                FixTag fixField = null;
                if (stringValue != null) {
                    if (predefinedField != null) {
                        fixField = predefinedField.description().parseValue(stringValue);
                    } else {
                        FixTags.FixTagDescription description = FixTags.resolveTag(tag);
                        if (description != null) {
                            fixField = description.parseValue(stringValue);
                        }
                    }
                }
                if (fixField != null)
                    trade.addField(fixField);
            }
        }
        return result;
    }

    /**
     * Given a message using corresponding tags, fill all the TradeField values
     */
    public static void fillTrade(MessageProxy message, FixMessage trade) {
        final FixFieldMap parsedData = message.getParsedMessage();
        // Unlike parseTrades, which adds only the tags present, this reads and adds a value for
        // every TradeField.
        for (TradeField field : TradeField.values()) {
            trade.addField(field.description().readFrom(parsedData));
        }
    }
}
