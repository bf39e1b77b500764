/*
 * Delivers one rules reply or error to the listener, turning the raw message into an
 * OrderRulesResponse first.
 */
package orders;

import app.message.MessageProxy;
import request.RequestCallback;

public class OrderRulesResponseHandler extends RequestCallback {

    public OrderRulesListener callback;

    public OrderRulesResponseHandler(OrderRulesListener callback) {
        this.callback = callback;
    }

    @Override
    public void onError(String message) {
        callback.onError(message);
        // Dropping the listener after delivery makes each handler report once; onResponse does the
        // same.
        callback = null;
    }

    @Override
    public void onResponse(MessageProxy message) {
        OrderRulesResponse response = OrderRulesResponse.fromRules(message);
        callback.onRules(response);
        callback = null;
    }
}
