/*
 * Order status message of type "m", built either as an outgoing request or from a received reply.
 * newOrderStatusRequest stamps the time and adds a fresh id. It then adds the subscription mode
 * ("S" when subscribing, "Q" otherwise) and the order id. The MessageProxy constructor copies the
 * mode, conid and order id from the parsed reply. isClosedStatus checks for mode "C", which
 * OrderStatusSubscription stores without merging older fields.
 */
package orders;

import app.message.FixFieldMap;
import app.message.FixMessage;
import app.message.MessageProxy;

import app.text.tags.FixTags;

import utils.CommonUtils2;

/**
 * Order Status message
 */
public class OrderStatusMessage extends FixMessage {
    public OrderStatusMessage() {
        super("m");
    }

    public static OrderStatusMessage newOrderStatusRequest(Long orderId, boolean subscribe, long timestamp) {
        OrderStatusMessage result = new OrderStatusMessage();
        result.setTimestamp(timestamp);
        result.addNewId();
        result.addField(FixTags.SUBSCRIPTION_MODE.create(subscribe ? "S" : "Q"));
        result.addField(FixTags.ORDER_ID.create(orderId));
        return result;
    }

    public boolean isSubscription() {
        return true;
    }

    public boolean hasConidex() {
        return FixTags.CONID.getFrom(this) != null;
    }

    public boolean isClosedStatus() {
        return CommonUtils2.equalStrings(FixTags.SUBSCRIPTION_MODE.getFrom(this), "C");
    }

    @Override
    public String sanitizeForLog(String message) {
        return formatSummary(message);
    }

    public OrderStatusMessage(MessageProxy proxy) {
        super("?");
        FixFieldMap fl = proxy.getParsedMessage();
        addField(FixTags.SUBSCRIPTION_MODE.readFrom(fl));
        addField(FixTags.CONID.readFrom(fl));
        addField(FixTags.ORDER_ID.create(FixTags.ORDER_ID.readValue(fl)));
    }

}
