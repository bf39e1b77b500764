package i8;

/** Hears that the server took an order; the id is null when the order was cancelled. */
public interface OrderResponseListener {

  void onOrderSubmitted(String orderId);
}
