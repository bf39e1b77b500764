/*
 * Adapts request callbacks to a TradeListener: errors pass straight through, and each response
 * fills a new Trade through TradeCodec.fillTrade before onTrade receives it.
 */
package trade;

import app.message.MessageProxy;
import request.RequestCallback;

public class TradeListenerAdapter extends RequestCallback {
    public final TradeListener listener;

    public TradeListenerAdapter(TradeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onError(String message) {
        listener.onError(message);
    }

    @Override
    public void onResponse(MessageProxy proxy) {
        Trade result = new Trade();
        TradeCodec.fillTrade(proxy, result);
        listener.onTrade(result);
    }
}
