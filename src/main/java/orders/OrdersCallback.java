/*
 * Adapts one RequestCallback delivery to an OrderQueryListener, parsing a response as AlgoConfigs.
 */
package orders;

import app.message.MessageProxy;
import request.RequestCallback;

/**
 * Passes a single response to the listener and then releases it.
 */
public class OrdersCallback extends RequestCallback {

  public OrderQueryListener listener;

  public OrdersCallback(OrderQueryListener listener) {
    this.listener = listener;
  }

  @Override
  public void onError(String error) {
    listener.onError(error);
    // The listener is dropped after one delivery, so each callback handles a single response or
    // error.
    this.listener = null;
  }

  @Override
  public void onResponse(final MessageProxy message) {
    // The whole response is parsed into AlgoConfigs before the listener sees it.
    AlgoConfigs orderResponse = AlgoConfigs.fromMessage(message);
    listener.onOrderResponse(orderResponse);
    listener = null;
  }
}
