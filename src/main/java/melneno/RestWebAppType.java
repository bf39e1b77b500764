/*
 * Lists the web apps a REST config can name, each tied to the code name that appears in the "type"
 * field of config entries. byCodeName scans the constants in declaration order and returns UNKNOWN
 * when none matches.
 */
package melneno;

import utils.StringUtils;

public enum RestWebAppType {
    UNKNOWN("unknown"),
    DAM_SSO("dam_sso"),
    FUNDAMENTALS("fundamentals"),
    HOMEPAGE("home"),
    NEWS_READER("news-reader"),
    TAX_OPTIMIZER("taxopt"),
    POST_TRADE("posttrade"),
    IMPACT_LENS("impact_dashboard"),
    FIN_LENS("financial_lens"),
    SEARCHABLE_NEWS("searchable_news"),
    PHYSICAL_DELIVERY("physical_delivery"),
    ADS_MANAGER("ad_display"),
    HOT_NEWS("hotnews"),
    TRADE_WORLDWIDE("trade_worldwide"),
    CALENDAR("calendar"),
    CONTACT_US("contact_us2"),
    CARBON_OFFSETS("carbon_offset"),
    TRADING_VIEW("trading_view"),
    OPTION_CHAINS("option_chains"),
    OPTION_EXERCISE("option_exercise"),
    OPTION_WIZARD("option_wizard"),
    CES_and_RATING2("feedback"),
    DISCOVER("discover"),
    PERFORMANCE_DETAILS("performance_details"),
    MARKETS("markets"),
    BALANCES("portfolio_balances"),
    OPTION_ANALISYS("option_analysis");

    private final String m_codeName;

    RestWebAppType(String _codeName) {
        m_codeName = _codeName;
    }

    /**
     * This is a linear search using StringUtils.equalStrings; the code name "unknown" itself maps
     * to UNKNOWN, which loadDescriptors then rejects like any unmatched name.
     */
    public static RestWebAppType byCodeName(String codeName) {
        for (RestWebAppType t : values()) {
            if (StringUtils.equalStrings(t.m_codeName, codeName))
                return t;
        }
        return UNKNOWN;
    }

    public String codeName() {
        return m_codeName;
    }
}
