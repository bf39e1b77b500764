package orders;

import java.util.HashMap;
import java.util.Map;

import account.AllocationAccount;
import app.message.FixMessage;
import app.text.tags.FixTags;

/**
 * The fields of one order as the order entry screens read them: a new order built from the order
 * rules, or the settings of an order that the server already knows.
 */
public abstract class Order implements OrderData {
  public static final String ACCOUNT = "account";
  public static final String SIDE = "side";
  public static final String ORDER_ID = "orderId";
  public static final String PARENT_ORDER_ID = "parentOrderId";
  public static final String PERM_ID = "permId";
  public static final String ORDER_TYPE = "orderType";
  public static final String QUANTITY = "quantity";
  public static final String TOTAL_QUANTITY = "totalQuantity";
  public static final String FILLED_QUANTITY = "filledQuantity";
  public static final String QUANTITY_MODE = "quantityMode";
  public static final String CASH_QTY = "cashQty";
  public static final String LIMIT_PRICE = "limitPrice";
  public static final String STOP_PRICE = "stopPrice";
  public static final String AUX_PRICE = "auxPrice";
  public static final String PRICE_CAP = "priceCap";
  public static final String PERCENT_CHANGE = "percentChange";
  public static final String TRAILING_AMOUNT = "trailingAmount";
  public static final String TRAILING_UNIT = "trailingUnit";
  public static final String REL_OFFSET = "relOffset";
  public static final String REL_PRC_OFFSET = "relPrcOffset";
  public static final String TIF = "tif";
  public static final String OUTSIDE_RTH = "outsideRth";
  public static final String OVERNIGHT = "overnight";
  public static final String USE_PRICE_MANAGEMENT_ALGO = "usePriceManagementAlgo";
  public static final String DISPLAY_SIZE = "displaySize";
  public static final String ALLOCATION_METHOD = "allocationMethod";
  public static final String ALGORITHM = "algorithm";
  public static final String ALGO_PARAMS = "algoParams";
  public static final String ALGO_PRICE = "algoPrice";
  public static final String STRATEGY_ID = "strategyId";
  public static final String ATTACH_FLAGS = "attachFlags";
  public static final String MANUAL_ORDER_TIME = "manualOrderTime";
  public static final String ORDER_ORIGINATOR = "orderOriginator";
  public static final String CURRENCY = "currency";
  public static final String STATUS = "status";
  public static final String DECISION_MAKER = "decisionMaker";
  public static final String ORDER_REF = "orderRef";
  public static final String OCA_GROUP = "ocaGroup";
  public static final String OCA_TYPE = "ocaType";
  public static final String TRAIL_STOP_PRICE = "trailStopPrice";
  public static final String ATTACHED_TRAIL_STOP_PRICE = "attachedTrailStopPrice";
  public static final String PRIMARY_NAME = "primaryName";
  public static final String SECONDARY_NAME = "secondaryName";
  public static final String SYMBOL = "symbol";
  public static final String SEC_TYPE = "secType";
  public static final String DESCRIPTION = "description";
  public static final String CUSTOMER_DESCRIPTION = "customerDescription";
  public static final String DESCRIPTION_WITH_CONTRACT = "descriptionWithContract";
  public static final String STATUS_REASON = "statusReason";
  public static final String INITIAL_STATUS = "initialStatus";
  public static final String ORDER_TYPE_TEXT = "orderTypeText";
  public static final String ORDER_TYPES = "orderTypes";
  public static final String ORDER_TYPE_FILTER = "orderTypeFilter";
  public static final String COLOR = "color";
  public static final String TRANSMITTED = "transmitted";
  public static final String STATUS_TEXT = "statusText";
  public static final String ERROR_STATUS = "errorStatus";
  public static final String TEXT_COLOR = "textColor";
  public static final String BACKGROUND_COLOR = "backgroundColor";
  public static final String NOTE = "note";
  public static final String ATTRIBUTE = "attribute";
  public static final String TARGET_PRICE = "targetPrice";
  public static final String STOP_TYPE = "stopType";
  public static final String STOP_LIMIT_PRICE = "stopLimitPrice";
  public static final String PROFIT_TAKER_TIF = "profitTakerTif";
  public static final String PROFIT_TAKER_PRIMARY_FLAG = "profitTakerPrimaryFlag";
  public static final String PROFIT_TAKER_SECONDARY_FLAG = "profitTakerSecondaryFlag";
  public static final String PROFIT_TAKER_STATUS = "profitTakerStatus";
  public static final String STOP_LOSS_TIF = "stopLossTif";
  public static final String STOP_LOSS_PRIMARY_FLAG = "stopLossPrimaryFlag";
  public static final String STOP_LOSS_SECONDARY_FLAG = "stopLossSecondaryFlag";
  public static final String STOP_LOSS_STATUS = "stopLossStatus";
  public static final String TIMESTAMP = "timestamp";
  public static final String EXPIRY = "expiry";
  public static final String LOCKED = "locked";
  public static final String LOCKED_FIELDS = "lockedFields";
  public static final String PRESETS_LOADED = "presetsLoaded";
  public static final String PRESET_APPLIED_HIDDEN = "presetAppliedHidden";
  /**
   * Whether the order entry asks for the option performance fields; absent counts as off. Nothing
   * sets it yet.
   */
  public static final String OPT_PERF_ENABLED = "optPerfEnabled";
  /** The market data availability of the order's contract. Nothing sets it yet. */
  public static final String MARKET_DATA_AVAILABILITY = "marketDataAvailability";

  private final Map<String, Object> m_values = new HashMap<>();
  private OrderRulesResponse m_rules;

  protected Order(OrderRulesResponse rules) {
    m_rules = rules;
  }

  public final Object get(String key) {
    return m_values.get(key);
  }

  public final void put(String key, Object value) {
    if (value == null) {
      m_values.remove(key);
    } else {
      m_values.put(key, value);
    }
  }

  public final boolean has(String key) {
    return m_values.get(key) != null;
  }

  public OrderRulesResponse getRules() {
    return m_rules;
  }

  protected void setRules(OrderRulesResponse rules) {
    m_rules = rules;
  }

  /** A new order is not yet known to the server; a tracked one has an order id. */
  public abstract boolean isTracked();

  /** True while an order known to the server is being edited. */
  public boolean isModifying() {
    return isTracked() && OrderStatusChecker.isActive(getStatus());
  }

  public boolean hasData() {
    return !m_values.isEmpty();
  }

  public boolean isValid() {
    return m_rules != null && hasData();
  }

  public boolean hasStatus() {
    return has(STATUS);
  }

  public boolean hasSide() {
    return has(SIDE);
  }

  public Object getAccount() {
    return get(ACCOUNT);
  }

  public Object getSide() {
    return get(SIDE);
  }

  public Long getOrderId() {
    Object id = get(ORDER_ID);
    return id instanceof Number ? ((Number) id).longValue() : null;
  }

  public String getParentOrderId() {
    Object id = get(PARENT_ORDER_ID);
    return id != null ? id.toString() : null;
  }

  public Object getOrderType() {
    return get(ORDER_TYPE);
  }

  public Object getQuantity() {
    return get(QUANTITY);
  }

  public Object getTotalQuantity() {
    Object total = get(TOTAL_QUANTITY);
    return total != null ? total : getQuantity();
  }

  public Object getFilledQuantity() {
    return get(FILLED_QUANTITY);
  }

  public Object getQuantityMode() {
    return get(QUANTITY_MODE);
  }

  public boolean isCashQuantity() {
    return Boolean.TRUE.equals(get(CASH_QTY));
  }

  public Object getLimitPrice() {
    return get(LIMIT_PRICE);
  }

  public Object getStopPrice() {
    return get(STOP_PRICE);
  }

  public Object getAuxPrice() {
    return get(AUX_PRICE);
  }

  public Object getPriceCap() {
    return get(PRICE_CAP);
  }

  public Object getPercentChange() {
    return get(PERCENT_CHANGE);
  }

  public Number getTrailingAmount() {
    return (Number) get(TRAILING_AMOUNT);
  }

  public Object getTrailingUnit() {
    return get(TRAILING_UNIT);
  }

  public Object getRelOffset() {
    return get(REL_OFFSET);
  }

  public Object getRelPrcOffset() {
    return get(REL_PRC_OFFSET);
  }

  public Object getTimeInForce() {
    return get(TIF);
  }

  public Object getOutsideRth() {
    return get(OUTSIDE_RTH);
  }

  public Boolean isOvernight() {
    return (Boolean) get(OVERNIGHT);
  }

  public Object getUsePriceManagementAlgo() {
    return get(USE_PRICE_MANAGEMENT_ALGO);
  }

  public Object getDisplaySize() {
    return get(DISPLAY_SIZE);
  }

  public Object getAllocationMethod() {
    return get(ALLOCATION_METHOD);
  }

  public String getAlgorithm() {
    Object algo = get(ALGORITHM);
    return algo != null ? algo.toString() : null;
  }

  public boolean isAlgo() {
    return getAlgorithm() != null && !getAlgorithm().isEmpty();
  }

  /** The algo parameters as the server sends them, or null where they are held as a map. */
  public String getAlgoParamsString() {
    Object params = get(ALGO_PARAMS);
    return params instanceof String ? (String) params : null;
  }

  public Object getAlgoParamsObject() {
    return get(ALGO_PARAMS);
  }

  public String getStrategyId() {
    Object id = get(STRATEGY_ID);
    return id != null ? id.toString() : null;
  }

  public Integer getAttachFlags() {
    return (Integer) get(ATTACH_FLAGS);
  }

  public Object getManualOrderTime() {
    return get(MANUAL_ORDER_TIME);
  }

  public Object getOrderOriginator() {
    return get(ORDER_ORIGINATOR);
  }

  public String currency() {
    Object currency = get(CURRENCY);
    return currency != null ? currency.toString() : null;
  }

  public Object getStatus() {
    return get(STATUS);
  }

  public String getStatusText() {
    return stringOf(get(STATUS_TEXT));
  }

  public Object getErrorStatus() {
    return get(ERROR_STATUS);
  }

  public Object getTextColor() {
    return get(TEXT_COLOR);
  }

  public Object getBackgroundColor() {
    return get(BACKGROUND_COLOR);
  }

  public String getNote() {
    return stringOf(get(NOTE));
  }

  public Object getAttribute() {
    return get(ATTRIBUTE);
  }

  public Object getTargetPrice() {
    return get(TARGET_PRICE);
  }

  public Object getStopType() {
    return get(STOP_TYPE);
  }

  public Object getStopLimitPrice() {
    return get(STOP_LIMIT_PRICE);
  }

  public Object getProfitTakerTif() {
    return get(PROFIT_TAKER_TIF);
  }

  public Object getProfitTakerPrimaryFlag() {
    return get(PROFIT_TAKER_PRIMARY_FLAG);
  }

  public Object getProfitTakerSecondaryFlag() {
    return get(PROFIT_TAKER_SECONDARY_FLAG);
  }

  public Object getProfitTakerStatus() {
    return get(PROFIT_TAKER_STATUS);
  }

  public Object getStopLossTif() {
    return get(STOP_LOSS_TIF);
  }

  public Object getStopLossPrimaryFlag() {
    return get(STOP_LOSS_PRIMARY_FLAG);
  }

  public Object getStopLossSecondaryFlag() {
    return get(STOP_LOSS_SECONDARY_FLAG);
  }

  public Object getStopLossStatus() {
    return get(STOP_LOSS_STATUS);
  }

  public Object getTimestamp() {
    return get(TIMESTAMP);
  }

  public Object getExpiry() {
    return get(EXPIRY);
  }

  public boolean isLocked() {
    return Boolean.TRUE.equals(get(LOCKED));
  }

  public Object getLockedFields() {
    return get(LOCKED_FIELDS);
  }

  public Object getPresetsLoaded() {
    return get(PRESETS_LOADED);
  }

  public Object getPresetAppliedHidden() {
    return get(PRESET_APPLIED_HIDDEN);
  }

  public Object getDecisionMaker() {
    return get(DECISION_MAKER);
  }

  public Object initialStatus() {
    return get(INITIAL_STATUS);
  }

  public boolean isActive() {
    return OrderStatusChecker.isActive(getStatus());
  }

  public boolean isCancellable() {
    return isTracked() && OrderStatusChecker.isCancellable(stringOf(getStatus()));
  }

  /** A new order, or a tracked one that still works at the server, may be changed. */
  public boolean isEditable() {
    return !isTracked() || isActive();
  }

  public boolean isModifiable() {
    return isTracked() && isEditable();
  }

  public boolean isTransmitted() {
    return Boolean.TRUE.equals(get(TRANSMITTED)) || isTracked();
  }

  public boolean hasOrderId() {
    return getOrderId() != null;
  }

  public Object getPermId() {
    return get(PERM_ID);
  }

  public Object getTokenValue() {
    Object type = getOrderType();
    return type instanceof OrderType ? ((OrderType) type).getToken() : type;
  }

  public String orderTypeText() {
    Object text = get(ORDER_TYPE_TEXT);
    return text != null ? text.toString() : null;
  }

  public boolean hasLimit() {
    return has(LIMIT_PRICE);
  }

  public String getOrderRef() {
    return stringOf(get(ORDER_REF));
  }

  public String getOcaGroup() {
    return stringOf(get(OCA_GROUP));
  }

  public String getOcaType() {
    return stringOf(get(OCA_TYPE));
  }

  public Object algoPrice() {
    return get(ALGO_PRICE);
  }

  public Number getTrailStopPrice() {
    return (Number) get(TRAIL_STOP_PRICE);
  }

  public Number getAttachedTrailStopPrice() {
    return (Number) get(ATTACHED_TRAIL_STOP_PRICE);
  }

  public String getPrimaryName() {
    return stringOf(get(PRIMARY_NAME));
  }

  public String getSecondaryName() {
    return stringOf(get(SECONDARY_NAME));
  }

  public String symbol() {
    return stringOf(get(SYMBOL));
  }

  public String getSecTypeCode() {
    return stringOf(get(SEC_TYPE));
  }

  /** Null when the order entry set no option performance choice. */
  public Boolean getOptPerfEnabled() {
    return (Boolean) get(OPT_PERF_ENABLED);
  }

  /** The secondary name wins when it is non-empty, as for a record. */
  public String getPreferredDisplayName() {
    String secondaryName = getSecondaryName();
    return secondaryName != null && !secondaryName.isEmpty() ? secondaryName : getPrimaryName();
  }

  /** The market data availability code of the order's contract, null when none is known. */
  public String getMarketDataAvailability() {
    return stringOf(get(MARKET_DATA_AVAILABILITY));
  }

  public String description() {
    return stringOf(get(DESCRIPTION));
  }

  public String customerDescription() {
    return stringOf(get(CUSTOMER_DESCRIPTION));
  }

  public String orderDescriptionWithContract() {
    return stringOf(get(DESCRIPTION_WITH_CONTRACT));
  }

  public String statusReason() {
    return stringOf(get(STATUS_REASON));
  }

  /** Size and fills as shown on the post-trade screen: "filled/total". */
  public String sizeAndFills() {
    Object total = getTotalQuantity();
    if (total == null) {
      return null;
    }
    Object filled = getFilledQuantity();
    return (filled != null ? filled : 0) + "/" + total;
  }

  public String getOrderTypes() {
    return stringOf(get(ORDER_TYPES));
  }

  public String getOrderTypeFilter() {
    return stringOf(get(ORDER_TYPE_FILTER));
  }

  public Object getColorValue() {
    return get(COLOR);
  }

  /** A quantity in whole units where the rules allow no fractions. */
  public Double adjustQuantity(Double quantity) {
    if (quantity == null || m_rules == null || m_rules.fractionalSizesAllowed || isCashQuantity()) {
      return quantity;
    }
    return Math.floor(quantity);
  }

  private static String stringOf(Object value) {
    return value != null ? value.toString() : null;
  }

  /** A child order (an attached one) is not offered for the post-trade flow. */
  public boolean supportsLorreVik() {
    return isTracked() && getParentOrderId() == null;
  }

  /**
   * An order that the user enters: its fields start from the order rules and the values that the
   * order entry was opened with.
   */
  public static class NewOrder extends Order {
    public NewOrder(OrderRulesResponse rules, Map<String, Object> params, char side, boolean costReport, AllocationAccount account, String orderType) {
      super(rules);
      if (rules != null) {
        put(LIMIT_PRICE, rules.getLimitPrice());
        put(STOP_PRICE, rules.stopPrice);
        put(QUANTITY, rules.getOrderSize());
      }
      if (params != null) {
        for (Map.Entry<String, Object> e : params.entrySet()) {
          put(e.getKey(), e.getValue());
        }
      }
      put(SIDE, side);
      put(ACCOUNT, account);
      if (orderType != null) {
        put(ORDER_TYPE, new OrderType(orderType));
      }
      // A cost report order is only previewed, so it is never sent as a cash quantity order.
      if (costReport) {
        put(CASH_QTY, Boolean.FALSE);
      }
    }

    @Override
    public boolean isTracked() {
      return false;
    }
  }

  /**
   * The settings of an order that the server knows, read from its order message.
   */
  public static class OrderSettings extends Order {
    private final String m_statusCode;

    public OrderSettings(OrderRulesResponse rules, FixMessage m) {
      super(rules);
      put(ORDER_ID, FixTags.ORDER_ID.getFrom(m));
      put(PARENT_ORDER_ID, FixTags.PARENT_ID.getFrom(m));
      put(ACCOUNT, FixTags.ACCOUNT.getFrom(m));
      put(SIDE, FixTags.SIDE.getFrom(m));
      String orderType = FixTags.ORDER_TYPE.getFrom(m);
      put(ORDER_TYPE, orderType != null ? new OrderType(orderType) : null);
      put(ORDER_REF, FixTags.ORDER_REF.getFrom(m));
      put(QUANTITY, FixTags.SIZE.getFrom(m));
      put(TOTAL_QUANTITY, FixTags.TOTAL_SIZE.getFrom(m));
      put(LIMIT_PRICE, FixTags.LIMIT_PRICE_2.getFrom(m));
      put(STOP_PRICE, FixTags.STOP_PRICE_2.getFrom(m));
      put(TRAILING_AMOUNT, FixTags.TRAILING_AMOUNT.getFrom(m));
      put(TRAILING_UNIT, FixTags.TRAILING_AMOUNT_UNIT.getFrom(m));
      put(TIF, FixTags.TIF.getFrom(m));
      put(OUTSIDE_RTH, FixTags.OUTSIDE_RTH.getFrom(m));
      put(USE_PRICE_MANAGEMENT_ALGO, FixTags.USE_PRICE_MANAGEMENT_ALGO.getFrom(m));
      put(DISPLAY_SIZE, FixTags.DISPLAY_SIZE.getFrom(m));
      put(ALLOCATION_METHOD, FixTags.ALLOCATION_METHOD.getFrom(m));
      put(ALGORITHM, FixTags.ALGO_STRATEGY.getFrom(m));
      put(ALGO_PARAMS, FixTags.ALGO_STRATEGY_PARAMS.getFrom(m));
      put(ALGO_PRICE, FixTags.ALGO_PRICE.getFrom(m));
      put(STRATEGY_ID, FixTags.STRATEGY_ID.getFrom(m));
      put(ATTACH_FLAGS, FixTags.ATTACH_ORDER_TYPES.getFrom(m));
      put(MANUAL_ORDER_TIME, FixTags.MANUAL_ORDER_TIME.getFrom(m));
      put(ORDER_ORIGINATOR, FixTags.ORDER_ORIGIN.getFrom(m));
      put(CURRENCY, FixTags.CURRENCY.getFrom(m));
      put(CASH_QTY, FixTags.CASH_QTY_ENABLED.getFrom(m));
      put(STATUS, FixTags.ORDER_STATUS.getFrom(m));
      m_statusCode = FixTags.STATUS_CODE.getFrom(m);
      put(STATUS_TEXT, FixTags.STATUS.getFrom(m));
      put(DESCRIPTION_WITH_CONTRACT, FixTags.ORDER_DESCRIPTION_WITH_CONTRACT.getFrom(m));
      put(TEXT_COLOR, FixTags.FG_COLOR.getFrom(m));
      put(BACKGROUND_COLOR, FixTags.BG_COLOR.getFrom(m));
      put(NOTE, FixTags.NOTE.getFrom(m));
      put(LOCKED, FixTags.LOCKED.getFrom(m));
      put(EXPIRY, FixTags.EXPIRE_TIME.getFrom(m));
      put(TIMESTAMP, FixTags.TIMESTAMP.getFrom(m));
    }

    @Override
    public boolean isTracked() {
      return getOrderId() != null;
    }

    public void updateRules(OrderRulesResponse rules) {
      setRules(rules);
    }

    public String getStatusCode() {
      return m_statusCode;
    }
  }
}
