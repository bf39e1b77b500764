package orders;

import app.message.FixMessage;
import app.message.FixParser;
import app.message.MessageProxy;
import app.text.tags.FixTag;
import app.text.tags.FixTags;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import utils.CommonUtils2;

/**
 * Fields of the order and theirs registration.
 *
 * @see #parseOrders(app.message.MessageProxy)
 */
public class OrderFields {
  /**
   * Must stay declared above the constants: each OrderField constructor calls register during
   * class initialization, and a registry declared later would still be null then.
   */
  public static final Map<Integer, OrderField> registry = new HashMap<Integer, OrderField>(); // NOSONAR
  public static final OrderField ORDER_ID = new OrderField("order id", FixTags.ORDER_ID);
  public static final OrderField PARENT_ID = new OrderField("parent id", FixTags.PARENT_ID);
  public static final OrderField SIDE = new OrderField("side", FixTags.SIDE);
  public static final OrderField SIZE = new OrderField("size", FixTags.SIZE);
  public static final OrderField SYMBOL = new OrderField("symbol", FixTags.SYMBOL);
  public static final OrderField CONIDEX = new OrderField("conidex", FixTags.CONIDEX);
  public static final OrderField DESCRIPTION1 = new OrderField("description1", FixTags.DESCRIPTION1);
  public static final OrderField DESCRIPTION2 = new OrderField("description2", FixTags.DESCRIPTION2);
  public static final OrderField CONTRACT_SORT_KEY = new OrderField("contract_sort_key", FixTags.CONTRACT_SORT_KEY);
  public static final OrderField ORDER_DETAILS_SHORT = new OrderField("order_details_short", FixTags.ORDER_DETAILS_SHORT);
  public static final OrderField LISTING_EXCHANGE = new OrderField("listingExchange", FixTags.LISTING_EXCHANGE);
  public static final OrderField COMPANY = new OrderField("company", FixTags.COMPANY);
  public static final OrderField SECURITY_TYPE = new OrderField("security type", FixTags.SECURITY_TYPE);
  public static final OrderField DESCRIPTION = new OrderField("description", FixTags.DESCRIPTION);
  public static final OrderField ORDER_TIME = new OrderField("order time", FixTags.ORDER_TIME);
  public static final OrderField ORDER_ACTION = new OrderField("order action", FixTags.ORDER_ACTION);
  public static final OrderField ORDER_TYPE = new OrderField("order type", FixTags.ORDER_TYPE);
  public static final OrderField ORDER_SUBTYPE = new OrderField("order subtype", FixTags.ORDER_SUBTYPE);
  public static final OrderField CUM_FILL = new OrderField("cum fill", FixTags.CUM_FILL);
  public static final OrderField FG_COLOR = new OrderField("fg color", FixTags.FG_COLOR);
  public static final OrderField BG_COLOR = new OrderField("bg color", FixTags.BG_COLOR);
  public static final OrderField AVAIL_CHART_PERIODS = new OrderField("avail chart periods", FixTags.AVAIL_CHART_PERIODS);
  public static final OrderField AVG_PRICE = new OrderField("avg price", FixTags.AVG_PRICE);
  public static final OrderField LAST_PRICE = new OrderField("last price", FixTags.LAST_PRICE);
  /**
   * Shares the display name "last price" with LAST_PRICE; the registry is keyed by getCode(), so
   * the name plays no part in lookup.
   */
  public static final OrderField LAST_PRICE_VALUE = new OrderField("last price", FixTags.LAST_PRICE_VALUE);
  public static final OrderField ORDER_STATUS = new OrderField("order status", FixTags.ORDER_STATUS);
  public static final OrderField HALTED_CONTRACT = new OrderField("halted contract", FixTags.HALTED_CONTRACT);
  public static final OrderField DESCRIPTION4 = new OrderField("description4", FixTags.DESCRIPTION4);
  public static final OrderField BID_PRICE = new OrderField("bid_price", FixTags.BID_PRICE);
  public static final OrderField ASK_PRICE = new OrderField("ask_price", FixTags.ASK_PRICE);
  public static final OrderField MARKET_DATA_AVAILABILITY = new OrderField("market_data_availability", FixTags.MARKET_DATA_AVAILABILITY);
  public static final OrderField PRICE_RENDERING_HINT = new OrderField("price_rendering_hint", FixTags.PRICE_RENDERING_HINT);
  public static final OrderField OI_ORDER_ACTION = new OrderField("oi_order_action", FixTags.OI_ORDER_ACTION);
  public static final OrderField EXIT_STRATEGY_TOOL_AVAILABILITY =
      new OrderField("exit_strategy_tool_availability", FixTags.EXIT_STRATEGY_TOOL_AVAILABILITY);
  public static final OrderField IS_EVENT_TRADING = new OrderField("is_event_trading", FixTags.IS_EVENT_TRADING);
  public static final OrderField MFUND_BUY_LEG_CONIDEX = new OrderField("mfund_buy_leg_conidex", FixTags.MFUND_BUY_LEG_CONIDEX);
  public static final OrderField MFUND_BUY_LEG_SYMBOL = new OrderField("mfund_buy_leg_symbol", FixTags.MFUND_BUY_LEG_SYMBOL);

  /**
   * Adds {@link OrderField} to {@link #registry}, where it could be requested.
   */
  public static void register(OrderField field) {
    // A field registered later with the same code replaces the earlier one.
    registry.put(field.getCode(), field);
  }

  /**
   * Splits the column values of the message into one {@link FixMessage} per order.
   * Registered fields are parsed by their {@link OrderField}, all others by their tag description.
   */
  public static List<FixMessage> parseOrders(MessageProxy message) {
    // A quick scan for the ORDER_ID tag; without it the message gives an empty list and no full
    // parse is done.
    boolean msgHasOrders = !CommonUtils2.isEmptyCollection(FixParser.parseByTag(FixTags.ORDER_ID.getId(), message.getMessage()));
    if (!msgHasOrders) {
      return new ArrayList<FixMessage>();
    }

    List<FixMessage> result = new ArrayList<FixMessage>();
    // Maps each column id to its values, one entry per order.
    Hashtable<Integer, List<String>> parsedMessage = FixParser.parseToMap(message.getMessage());
    for (Integer columnId : parsedMessage.keySet()) {
      List<String> values = parsedMessage.get(columnId);
      if (values == null) {
        continue;
      }

      int valuesSize = values.size();
      // Example: columns 1 → [a, b] and 2 → [c, d] give two messages, {1=a, 2=c} and {1=b, 2=d}.
      for (int orderInd = 0; orderInd < valuesSize; orderInd++) {
        final FixMessage m;
        // A message is created the first time any column reaches that index; a column shorter than
        // others leaves the later messages without that field. Hashtable key order is unspecified,
        // so the order of fields within a message can vary.
        boolean alreadyThere = result.size() >= orderInd + 1;
        if (!alreadyThere) {
          m = new FixMessage("");
          result.add(m);
        } else {
          m = result.get(orderInd);
        }
        String value = values.get(orderInd);
        FixTag parsedTag;
        OrderField field = registry.get(columnId);
        // A null parsed tag from any of the three lookups drops that value without an error.
        if (field != null) { //approved field
          parsedTag = field.findRecord(value);
        } else {
          FixTags.FixTagDescription column = FixTags.lookupTag(columnId);
          if (column != null) {
            parsedTag = column.parseValue(value);
          } else {
            FixTags.StringTag columnTag = FixTags.fromColumnDescriptor(columnId);
            parsedTag = columnTag != null ? columnTag.parseValue(value) : null;
          }
        }
        if (parsedTag != null) {
          m.addField(parsedTag);
        }
      }
    }

    return result;
  }
}
