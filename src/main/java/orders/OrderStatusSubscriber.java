/*
 * Receiver handed to Control.requestOrderStatus; OrderStatusSubscription supplies anonymous
 * implementations that feed replies into its state.
 */
package orders;

import java.util.Map;

public interface OrderStatusSubscriber {
    public Long orderId();

    public void onOrderStatus(OrderStatusMessage msg);

    public void onWarnings(Map<String, OrderSubmitMessage.OrderWarning> warnings, Long orderIdAfterRequote, Long timestampAfterRequote, String orderReplyId);

    public void onError(String errorMsg);

    public void onTimeout();
}
