package orders;

import app.columnids.FieldBitSet;
import app.contract3.ComboContract;
import app.message.FixMessage;
import app.text.tags.FixTags;

import utils.CommonUtils2;

/**
 * Request of the live orders subscription of {@link JaltaVioSubscription}. It carries the type of
 * the replies it asks for: "l" (all orders, handled by {@link OrdersCommand}) for a subscription
 * without an account id, otherwise "ll" (light orders of that account, handled by
 * {@link OrdersCommandLight}). The code names no tags for the filter text, the filter flags and the
 * column ids; the ones used here are placeholders until the server's are known.
 */
public class SubscriptionRequest extends FixMessage {
    public static final String ORDERS_TYPE = "l";
    public static final String LIGHT_ORDERS_TYPE = "ll";

    public SubscriptionRequest(String msgType) {
        super(msgType);
    }

    /**
     * Fields without a value are left out: no contract, no order id, a filter that is not sent,
     * negative filter flags, and a field set that stands for all fields (or none).
     */
    public static SubscriptionRequest create(String account, ComboContract contract, Long orderId, OrdersStatusFilter statusFilter, String filterText,
            long filterFlags, FieldBitSet fields, String columns, String subscriptionAccountId) {
        SubscriptionRequest request = new SubscriptionRequest(CommonUtils2.isEmptyText(subscriptionAccountId) ? ORDERS_TYPE : LIGHT_ORDERS_TYPE);
        request.addNewId();
        request.addField(FixTags.ACCOUNT.create(account));
        if (contract != null) {
            request.addField(FixTags.CONIDEX.create(contract.getUniqueKey()));
        }
        if (orderId != null) {
            request.addField(FixTags.ORDER_ID.create(orderId));
        }
        if (statusFilter != null && statusFilter.shouldSend()) {
            request.addField(FixTags.ORDER_STATUS.create(statusFilter.value()));
        }
        if (CommonUtils2.isNotEmpty(filterText)) {
            request.addField(FixTags.FILTER_STRING_TAG.create(filterText));
        }
        if (filterFlags >= 0) {
            request.addField(FixTags.FILTER_TYPE.create(Long.toString(filterFlags)));
        }
        String fieldSet = FieldBitSet.toBase64(fields);
        if (CommonUtils2.isNotEmpty(fieldSet)) {
            request.addField(FixTags.FIELD_SET_TAG.create(fieldSet));
        }
        if (CommonUtils2.isNotEmpty(columns)) {
            request.addField(FixTags.COLUMN_NAME.create(columns));
        }
        return request;
    }
}
