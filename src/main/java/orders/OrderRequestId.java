package orders;

/**
 * The id under which an order request was sent, kept to match the server's replies to it.
 */
public class OrderRequestId {
  public final String id;

  public OrderRequestId(String id) {
    this.id = id;
  }
}
