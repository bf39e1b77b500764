package atws.shared.activity.orders;

import java.util.Map;

import orders.Order;
import orders.OrderRulesResponse;
import orders.OrderStatusCallback;
import orders.OrderStatusSubscription;
import orders.OrderSubmitMessage;

/**
 * Follows the status of one placed order for a preview screen: status updates reach the bound
 * screen, warnings and errors reach the presenter's message state.
 */
public class OrderPreviewController implements OrderStatusCallback {
    private final OrderStatusListener m_presenter;
    private final OrderStatusSubscription m_order;
    private OrderFragmentCallbacks m_listener;
    private boolean m_expanded = true;
    private boolean m_enabled = true;

    public OrderPreviewController(OrderStatusListener presenter, long orderId) {
        m_presenter = presenter;
        m_order = new OrderStatusSubscription(orderId);
    }

    /** Whether the preview is shown expanded. */
    public void setExpanded(boolean expanded) {
        m_expanded = expanded;
    }

    public boolean isExpanded() {
        return m_expanded;
    }

    public void setEnabled(boolean enabled) {
        m_enabled = enabled;
    }

    public boolean isEnabled() {
        return m_enabled;
    }

    public void setListener(OrderFragmentCallbacks listener) {
        m_listener = listener;
    }

    public void start(boolean subscribe) {
        m_order.subscribe(this, subscribe, -1);
    }

    public void stop() {
        m_order.unsubscribe();
    }

    /**
     * Drops the screen, so no notice reaches it once it is unbound.
     */
    public void release() {
        m_listener = null;
    }

    /**
     * The preview is done once the first status of the followed order has arrived.
     */
    public boolean isDone() {
        return m_order.m_orderStatus != null;
    }

    public OrderStatusSubscription getOrder() {
        return m_order;
    }

    /**
     * The followed order as order entry data; it has no data until the first status arrived.
     */
    public Order buildOrder(OrderRulesResponse rules) {
        Order order = new Order(rules) {
            @Override
            public boolean isTracked() {
                return getOrderId() != null;
            }
        };
        if (m_order.m_orderStatus != null) {
            order.put(Order.ORDER_ID, m_order.orderId());
            order.put(Order.SIDE, m_order.side());
            order.put(Order.STATUS, m_order.getOrdStatus());
            order.put(Order.TOTAL_QUANTITY, m_order.getTotalSize());
            order.put(Order.LIMIT_PRICE, m_order.getLimitText());
            order.put(Order.STOP_PRICE, m_order.getStopPrice());
            order.put(Order.CURRENCY, m_order.getOrderCurrency());
            order.put(Order.FILLED_QUANTITY, m_order.getCumFill());
            order.put(Order.DESCRIPTION, m_order.getOrderDescription());
            order.put(Order.DESCRIPTION_WITH_CONTRACT, m_order.getOrderDescriptionWithContract());
        }
        return order;
    }

    @Override
    public void onStatusUpdated() {
        OrderFragmentCallbacks listener = m_listener;
        if (listener != null) {
            listener.updateMainOrderFromOrderData();
        }
    }

    @Override
    public void onWarnings(Map<String, OrderSubmitMessage.OrderWarning> warnings, Long orderIdAfterRequote, Long timestampAfterRequote, String orderReplyId) {
        m_presenter.onRulesLoaded(warnings, orderIdAfterRequote, timestampAfterRequote, orderReplyId);
    }

    @Override
    public void onError(String errorMsg) {
        m_presenter.setMessageState(errorMsg);
        OrderFragmentCallbacks listener = m_listener;
        if (listener != null) {
            listener.orderRequestFailed(errorMsg);
        }
    }

    @Override
    public void onTimeout() {
        onError("timeout");
    }
}
