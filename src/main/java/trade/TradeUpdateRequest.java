/*
 * Builds a "j" trade update message carrying the trade key, the requested fields, a status and
 * optional identifiers and timestamp.
 */
package trade;

import app.columnids.FieldBitSet;
import app.message.FixMessage;
import app.text.tags.FixTags;
import utils.CommonUtils2;

/**
 * Creates a `TradeUpdate (j)` message.
 *
 */
public class TradeUpdateRequest extends FixMessage {

    // 'j' for TradeUpdateRequest
    public TradeUpdateRequest() {
        super("j");
    }

    public static FixMessage createUpdate(String tradeKey, FieldBitSet requestedFields, int status, String tradeId, String accountId, long timestamp) {
        FixMessage req = new TradeUpdateRequest();
        req.addNewId();
        req.addField(FixTags.FIRM.create(tradeKey));
        req.addField(FixTags.REQUESTED_FIELDS.create(FieldBitSet.toBase64(requestedFields)));
        // The status is sent as decimal text, e.g. 3 becomes "3".
        req.addField(FixTags.STATUS.create(String.valueOf(status)));

        // At most one identifier is sent: a non-empty accountId, stored under EXECUTION_MARKET,
        // wins over tradeId, and when both are empty neither is added.
        if(CommonUtils2.isNotEmpty(accountId)) {
            req.addField(FixTags.EXECUTION_MARKET.create(accountId));
        } else if(CommonUtils2.isNotEmpty(tradeId)){
            req.addField(FixTags.TRADE_ID.create(tradeId));
        }

        // A timestamp that isZeroOrMaxLong accepts is left out of the message.
        if (!CommonUtils2.isZeroOrMaxLong(timestamp)) {
            req.addField(FixTags.TRADE_TIMESTAMP.create(timestamp));
        }
        // The update flag is set to true on every request.
        req.addField(FixTags.UPDATE_FLAG.create(true));

        return req;
    }
}
