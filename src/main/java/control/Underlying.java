package control;

/**
 * The underlying of a contract: its symbol and the name of its company.
 */
public class Underlying {
    public final String m_symbol;
    public final String m_companyName;

    public Underlying(String symbol, String companyName) {
        m_symbol = symbol;
        m_companyName = companyName;
    }

    public String getSymbol() {
        return m_symbol;
    }

    public String getCompanyName() {
        return m_companyName;
    }
}
