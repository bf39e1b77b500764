/*
 * Adapts request callbacks to a TradeBatchListener: errors pass through unchanged, and each
 * response is parsed into a new TradeBatch before onBatch receives it.
 */
package trade;

import app.message.MessageProxy;
import request.BatchRequestCallback;
import request.RequestCallback;

public class TradeBatchListenerAdapter extends RequestCallback implements BatchRequestCallback {
    public final TradeBatchListener listener;

    public TradeBatchListenerAdapter(TradeBatchListener listener) {
        this.listener = listener;
    }

    @Override
    public void onError(String message) {
        listener.onError(message);
    }

    @Override
    public void onResponse(MessageProxy message) {
        listener.onBatch(new TradeBatch(message));
    }
}
