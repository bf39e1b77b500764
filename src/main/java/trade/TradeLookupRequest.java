package trade;

import app.columnids.FieldBitSet;
import app.columnids.FlagSet;
import app.message.FixMessage;
import app.text.tags.FixTags;

/**
 * Creates a `TradeLookup` message.
 *
 */
public class TradeLookupRequest extends FixMessage {

    // 'k' for Trade lookUp
    public TradeLookupRequest() {
        super("k");
    }

    /**
     * Returns a `TradeLookupRequest` for a given trade key and bitset of requested fields.
     */
    public static FixMessage createLookup (String tradeKey, String ticker, FlagSet fields) {
        // Each lookup gets a new id, so it can be told apart from earlier requests.
        final FixMessage request = new TradeLookupRequest();
        request.addNewId();
        request.addField(FixTags.TRADE_KEY.create(tradeKey));
        // The requested fields are sent as a base64 bit set.
        FieldBitSet fieldSet = FieldBitSet.fromFieldSet(fields);
        request.addField(FixTags.REQUESTED_FIELDS.create(FieldBitSet.toBase64(fieldSet)));
        // The ticker argument is carried in the trade-date tag.
        request.addField(FixTags.TRADE_DATE.create(ticker));
        return request;
    }

    @Override
    public String sanitizeForLog(String text) {
        return formatSummary(text);
    }

    @Override
    public boolean expectsReply() {
        return true;
    }
}
