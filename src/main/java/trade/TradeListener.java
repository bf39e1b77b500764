package trade;

/**
 * A callback to receive a single trade or an error.
 *
 */
public interface TradeListener {

    /**
     * Receive a Trade result from a request.
     */
    void onTrade(Trade trade);

    /**
     * Receive an error from this request.
     */
    void onError(String error);
}
