/*
 * Builds the alert messages sent to the control service. Each static factory returns an anonymous
 * subclass whose writeBody2 writes its own subtype and tags without calling the base writeBody2,
 * and each factory calls addNewId before returning. Only the no-argument constructor and
 * createFromSource keep the base writeBody2, which writes subtype "s" and serializes the AlertInfo
 * source. insertRequestKey and hasRequestKey read the REQUEST_KEY tag, falling back to the
 * source's send message.
 */
package alert;

import app.message.FixMessage;
import app.text.tags.FixTags;
import utils.CommonUtils2;
import utils.StringUtils;

/**
 * this is the message we use to be able to get, edit and add alerts
 * 
 */
public class CancelOrderRequest extends FixMessage {
    public final AlertInfo source;

    public CancelOrderRequest() {
        this(null);
    }

    /**
     * Subtype "a": writes the dpr flag and the alert id, or -1 in place of size when
     * cancelAllOrders is true.
     */
    public static CancelOrderRequest createSizedRequest(final Long size, final boolean dpr, final boolean cancelAllOrders) {
        CancelOrderRequest req = new CancelOrderRequest() {
            public void writeBody2(StringBuffer b) {
                FixTags.MESSAGE_SUBTYPE.write(b, "a");
                FixTags.DPR_FLAG.write(b, dpr);
                FixTags.ALERT_ID.write(b, cancelAllOrders ? new Long(-1L) : size);
            };
        };
        req.addNewId();
        return req;
    }

    public static CancelOrderRequest createRequest(Long id, boolean isSell) {
        return createFullRequest(id, isSell, null);
    }

    /**
     * Subtype "d": side is "S" when isSell is true, otherwise "Q"; a null id or null field381
     * leaves that tag out, so createRequest omits FIELD_381 and createRequestWithExtra omits
     * ALERT_ID.
     */
    public static CancelOrderRequest createFullRequest(final Long id, final boolean isSell, final Long field381) {
        CancelOrderRequest req = new CancelOrderRequest() {
            public void writeBody2(StringBuffer b) {
                FixTags.MESSAGE_SUBTYPE.write(b, "d");
                FixTags.SIDE_CODE.write(b, isSell ? "S" : "Q");
                if (id != null)
                    FixTags.ALERT_ID.write(b, id);
                if (field381 != null)
                    FixTags.FIELD_381.write(b, field381.toString());
            };
        };
        req.addNewId();
        return req;
    }

    public static CancelOrderRequest createTextRequest(final String account) {
        CancelOrderRequest req = new CancelOrderRequest() {
            public void writeBody2(StringBuffer b) {
                FixTags.MESSAGE_SUBTYPE.write(b, "l");
                FixTags.ACCOUNT.write(b, account);
            };
        };
        req.addNewId();
        return req;
    }

    /**
     * Subtype "c": writes only the alert id, or -1 when cancelAllOrders is true;
     * AlertDeleteRequest passes false.
     */
    public static CancelOrderRequest createQuantityRequest(final Long size, final boolean cancelAllOrders) {
        CancelOrderRequest req = new CancelOrderRequest() {
            public void writeBody2(StringBuffer b) {
                FixTags.MESSAGE_SUBTYPE.write(b, "c");
                FixTags.ALERT_ID.write(b, cancelAllOrders ? new Long(-1L) : size);
            };
        };
        req.addNewId();
        return req;
    }

    public static CancelOrderRequest createRequestWithExtra(Long extra, boolean isSell) {
        return createFullRequest(null, isSell, extra);
    }

    public static CancelOrderRequest createFromSource(AlertInfo source) {
        CancelOrderRequest req = new CancelOrderRequest(source);
        req.addNewId();
        return req;
    }

    /**
     * The source is serialized with the negation of isEditable, so an editable source is written
     * with false.
     */
    public void writeBody2(StringBuffer b) {
        super.writeBody2(b);
        FixTags.MESSAGE_SUBTYPE.write(b, "s");
        if (source != null)
            source.serialize(b, !source.isEditable());
    }

    /**
     * When a request key exists, the key text has its literal replaced by the REQUEST_KEY value,
     * or by the source's send message when that value is empty text; without one the key is
     * returned unchanged.
     */
    public String insertRequestKey(String key) {
        if (hasRequestKey()) {
            String strId = FixTags.REQUEST_KEY.getFrom(this);
            if (CommonUtils2.isEmptyText(strId) && source != null)
                strId = source.getSendMessage();
            return StringUtils.replaceLiteral(key, strId);
        }
        return key;
    }

    public boolean hasRequestKey() {
        return FixTags.REQUEST_KEY.getFrom(this) != null || (source != null && CommonUtils2.isNotEmpty(source.getSendMessage()));
    }

    public CancelOrderRequest(AlertInfo source) {
        super("t");
        this.source = source;
    }
}
