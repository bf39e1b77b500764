package orders;

import control.OrderSide;
import trade.Trade;

/**
 * The values of one order as the order entry screens read them, whatever their source: an order
 * the server knows, a new one, or a trade whose order is copied.
 */
public interface OrderData {
  Object getAccount();

  Object getSide();

  Object getQuantity();

  Object getOrderType();

  Object getLimitPrice();

  Object getStopPrice();

  Object getTimeInForce();

  Object getDisplaySize();

  Object getStatus();

  String getStatusText();

  Object getErrorStatus();

  Object getTextColor();

  Object getBackgroundColor();

  String getOrderRef();

  String getOcaGroup();

  String getAlgorithm();

  Long getOrderId();

  String getNote();

  Object getAttribute();

  Object getTargetPrice();

  Object getStopType();

  Object getStopLimitPrice();

  Object getProfitTakerTif();

  Object getProfitTakerPrimaryFlag();

  Object getProfitTakerSecondaryFlag();

  Object getProfitTakerStatus();

  Object getStopLossTif();

  Object getStopLossPrimaryFlag();

  Object getStopLossSecondaryFlag();

  Object getStopLossStatus();

  Object getTimestamp();

  Object getExpiry();

  boolean isLocked();

  Object getLockedFields();

  Object getPresetsLoaded();

  Object getPresetAppliedHidden();

  boolean isValid();

  boolean hasData();

  boolean isCancellable();

  boolean isModifiable();

  Double adjustQuantity(Double quantity);

  /** Order data saved from a screen's own state rather than read from the server. */
  interface Snapshot extends OrderData {
  }

  /**
   * A trade seen as an order, so that the order can be placed again: its account, side, size and
   * price.
   */
  class TradeOrder extends Order {
    public TradeOrder(Trade trade, OrderRulesResponse rules) {
      super(rules);
      put(ACCOUNT, trade.getAccount());
      put(SIDE, trade.getSide());
      put(QUANTITY, trade.getQuantity());
      put(LIMIT_PRICE, trade.getLastPrice());
      put(SYMBOL, trade.getSymbol());
      put(SEC_TYPE, trade.getSecType());
      put(CURRENCY, trade.getCurrency());
    }

    @Override
    public boolean isTracked() {
      return false;
    }

    /** A trade's copy needs no order rules: its side and size are enough to place it again. */
    @Override
    public boolean isValid() {
      return hasSide() && getQuantity() != null;
    }
  }

  /** What the simplified order entry can show. */
  final class SimplifiedRules {
    private SimplifiedRules() {
    }

    /** Simplified mode has no attached orders, no algo, only limit and market orders to buy or sell. */
    public static boolean isSupported(boolean attachedOrders, OrderType orderType, char side, String algoStrategy) {
      OrderTypeToken token = orderType != null ? orderType.getToken() : null;
      boolean simpleType = token == null || OrderTypeToken.limitToken.equals(token) || OrderTypeToken.marketToken.equals(token);
      boolean simpleSide = side == OrderSide.BUY.code() || side == OrderSide.SELL.code();
      return !attachedOrders && simpleType && simpleSide && (algoStrategy == null || algoStrategy.isEmpty());
    }
  }
}
