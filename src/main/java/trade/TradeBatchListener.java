package trade;

/**
 * A callback to receive a batch of trades or an error.
 *
 */
public interface TradeBatchListener {

    /**
     * Receive a batch of Trade data.
     */
    void onBatch(TradeBatch tradeBatch);

    /**
     * Receive an error from this request.
     */
    void onError(String error);
}
