package atws.shared.activity.orders;

import control.OrderSide;

import orders.OrderTypeToken;

/**
 * How a crypto order of one order type and side is entered: by cash amount or by quantity, and
 * whether the amount control is edited, only shown, or hidden. Order types without a rule hide the
 * amount.
 */
public enum CryptoDisplayRule {
    MARKET_BUY(OrderTypeToken.marketToken, OrderSide.BUY, true, ControlState.EDITABLE),
    MARKET_SELL(OrderTypeToken.marketToken, OrderSide.SELL, false, ControlState.READ_ONLY),
    LIMIT_BUY(OrderTypeToken.limitToken, OrderSide.BUY, false, ControlState.READ_ONLY),
    LIMIT_SELL(OrderTypeToken.limitToken, OrderSide.SELL, false, ControlState.READ_ONLY);

    /**
     * The state of the amount control.
     */
    public enum ControlState {
        EDITABLE,
        READ_ONLY,
        HIDDEN
    }

    private final OrderTypeToken m_orderType;
    private final OrderSide m_side;
    private final boolean m_amountMode;
    private final ControlState m_amountState;

    CryptoDisplayRule(OrderTypeToken orderType, OrderSide side, boolean amountMode, ControlState amountState) {
        m_orderType = orderType;
        m_side = side;
        m_amountMode = amountMode;
        m_amountState = amountState;
    }

    /**
     * @return the rule of the order type and side code, null when the pair has none
     */
    public static CryptoDisplayRule getByOrderTypeAndSide(OrderTypeToken orderType, char side) {
        for (CryptoDisplayRule rule : values()) {
            if (rule.m_orderType.equals(orderType) && rule.m_side.code() == side) {
                return rule;
            }
        }
        return null;
    }

    /** A missing state counts as hidden. */
    public static boolean isHidden(ControlState state) {
        return state == null || state == ControlState.HIDDEN;
    }

    /** True when the order is entered as a cash amount instead of a quantity. */
    public boolean isAmountMode() {
        return m_amountMode;
    }

    public ControlState getAmountState() {
        return m_amountState;
    }
}
