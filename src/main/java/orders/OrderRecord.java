/*
 * Wraps one order message as a cache entry keyed by its order id, with getters and setters that
 * read or replace single tags in that message. The parent id is kept in its own field so that a
 * merge with a newer message lacking one does not lose it. The resolved description is computed
 * lazily and kept in a field.
 */
package orders;

import app.contract3.ComboContract;
import app.locale.LocalizedStrings;
import app.message.FixMessage;
import utils.CommonUtils2;
import app.text.tags.FixTags;
import control.Control;
import control.OrderSide;
import control.Record;
import control.RecordBase;
import utils.CacheEntry;
import utils.StringUtils;

public class OrderRecord extends CacheEntry<Long> {
  /**
   * Parsed from the message once; mergeWith replaces it only with a non-null parent id.
   */
  public Long m_parentId;
  /**
   * Cache for getResolvedDescription; mergeWith leaves it as it is.
   */
  public String m_description = null;

  public OrderRecord(final FixMessage m) {
    super(m);
    m_parentId = message != null ? parseKey(FixTags.PARENT_ID.getFrom(message)) : null;
  }

  /** The order id that the server gave; null while the order has none. */
  public Long getOrderId() {
    return message != null ? FixTags.ORDER_ID.getFrom(message) : null;
  }

  public String getStatus() {
    return message != null ? FixTags.ORDER_STATUS.getFrom(message) : null;
  }

  public Long getParentId() {
    return m_parentId;
  }

  @Override
  public void mergeWith(final CacheEntry e) {
    // The argument must be an OrderRecord, or the cast throws. The whole message is replaced, so
    // any tags missing from the newer message are gone afterwards, apart from the parent id.
    final Long parentId = ((OrderRecord) e).getParentId();
    if (parentId != null) {
      m_parentId = parentId;
    }
    setMessage(e.getMessage());
  }

  @Override
  public Long keyOf(final FixMessage m) {
    return FixTags.ORDER_ID.getFrom(m);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final CacheEntry that = (OrderRecord) o;
    // Compares by key alone; both records need a non-null key, as does hashCode.
    return getKey().equals(that.getKey());
  }

  @Override
  public int hashCode() {
    return getKey().hashCode();
  }

  @Override
  public Long nextKey() {
    // Keys generated here are positive longs from CommonUtils2.
    return CommonUtils2.nextPositiveLong();
  }

  public boolean hasParent() {
    return m_parentId != null;
  }

  public String getDescription2() {
    // Reads the MFUND_BUY_LEG_SYMBOL tag; getDescription2Text reads DESCRIPTION2.
    return FixTags.MFUND_BUY_LEG_SYMBOL.getFrom(message);
  }

  public String getAvgPrice() {
    return FixTags.AVG_PRICE.getFrom(message);
  }

  public String getOrderTime() {
    return FixTags.ORDER_TIME.getFrom(message);
  }

  public boolean hasNoSide() {
    return !OrderSide.of(getSide()).isValid();
  }

  public String getOrderType() {
    return FixTags.ORDER_TYPE.getFrom(message);
  }

  public void setOrderType(final String orderType) {
    // Unlike getOrderId, the setters call message without a null check, so they need a message.
    message.replaceField(FixTags.ORDER_TYPE.create(orderType));
  }

  public String getAsk() {
    return FixTags.ASK_PRICE_VALUE.getFrom(message);
  }

  public void setAskPrice(String askPrice) {
    message.replaceField(FixTags.ASK_PRICE_VALUE.create(askPrice));
  }

  /**
   * Return order subtype provided by server.
   */
  public String getOrderSubtype() {
    return FixTags.ORDER_SUBTYPE.getFrom(message);
  }

  public String getOrderDetailsShort() {
    return FixTags.ORDER_DETAILS_SHORT.getFrom(message);
  }

  public String getOrderStatusSymbol() {
    return FixTags.ORDER_STATUS.getFrom(message);
  }

  public String getFgColor() {
    return FixTags.FG_COLOR.getFrom(message);
  }

  public String getBgColor() {
    return FixTags.BG_COLOR.getFrom(message);
  }

  public String getOrderInfo() {
    return FixTags.ORDER_INFO.getFrom(message);
  }

  public String getListingExchange() {
    return FixTags.LISTING_EXCHANGE.getFrom(message);
  }

  public Character getSide() {
    return FixTags.SIDE.getFrom(message);
  }

  public void setSide(final Character side) {
    message.replaceField(FixTags.SIDE.create(side));
  }

  public String getSymbol() {
    return FixTags.SYMBOL.getFrom(message);
  }

  public String getConidex() {
    return FixTags.CONIDEX.getFrom(message);
  }

  public ComboContract getConidexKey() {
    final String s = FixTags.CONIDEX.getFrom(message);
    // Null or empty conidex text gives null; anything else is parsed into a new ComboContract on
    // each call.
    return CommonUtils2.isEmptyText(s) ? null : new ComboContract(s);
  }

  /** The contract id of the order's contract; null when the message has no contract key. */
  public Long getConid() {
    final ComboContract key = getConidexKey();
    return key == null ? null : Long.valueOf(key.getConId());
  }

  public int getPriceRenderingHint() {
    return FixTags.PRICE_RENDERING_HINT.getFrom(message);
  }

  public String getBoardLot() {
    return FixTags.BOARD_LOT.getFrom(message);
  }

  public void setBoardLot(final String boardLot) {
    message.replaceField(FixTags.BOARD_LOT.create(boardLot));
  }

  @Deprecated
  public String getDescriptionText() {
    // The contract key's symbol wins when pickNonEmpty finds it non-empty; otherwise the listing
    // exchange is used. getConidexKey parses twice here.
    return RecordBase.pickNonEmpty(getConidexKey() != null ? getConidexKey().getSymbol() : null, getListingExchange());
  }

  public String getMarketDataAvailability() {
    return FixTags.MARKET_DATA_AVAILABILITY.getFrom(message);
  }

  public Number getCumFill() {
    return FixTags.CUM_FILL_VALUE.getFrom(message);
  }

  public Number getSize() {
    return FixTags.SIZE.getFrom(message);
  }

  public Number cashQuantity() {
    return FixTags.CASH_QUANTITY.getFrom(message);
  }

  /** The size as plain text, or empty text when there is none. */
  public String sizeText() {
    Number size = getSize();
    // Example: a size of 100 is formatted through formatPlain from the double 100.0.
    return size != null ? OrderRulesResponse.formatPlain(size.doubleValue()) : "";
  }


  /** The price of the order (its limit price), as the server wrote it. */
  public String getPrice() {
    return FixTags.PRICE.getFrom(message);
  }

  public String getLastPriceText() {
    final String lastPriceText = FixTags.LAST_PRICE.getFrom(message);
    // Example: a halted order with empty last price text shows the translated halted string; a
    // halted order with a price shows the price as it is.
    return isHalted() && CommonUtils2.isEmptyText(lastPriceText) ? LocalizedStrings.translate(LocalizedStrings.halted) : lastPriceText;
  }

  public int getLastPriceValue() {
    final Integer lastPriceValue = FixTags.LAST_PRICE_VALUE.getFrom(message);
    return lastPriceValue != null ? lastPriceValue : 0; //zero is default value
  }

  public String getBidPriceText() {
    return FixTags.BID_PRICE.getFrom(message);
  }

  public String getAskPriceText() {
    return FixTags.ASK_PRICE.getFrom(message);
  }

  public String getAskPrice() {
    return getAskPriceText();
  }

  public String getSecurityType() {
    return FixTags.SECURITY_TYPE.getFrom(message);
  }

  public String getOrderDetailsLong() {
    return FixTags.ORDER_DETAILS_LONG.getFrom(message);
  }

  public String getOrderActionText() {
    return FixTags.ORDER_ACTION_TEXT.getFrom(message);
  }

  public String getCompany() {
    return FixTags.COMPANY_NAME.getFrom(message);
  }

  /**
   * This method returns combined description.
   */
  public String getResolvedDescription() {
    // Computed only while the cached text is empty and the allowed features are not live; in live
    // mode the field is returned unchanged.
    if (CommonUtils2.isEmptyText(m_description) && !Control.getInstance().getAllowedFeatures().isLive()) {
      m_description = StringUtils.extractShortDescription(getSecurityType(), FixTags.DESCRIPTION1.getFrom(message));
    }
    return m_description;
  }

  public String getDescription1() {
    // Reads the COMPANY tag, while getCompany reads COMPANY_NAME.
    return FixTags.COMPANY.getFrom(message);
  }

  public boolean isHalted() {
    final Long b = FixTags.HALTED_CONTRACT.getFrom(message);
    final long status = b != null ? b : 0L;
    // Example: 3 is neither 0 nor Long.MAX, and its low bit is set, so the contract is halted; 2
    // is not; a missing tag becomes 0, and 0 or Long.MAX never counts as halted.
    final boolean isNonBinaryStatus = !CommonUtils2.isZeroOrMaxLong(status);
    // the lowest bit marks a halted contract
    return isNonBinaryStatus && ((status & 0x1) != 0);
  }

  public String getAccount() {
    return FixTags.ACCOUNT.getFrom(message);
  }

  public String currency() {
    return FixTags.CURRENCY.getFrom(message);
  }

  public String impactPrimaryDescription() {
    return FixTags.IMPACT_ORDER_PRIMARY_DESCRIPTION.getFrom(message);
  }

  public String getUnderlying() {
    return FixTags.UNDERLYING.getFrom(message);
  }

  public String getExpiry() {
    return FixTags.EXPIRY.getFrom(message);
  }

  public String getDescription3() {
    return FixTags.DESCRIPTION3.getFrom(message);
  }

  public String getDescription4() {
    return FixTags.DESCRIPTION4_TEXT.getFrom(message);
  }

  public Number getFilledSize() {
    return FixTags.CUM_FILL.getFrom(message);
  }

  public boolean isMfundBuyLeg() {
    // Reads the IS_EVENT_TRADING tag with a default of false, while isEventTrading reads
    // EVENT_TRADING with a default of true.
    return CommonUtils2.booleanOrDefault(FixTags.IS_EVENT_TRADING.getFrom(message), false);
  }

  public boolean isEventTrading() {
    return CommonUtils2.booleanOrDefault(FixTags.EVENT_TRADING.getFrom(message), true);
  }

  public String getOptionDetail(int id) {
    // Raw field text by numeric tag id; null when there is no message.
    return message != null ? message.getFieldValue(id) : null;
  }

  public boolean isLorreVikAvailable() {
    return CommonUtils2.booleanOrDefault(FixTags.EXIT_STRATEGY_TOOL_AVAILABILITY.getFrom(message), true);
  }

  public String getPaxosName() {
    // Record.forcePaxosLabel replaces the message value with a fixed label; getPaxosSymbol does
    // the same with forceCryptoPaxos.
    return Record.forcePaxosLabel ? "PaXoS" : FixTags.PAXOS_NAME.getFrom(message);
  }

  public String getPaxosSymbol() {
    return Record.forceCryptoPaxos ? "CRYPTO_PAXOS" : FixTags.PAXOS_SYMBOL.getFrom(message);
  }

  public String getDescription1Text() {
    return FixTags.DESCRIPTION1.getFrom(message);
  }

  public String getDescription2Text() {
    return FixTags.DESCRIPTION2.getFrom(message);
  }

  public String getDescription3Text() {
    return FixTags.DESCRIPTION3_TEXT.getFrom(message);
  }

  public String getDescription4Text() {
    return FixTags.DESCRIPTION4.getFrom(message);
  }

  public String getContractSortKey() {
    return FixTags.CONTRACT_SORT_KEY.getFrom(message);
  }

  public String getOrderDescription() {
    return FixTags.DESCRIPTION.getFrom(message);
  }
}
