/*
 * Gives each portfolio page a short text symbol and finds the page back from that symbol.
 */
package atws.activity.portfolio;

import app.text.CommonUtils2;

public enum PortfolioPageNames {
    POSITIONS("P"),
    OPTIONS("O"),
    ORDERS("OR"),
    IMPACT_LENS("I"),
    FIN_LENS("F"),
    BALANCES("B");

    private final String m_symbol;

    PortfolioPageNames(String symbol) {
        m_symbol = symbol;
    }

    public static PortfolioPageNames bySymbol(String symbol) {
        // Linear search in declaration order; a symbol that matches no page returns null.
        for (PortfolioPageNames pageName : PortfolioPageNames.values()) {
            if (CommonUtils2.equalStrings(symbol, pageName.m_symbol)) {
                return pageName;
            }
        }
        return null;
    }

    public String symbol() {
        return m_symbol;
    }
}
