/*
 * Receives an orders result, or an error message in its place.
 */
package orders;

public interface OrdersProcessor {

	void processOrders(OrdersResult result);

	void onOrdersError(String errorMessage);
}
