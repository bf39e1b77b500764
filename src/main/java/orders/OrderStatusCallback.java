/*
 * Receiver of order status events, which OrderStatusSubscription forwards while this object is its
 * m_callback.
 */
package orders;

import java.util.Map;

public interface OrderStatusCallback {
    public void onStatusUpdated();

    public void onWarnings(Map<String, OrderSubmitMessage.OrderWarning> warnings, Long orderIdAfterRequote, Long timestampAfterRequote, String orderReplyId);

    public void onError(String errorMsg);

    public void onTimeout();
}
