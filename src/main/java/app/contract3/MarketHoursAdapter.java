package app.contract3;

import utils.StringList;

/**
 * Receives the two exchange lists of a market hours reply, or its error text.
 */
public interface MarketHoursAdapter {
    void onExchanges(StringList firstExchanges, StringList secondExchanges);

    void onError(String errorText);
}
