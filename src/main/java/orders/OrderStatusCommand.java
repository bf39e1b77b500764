package orders;

import app.message.MessageProxy;
import commands.Command;
import request.RequestCallback;

/**
 * Hands the replies to one order status request to its subscriber: each status, an error or the
 * timeout. A subscribed request keeps receiving statuses; a query gets one.
 */
public class OrderStatusCommand extends RequestCallback implements Command {
    public final OrderStatusSubscriber m_subscriber;
    public final boolean m_subscribe;

    public OrderStatusCommand(OrderStatusSubscriber subscriber, boolean subscribe) {
        m_subscriber = subscriber;
        m_subscribe = subscribe;
    }

    @Override
    public void onResponse(MessageProxy message) {
        m_subscriber.onOrderStatus(new OrderStatusMessage(message));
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
