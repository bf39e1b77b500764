package orders;

import app.message.MessageProxy;
import app.text.tags.FixTags;
import command.PersistentCallback;
import commands.Command;
import request.RequestCallback;

/**
 * Hands the replies to one order status request to its subscriber: each status, an error or the
 * timeout. A subscribed request keeps receiving statuses; a query gets one.
 */
public class OrderStatusCommand extends RequestCallback implements Command, PersistentCallback.Completable {
    public final OrderStatusSubscriber m_subscriber;
    public final boolean m_subscribe;

    public OrderStatusCommand(OrderStatusSubscriber subscriber, boolean subscribe) {
        m_subscriber = subscriber;
        m_subscribe = subscribe;
    }

    /** A query is done with its one status; a subscription stays for the statuses that follow. */
    @Override
    public boolean isComplete() {
        return !m_subscribe;
    }

    @Override
    public void onResponse(MessageProxy message) {
        // The status carries the order's fields as well (OrderStatusSubscription reads them).
        OrderStatusMessage status = new OrderStatusMessage(message);
        for (Object id : message.getParsedMessage().keySet()) {
            FixTags.FixTagDescription tag = FixTags.findTag((Integer) id);
            if (tag != null && status.getField(tag) == null) {
                status.addField(tag.readFrom(message.getParsedMessage()));
            }
        }
        m_subscriber.onOrderStatus(status);
    }

    @Override
    public void onError(String error) {
        m_subscriber.onError(error);
    }

    @Override
    public void onTimeout() {
        m_subscriber.onTimeout();
    }
}
