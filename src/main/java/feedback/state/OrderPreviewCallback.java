package feedback.state;

import atws.shared.activity.orders.OrderFailResponse;

/**
 * Receives the outcome of an order preview request.
 */
public interface OrderPreviewCallback {
    void onOrderPreviewData(OrderPreview.OrderPreviewResponse data);

    /** The server rejected the preview; failResponse is null when no reply came. */
    void onFailed(String reason, OrderFailResponse failResponse);

    void onTimeout(String reason);
}
