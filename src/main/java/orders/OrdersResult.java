/*
 * Wraps one batch of order updates: whether it is the last one, whether it is a snapshot, and the
 * orders split out by OrderFields.parseOrders.
 */
package orders;

import java.util.ArrayList;
import java.util.List;

import app.message.FixMessage;
import app.message.MessageProxy;
import app.text.tags.FixTags;

public class OrdersResult {
  public final List<FixMessage> orders = new ArrayList<FixMessage>();
  public final boolean last;
  /** Set when the batch is a full snapshot of the orders rather than an update. */
  public final boolean snapshot;

  public OrdersResult(MessageProxy message) {
    // Any END_MARKER value makes the batch the last one; only a missing marker gives false.
    last = FixTags.END_MARKER.readValue(message.getParsedMessage()) != null;
    // A missing or non-true SNAPSHOT value gives false.
    snapshot = Boolean.TRUE.equals(FixTags.SNAPSHOT.readValue(message.getParsedMessage()));
    addOrders(message);
  }

  public boolean isLast() {
    return last;
  }

  public boolean isSnapshot() {
    return snapshot;
  }

  public List<FixMessage> getOrders() {
    return orders;
  }

  /**
   * Appends, so calling it again adds more parsed orders to the same result.
   */
  public void addOrders(MessageProxy message) {
    orders.addAll(OrderFields.parseOrders(message));
  }
}
