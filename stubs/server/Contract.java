// A plain stand-in for the broker's server (not the real one): one contract of its state.
package server;

/** A contract that the stand-in trades: a stock, an option on a stock, a future, an FX pair or a bond. */
public final class Contract {
    private final int m_conid;
    private final String m_symbol;
    private final String m_secType;
    private final String m_exchange;
    private final String m_currency;
    private final String m_description;
    private final double m_basePrice;
    private final double m_tick;
    private final int m_underlyingConid;
    private final String m_expiry;
    private final double m_strike;
    private final String m_right;

    private Contract(int conid, String symbol, String secType, String exchange, String currency, String description,
            double basePrice, double tick, int underlyingConid, String expiry, double strike, String right) {
        m_conid = conid;
        m_symbol = symbol;
        m_secType = secType;
        m_exchange = exchange;
        m_currency = currency;
        m_description = description;
        m_basePrice = basePrice;
        m_tick = tick;
        m_underlyingConid = underlyingConid;
        m_expiry = expiry;
        m_strike = strike;
        m_right = right;
    }

    public static Contract stock(int conid, String symbol, String exchange, String currency, String description, double basePrice) {
        return new Contract(conid, symbol, "STK", exchange, currency, description, basePrice, 0.01, 0, null, 0, null);
    }

    /** An option on the stock; its base price is its time value, over the intrinsic value. */
    public static Contract option(int conid, Contract underlying, String expiry, double strike, String right, double timeValue) {
        String description = underlying.getSymbol() + " " + expiry + " " + strike + " " + right;
        return new Contract(conid, underlying.getSymbol(), "OPT", underlying.getExchange(), underlying.getCurrency(),
                description, timeValue, 0.01, underlying.getConid(), expiry, strike, right);
    }

    public static Contract future(int conid, String symbol, String exchange, String currency, String description,
            String expiry, double basePrice) {
        return new Contract(conid, symbol, "FUT", exchange, currency, description, basePrice, 0.25, 0, expiry, 0, null);
    }

    /** A bond (listed on SMART): its expiry is its maturity, yyyyMMdd. */
    public static Contract bond(int conid, String symbol, String currency, String description, String maturity, double basePrice) {
        return new Contract(conid, symbol, "BOND", "SMART", currency, description, basePrice, 0.001, 0, maturity, 0, null);
    }

    /** An FX pair such as EUR.USD: the symbol is the base currency, the currency the quoted one. */
    public static Contract fx(int conid, String symbol, String currency, String description, double basePrice) {
        return new Contract(conid, symbol, "CASH", "IDEALPRO", currency, description, basePrice, 0.00005, 0, null, 0, null);
    }

    public int getConid() {
        return m_conid;
    }

    public String getSymbol() {
        return m_symbol;
    }

    /** The symbol as the app lists it: "EUR.USD" for a pair, the symbol otherwise. */
    public String getLocalSymbol() {
        return isFx() ? m_symbol + "." + m_currency : m_symbol;
    }

    public String getSecType() {
        return m_secType;
    }

    public String getExchange() {
        return m_exchange;
    }

    public String getCurrency() {
        return m_currency;
    }

    public String getDescription() {
        return m_description;
    }

    public double getBasePrice() {
        return m_basePrice;
    }

    /** The price step that quotes are rounded to. */
    public double getTick() {
        return m_tick;
    }

    /** The conid of an option's stock, 0 for other contracts. */
    public int getUnderlyingConid() {
        return m_underlyingConid;
    }

    /** An option's or future's last trading day, a bond's maturity, yyyyMMdd; null for others. */
    public String getExpiry() {
        return m_expiry;
    }

    public double getStrike() {
        return m_strike;
    }

    /** "C" or "P" for an option, null for others. */
    public String getRight() {
        return m_right;
    }

    public boolean isOption() {
        return "OPT".equals(m_secType);
    }

    public boolean isFx() {
        return "CASH".equals(m_secType);
    }

    @Override
    public String toString() {
        return m_conid + " " + getLocalSymbol() + " " + m_secType + "@" + m_exchange;
    }
}
