/*
 * Lists the user access rights, each carrying a string key that defaults to the constant's name,
 * with one exception: W_9 uses "W-9". addUARCodesAsParamsToURL turns every key into a repeated
 * "rightCode" URL parameter, and getByKey maps a key back to its constant.
 * ACCOUNT_MANAGEMENT_PERMISSIONS groups the account-management subset.
 */
package atws.shared.uar;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import utils.StringUtils;

import utils.BaseUrlBuilder;

/**
 * Access rights a user can be granted, identified by their rightCode keys.
 */
public enum UserAccessRight {
    TRADE_CONFIRMATIONS,
    FINANCIAL_HISTORY,
    FINANCIAL_OUTBOUND,
    FINANCIAL_INBOUND,
    POSITION_TRANSFERS,
    ACTIVITY_STATEMENTS,
    TAX_FORMS,
    PORTFOLIOANALYST,
    DATA_PERM,
    TRADE_PERM,

    CLOSURE,
    TRADING_RESTRICTIONS,
    ADVISOR_QUALIFICATIONS,
    PRINT_ACCOUNT_DETAILS,
    ACCOUNT_ALIASES,
    BASE_CURRENCY,
    PRICING_STRUCTURE,
    AUDIT_TRAIL,
    SOFT_DOLLARS,
    COMPLIANCE_OFFICER,
    ACCOUNT_DETAILS,
    W_9("W-9"),
    FINANCIAL_INFO,
    TAX_BASIS_DECLARATION,
    MESSAGE_CENTER,
    TWS;

    /**
     * Holds the 15 constants from CLOSURE through MESSAGE_CENTER; the first ten constants and TWS
     * are not members.
     */
    public static final Set<UserAccessRight> ACCOUNT_MANAGEMENT_PERMISSIONS = new HashSet<UserAccessRight>(Arrays.asList
            (
                    CLOSURE,
                    TRADING_RESTRICTIONS,
                    ADVISOR_QUALIFICATIONS,
                    PRINT_ACCOUNT_DETAILS,
                    ACCOUNT_ALIASES,
                    BASE_CURRENCY,
                    PRICING_STRUCTURE,
                    AUDIT_TRAIL,
                    SOFT_DOLLARS,
                    COMPLIANCE_OFFICER,
                    ACCOUNT_DETAILS,
                    W_9,
                    FINANCIAL_INFO,
                    TAX_BASIS_DECLARATION,
                    MESSAGE_CENTER
            )
    );

    private final String m_key;

    /**
     * Most constants use this constructor, so their key equals their name, for example
     * "TAX_FORMS".
     */
    UserAccessRight() {
        this.m_key = name();
    }

    UserAccessRight(String key) {
        this.m_key = key;
    }

    /**
     * Appends one "rightCode" parameter per constant in declaration order, so all 26 keys are
     * added whether or not a right is granted.
     */
    public static String addUARCodesAsParamsToURL(String url) {
        StringBuilder sb = new StringBuilder(url);
        UserAccessRight[] rights = UserAccessRight.values();
        for (UserAccessRight r : rights) {
            BaseUrlBuilder.appendParam(sb, "rightCode", r.key());
        }
        return sb.toString();
    }


    /**
     * Matches on key, not on the enum name, so "W-9" finds W_9 while "W_9" does not; an unmatched
     * key returns null.
     */
    static public UserAccessRight getByKey(String key) {
        for (UserAccessRight r : UserAccessRight.values()) {
            if (StringUtils.equalStrings(key, r.key())) {
                return r;
            }
        }
        return null;
    }

    public String key() {
        return m_key;
    }
}
