// A plain stand-in for the broker's server (not the real one): one account of its state.
package server;

/** An account of the stand-in: its id, base currency and cash balance. */
public final class Account {
    private final String m_id;
    private final String m_baseCurrency;
    private double m_cash;

    public Account(String id, String baseCurrency, double cash) {
        m_id = id;
        m_baseCurrency = baseCurrency;
        m_cash = cash;
    }

    public String getId() {
        return m_id;
    }

    public String getBaseCurrency() {
        return m_baseCurrency;
    }

    public synchronized double getCash() {
        return m_cash;
    }

    /** Adds to the cash balance (a negative amount takes from it) and returns the new balance. */
    public synchronized double addCash(double amount) {
        m_cash += amount;
        return m_cash;
    }

    @Override
    public String toString() {
        return m_id + " (" + m_baseCurrency + ")";
    }
}
