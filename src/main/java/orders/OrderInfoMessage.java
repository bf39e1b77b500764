package orders;

import account.AllocationAccount;
import app.message.FixMessage;
import app.text.tags.FixTags;

/**
 * Asks for what the server knows of one order of an account; the reply goes to an OrdersCallback.
 */
public class OrderInfoMessage extends FixMessage {
  /** No message type is named for this request in the code; this one is ours. */
  public static final String TYPE = "OrderInfo";

  public OrderInfoMessage() {
    super(TYPE);
  }

  /** A null account sends a null account code, as OrderRequest does. */
  public static OrderInfoMessage create(String orderId, AllocationAccount account) {
    OrderInfoMessage message = new OrderInfoMessage();
    message.addNewId();
    message.addField(FixTags.ORDER_ID.parseValue(orderId));
    message.addField(FixTags.ACCOUNT_CODE.create(account != null ? account.getAccountNumber() : null));
    return message;
  }
}
