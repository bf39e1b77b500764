package orders;

import atws.shared.activity.orders.OrderFailResponse;

/**
 * Receives order lifecycle events: submission, errors, clearing and updates.
 */
public interface OrderCallback {
	/**
	 * Called when the order was submitted.
	 */
	void onOrderSubmitted(OrderSubmitMessage orderSubmitMessage);
	/**
	 * Called when an order error occurred.
	 */
	void onOrderError(OrderMessage order);
	/**
	 * Called when the orders were cleared.
	 */
	void onOrdersCleared();
	/**
	 * Called when an order update is received.
	 */
	void onOrderUpdate(String message, OrderFailResponse response);
}
