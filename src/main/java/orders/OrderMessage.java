package orders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.message.FixFieldMap;
import app.message.FixMessage;
import app.message.MessageProxy;
import app.text.tags.FixTags;
import utils.CommonUtils2;
import utils.StringList;
import utils.StringUtils;

/**
 * A message about an order that the user must answer: the server's question (its message ids,
 * text and options), or the user's answer to it, which writeTo puts into the message sent back.
 */
public class OrderMessage {
  /** Separates the items of a list sent in one field (message ids, options). */
  public static final String LIST_SEPARATOR = ";";
  /**
   * The type of the order submit message: no message type is named for it in the code; this one
   * is ours, a placeholder until the server's is known.
   */
  public static final String SUBMIT_TYPE = "Order";

  private final List<String> m_msgIds;
  private final List<String> m_aggrMsgIds = new ArrayList<>();
  private final List<String> m_parentOrderMsgIds = new ArrayList<>();
  private final List<String> m_buttonIds = new ArrayList<>();
  private final StringList m_options = new StringList();
  private final Long m_orderId;
  private final String m_text;
  private final boolean m_cancellable;
  private final String m_answer;
  private final List<String> m_selectedOptions;

  /** The server's question about an order. */
  public OrderMessage(MessageProxy proxy) {
    FixFieldMap fields = proxy.getParsedMessage();
    m_msgIds = split(FixTags.messageIdTag.readFrom2(fields));
    m_text = FixTags.ORDER_MESSAGE.readFrom2(fields);
    m_orderId = FixTags.ORDER_ID.readValue(fields);
    m_cancellable = !FixTags.CANNOT_CANCEL_ORDER.isTrue(fields);
    m_options.addAll(split(FixTags.MESSAGE_OPTIONS.readFrom2(fields)));
    m_answer = null;
    m_selectedOptions = Collections.emptyList();
  }

  /** The user's answer: the button pressed and the options checked in the dialog. */
  public OrderMessage(List<String> msgIds, Long orderId, String answer, List<String> selectedOptions) {
    m_msgIds = msgIds != null ? msgIds : Collections.<String>emptyList();
    m_orderId = orderId;
    m_answer = answer;
    m_selectedOptions = selectedOptions != null ? selectedOptions : Collections.<String>emptyList();
    m_text = null;
    m_cancellable = false;
  }

  /**
   * The order submit message (Control.sendOrderWithDetails): the order as XML, the order action,
   * the capabilities the submit requires, where it comes from and whether it goes primarily
   * through the gateway; null values are left out. Its type and tags are placeholders until the
   * server's are known.
   */
  public static FixMessage create(String orderXml, char orderAction, org.json.JSONObject mandatoryCapabilities,
      feed.SourceInfo sourceInfo, Boolean primaryViaGateway) {
    FixMessage message = new FixMessage(SUBMIT_TYPE);
    message.addNewId();
    message.addField(FixTags.ORDER_XML.create(orderXml));
    message.addField(FixTags.ORDER_ACTION.create(String.valueOf(orderAction)));
    if (mandatoryCapabilities != null) {
      message.addField(FixTags.MANDATORY_CAPABILITIES.create(mandatoryCapabilities.toString()));
    }
    if (sourceInfo != null) {
      message.addField(FixTags.SOURCE.create(sourceInfo.getSource()));
    }
    if (primaryViaGateway != null) {
      message.addField(FixTags.PRIMARY_VIA_GATEWAY.create(primaryViaGateway));
    }
    return message;
  }

  private static List<String> split(String value) {
    return CommonUtils2.isNotEmpty(value) ? StringUtils.split(value, LIST_SEPARATOR) : new ArrayList<String>();
  }

  /** Writes the answer into the message sent back to the server. */
  public void writeTo(FixMessage message) {
    message.addField(FixTags.messageIdTag.create(CommonUtils2.joinList(m_msgIds, LIST_SEPARATOR)));
    if (m_orderId != null) {
      message.addField(FixTags.ORDER_ID.create(m_orderId));
    }
    message.addField(FixTags.MESSAGE_OPTIONS.create(m_answer));
    if (!m_selectedOptions.isEmpty()) {
      message.addField(FixTags.optionValuesTag.create(CommonUtils2.joinList(m_selectedOptions, LIST_SEPARATOR)));
    }
  }

  public List<String> getMsgIds() {
    return m_msgIds;
  }

  public List<String> getAggrMsgIds() {
    return m_aggrMsgIds;
  }

  public List<String> getParentOrderMsgIds() {
    return m_parentOrderMsgIds;
  }

  public List<String> getButtonIds() {
    return m_buttonIds;
  }

  public StringList getOptions() {
    return m_options;
  }

  public String getText() {
    return m_text;
  }

  public boolean isCancellable() {
    return m_cancellable;
  }

  /** The dialog closes on any answer unless the server offers no option to answer with. */
  public boolean isCloseDialog() {
    return !m_options.isEmpty();
  }

  public Long getOrderId() {
    return m_orderId;
  }
}
