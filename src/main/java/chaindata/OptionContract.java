package chaindata;

import control.OrderSide;

/**
 * One side (call or put) of one strike row of the option chain: the quote values its cells show
 * and the order side of the combo leg that holds it.
 */
public class OptionContract {
    private final String m_strike;
    private String m_conidEx;
    private OrderSide m_orderSide = OrderSide.NONE;
    private boolean m_restricted;
    private String m_expiryText;
    private String m_leftValue;
    private String m_rightValue;
    private String m_change;
    private String m_percentChange;
    private String m_netChange;
    private String m_close;
    private String m_low;
    private String m_high;
    private String m_ask;
    private String m_last;
    private String m_bid;
    private String m_volume;
    private String m_openInterest;
    private String m_impliedVol;
    private String m_delta;
    private String m_vega;
    private Double m_theta;

    public OptionContract(String strike) {
        m_strike = strike;
    }

    public String getStrike() {
        return m_strike;
    }

    /**
     * Blank until the chain logic has resolved the contract of this side.
     */
    public String getConidEx() {
        return m_conidEx;
    }

    public void setConidEx(String conidEx) {
        m_conidEx = conidEx;
    }

    /**
     * NONE while no combo leg holds this contract.
     */
    public OrderSide getOrderSide() {
        return m_orderSide;
    }

    void setOrderSide(OrderSide side) {
        m_orderSide = side;
    }

    public boolean isRestricted() {
        return m_restricted;
    }

    public String getExpiryText() {
        return m_expiryText;
    }

    public String getLeftValue() {
        return m_leftValue;
    }

    public String getRightValue() {
        return m_rightValue;
    }

    public String change() {
        return m_change;
    }

    public void change(String change) {
        m_change = change;
    }

    public void percentChange(String percentChange) {
        m_percentChange = percentChange;
    }

    public void net(String netChange) {
        m_netChange = netChange;
    }

    public String close() {
        return m_close;
    }

    public void close(String close) {
        m_close = close;
    }

    public String low() {
        return m_low;
    }

    public void low(String low) {
        m_low = low;
    }

    public String high() {
        return m_high;
    }

    public void high(String high) {
        m_high = high;
    }

    public String ask() {
        return m_ask;
    }

    public void ask(String ask) {
        m_ask = ask;
    }

    public String last() {
        return m_last;
    }

    public void last(String last) {
        m_last = last;
    }

    public String bid() {
        return m_bid;
    }

    public void bid(String bid) {
        m_bid = bid;
    }

    public String volume() {
        return m_volume;
    }

    public void volume(String volume) {
        m_volume = volume;
    }

    public String openInterest() {
        return m_openInterest;
    }

    public void openInterest(String openInterest) {
        m_openInterest = openInterest;
    }

    public String impliedVol() {
        return m_impliedVol;
    }

    public void impliedVol(String impliedVol) {
        m_impliedVol = impliedVol;
    }

    public String delta() {
        return m_delta;
    }

    public void delta(String delta) {
        m_delta = delta;
    }

    public String vega() {
        return m_vega;
    }

    public void vega(String vega) {
        m_vega = vega;
    }

    public Double theta() {
        return m_theta;
    }

    public void theta(Double theta) {
        m_theta = theta;
    }

    @Override
    public String toString() {
        return "OptionContract[strike=" + m_strike + ", conidEx=" + m_conidEx + ", side=" + m_orderSide + "]";
    }
}
