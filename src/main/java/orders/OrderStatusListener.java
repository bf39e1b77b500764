/*
 * Receives an OrderErrorResponse for an order, or error text.
 */
package orders;

public interface OrderStatusListener {
	 public void onOrder(OrderErrorResponse order);

	 public void onError(String errorMsg);

}
