/*
 * Pairs each explore data feed with a short sub-type code and an action name. codeName returns the
 * code and actionName the action; SCANNER_INSTRUMENTS_STOCKS carries the literal code
 * "unspecified".
 */
package atws.impact.explore;

public enum ExploreTopDialects {
    TOP_MARKET_MOVERS("M", "get_top_market_movers"),
    IPOS("I", "get_ipos"),
    TOP_ESG("E", "get_top_esg"),
    SCANNER_FILTERS_STOCKS("SEM", "get_stock_scanner_meta"),
    SCANNER_INSTRUMENTS_STOCKS("unspecified", "stock_scanner_query"),
    MOST_ACTIVE_OPTIONS("O", "get_top_us_options"),
    TOP_TRADE_VOLUME("V", "get_top_trade_volume");

    ExploreTopDialects(String messageSubType, String actionName) {
        m_messageSubType = messageSubType;
        m_actionName = actionName;
    }

    public String actionName() { return m_actionName; }

    public String codeName() { return m_messageSubType; }

    private final String m_messageSubType;

    private final String m_actionName;
}
