package portfolio;

import contract.Currency;

/**
 * The currencies that the portfolio's positions and cash are kept in: the trading platform's ISO
 * codes (contract.Currency).
 */
public final class PortfolioCurrencies {

    /** Whether the code is one of the platform's currencies; BASE (the total value) and null are not. */
    public static boolean isSupported(String currency) {
        if (currency == null || Currency.isTotalValue(currency)) {
            return false;
        }
        for (Currency c : Currency.values()) {
            if (c.name().equalsIgnoreCase(currency.trim())) {
                return true;
            }
        }
        return false;
    }
}
