/*
 * Receives the AlgoConfigs reply to an order query, or error text.
 */
package orders;

public interface OrderQueryListener {

    public void onOrderResponse(AlgoConfigs alert);

    public void onError(String errorMsg);

}
