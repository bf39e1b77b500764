package orders;

import app.contract3.ComboContract;
import app.message.FixFieldMap;
import app.message.FixMessage;
import app.message.MessageProxy;
import app.text.tags.FixTags;

/**
 * Cancel order request ("F") and the server's reply to it: the order ids that could not be
 * cancelled come back in the failure list.
 */
public class OrderErrorResponse extends FixMessage {
  public OrderErrorResponse() {
    super("F");
  }

  /**
   * Cancels one order, or with order id -1 every order of the account; a contract limits the
   * cancel to that contract. A null cancel time cancels now.
   */
  public static OrderErrorResponse create(String account, Long orderId, ComboContract contract, Long cancelTime) {
    OrderErrorResponse m = new OrderErrorResponse();
    m.addNewId();
    if (account != null) {
      m.addField(FixTags.ACCOUNT.create(account));
    }
    if (orderId != null) {
      m.addField(FixTags.ORDER_ID.create(orderId));
    }
    if (contract != null) {
      m.addField(FixTags.CONIDEX.create(contract.getUniqueKey()));
    }
    if (cancelTime != null) {
      m.addField(FixTags.MANUAL_ORDER_CANCEL_TIME.create(cancelTime));
    }
    return m;
  }

  /** The reply to a cancel request. */
  public OrderErrorResponse(MessageProxy proxy) {
    this();
    FixFieldMap fl = proxy.getParsedMessage();
    addField(FixTags.ORDER_ID.create(FixTags.ORDER_ID.readValue(fl)));
    addField(FixTags.FAILURE_LIST.create(FixTags.FAILURE_LIST.readFrom2(fl)));
    addField(FixTags.ORDER_MESSAGE.create(FixTags.ORDER_MESSAGE.readFrom2(fl)));
    addField(FixTags.ERROR_TEXT.create(FixTags.ERROR_TEXT.readFrom2(fl)));
  }

  public String getOrderId() {
    Long id = FixTags.ORDER_ID.getFrom(this);
    return id != null ? id.toString() : null;
  }

  public String getFailureList() {
    return FixTags.FAILURE_LIST.getFrom(this);
  }

  public String getMessage() {
    return FixTags.ORDER_MESSAGE.getFrom(this);
  }

  public String getErrorMessage() {
    return FixTags.ERROR_TEXT.getFrom(this);
  }
}
