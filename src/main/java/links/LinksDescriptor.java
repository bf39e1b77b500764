/*
 * Catalogues sub-links: each constant pairs a LinkType with a link id and an optional
 * UserAccessRight. A static block runs once, after all constants exist, and indexes them by link
 * id and by type. getByLinkKey and getByLinkType read those indexes, and LinkType.isUarApplicable
 * uses the type index.
 */
package links;

import atws.shared.uar.UserAccessRight;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum LinksDescriptor {
    TRADE_REPORTS(LinkType.TRANSFERS, "RM_TRADE_CONFIRMATIONS", UserAccessRight.TRADE_CONFIRMATIONS),
    TRANSACTION_HISTORY(LinkType.TRANSFERS, "VIEW_TRANS_HISTORY", UserAccessRight.FINANCIAL_HISTORY),
    BILL_PAY(LinkType.TRANSFERS, "BILL_PAY", UserAccessRight.FINANCIAL_OUTBOUND),
    TRANSFER_FUNDS_DEPOSIT(LinkType.TRANSFERS, "TransferFunds_DEPOSIT", UserAccessRight.FINANCIAL_INBOUND),
    TRANSFER_FUNDS_WITHDRAWAL(LinkType.TRANSFERS, "TransferFunds_WITHDRAWAL", UserAccessRight.FINANCIAL_OUTBOUND),
    TRANSFER_POSITIONS(LinkType.TRANSFERS, "POSITION_MGMT", UserAccessRight.POSITION_TRANSFERS),
    CRYPTO_TRANSFERS(LinkType.TRANSFERS, "TransferFunds_CRYPTO", UserAccessRight.POSITION_TRANSFERS),

    ACTIVITY_STATEMENTS(LinkType.ACCOUNT_MANAGEMENT_NEW, "RM_STATEMENTS", UserAccessRight.ACTIVITY_STATEMENTS),
    TAX_FORMS(LinkType.ACCOUNT_MANAGEMENT_NEW, "RM_TAX_FORMS", UserAccessRight.TAX_FORMS),
    PORTFOLIO_ANALYST(LinkType.ACCOUNT_MANAGEMENT_NEW, "RM_PORTFOLIO_ANALYST_PDF_REPORTS", UserAccessRight.PORTFOLIOANALYST),
    MESSAGE_CENTER(LinkType.ACCOUNT_MANAGEMENT_NEW, "CS_WEB_TICKET", UserAccessRight.MESSAGE_CENTER),
    MARKET_DATA_PERMISSIONS(LinkType.ACCOUNT_MANAGEMENT_NEW, "TA_MARKET_DATA", UserAccessRight.DATA_PERM),
    TRADING_PERMISSIONS(LinkType.ACCOUNT_MANAGEMENT_NEW, "TA_TRADE_PERM_BETA", UserAccessRight.TRADE_PERM),
    CLOSE_ACCOUNT(LinkType.ACCOUNT_MANAGEMENT_NEW, "CLOSE_ACCOUNT", UserAccessRight.CLOSURE),
    IPO_SUBSCRIPTION(LinkType.ACCOUNT_MANAGEMENT_NEW, "IpoSubscription", UserAccessRight.TWS),

    /**
     * Built with the two-argument constructor, so it has no access right and isUarApplicable is
     * false for it.
     */
    STATEMENTS_AND_TAX(LinkType.STATEMENTS_AND_TAX, "STATEMENTS_AND_TAX"),
    /**
     * Link ids repeat across types: this one shares VIEW_TRANS_HISTORY with TRANSACTION_HISTORY,
     * and the RM_STATEMENTS, RM_TRADE_CONFIRMATIONS and RM_TAX_FORMS ids are shared the same way.
     */
    TRANSACTION_HISTORY_NEW(LinkType.STATEMENTS_AND_TAX, "VIEW_TRANS_HISTORY", UserAccessRight.FINANCIAL_HISTORY),
    ACTIVITY_STATEMENTS_NEW(LinkType.STATEMENTS_AND_TAX, "RM_STATEMENTS", UserAccessRight.ACTIVITY_STATEMENTS),
    TRADE_REPORTS_NEW(LinkType.STATEMENTS_AND_TAX, "RM_TRADE_CONFIRMATIONS", UserAccessRight.TRADE_CONFIRMATIONS),
    TAX_FORMS_NEW(LinkType.STATEMENTS_AND_TAX, "RM_TAX_FORMS", UserAccessRight.TAX_FORMS),
    ;

    /**
     * Holds one descriptor per link id; where ids repeat, the later put overwrites, so
     * getByLinkKey("VIEW_TRANS_HISTORY") returns TRANSACTION_HISTORY_NEW, not TRANSACTION_HISTORY.
     */
    private static final Map<String, LinksDescriptor> s_mapByLinkKey = new HashMap<>();
    /**
     * Lists keep declaration order, e.g. TRANSFERS maps to seven descriptors from TRADE_REPORTS to
     * CRYPTO_TRANSFERS; a type with no descriptor has no entry at all.
     */
    private static final Map<LinkType, List<LinksDescriptor>> s_mapByLinkType = new HashMap<>();

    static {
        for (LinksDescriptor linksDescriptor : values()) {
            s_mapByLinkKey.put(linksDescriptor.m_linkId, linksDescriptor);
            // computeIfAbsent creates the type's list on first use and then appends to it.
            s_mapByLinkType.computeIfAbsent(linksDescriptor.m_linkType, k -> new ArrayList<>()).add(linksDescriptor);
        }
    }

    private final LinkType m_linkType;
    private final String m_linkId;
    private final UserAccessRight m_uarKey;

    LinksDescriptor(LinkType paramLinkType, String paramString) {
        this(paramLinkType, paramString, null);
    }

    LinksDescriptor(LinkType paramLinkType, String paramString, UserAccessRight paramUserAccessRight) {
        this.m_linkType = paramLinkType;
        this.m_linkId = paramString;
        this.m_uarKey = paramUserAccessRight;
    }

    public static LinksDescriptor getByLinkKey(String paramString) {
        return s_mapByLinkKey.get(paramString);
    }

    /**
     * Returns the index's own ArrayList, so a caller that edits it changes later results; returns
     * null for a type with no descriptors.
     */
    public static List<LinksDescriptor> getByLinkType(LinkType linkType) {
        return s_mapByLinkType.get(linkType);
    }

    public boolean isUarApplicable() {
        return m_uarKey != null;
    }

    public String linkId() {
        return m_linkId;
    }

    public LinkType linkType() {
        return m_linkType;
    }

    public UserAccessRight uar() {
        return m_uarKey;
    }

}
