package atws.shared.activity.orders;

import java.util.Map;

import orders.OrderSubmitMessage;

/**
 * Listener for order submission and message state changes.
 */
public interface OrderStatusListener {

    /**
     * Called once an order submission completes.
     */
    void onOrderSubmitted2();

    /**
     * Either order id may be null when that action is not offered.
     */
    void onRulesLoaded(Map<String, OrderSubmitMessage.OrderWarning> entries, Long proceedOrderId, Long confirmOrderId, String msg);

    void onClearMessage();

    void setMessageState(String s);
}
