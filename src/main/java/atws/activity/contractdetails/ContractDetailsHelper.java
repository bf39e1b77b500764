package atws.activity.contractdetails;

import app.contract3.SecType;

/**
 * Contract details decisions shared by the screens that show a contract.
 */
public class ContractDetailsHelper {

    /**
     * Option analytics (volatility, greeks, underlying price) exist for options, future options and warrants.
     */
    public static boolean hasOptionAnalytics(String secType) {
        return SecType.isOptionLike(SecType.fromCode(secType));
    }
}
