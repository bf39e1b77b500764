/*
 * Routes the control service's callbacks to an AlertsCallback: an error string goes to onFailure,
 * and each message is wrapped in a new AlertBatch and passed to onAlertsReceived.
 */
package alert;

import app.message.MessageProxy;
import callback.ErrorCallback;
import callback.MessageCallback;
import request.RequestCallback;

public class AlertsCallbackAdapter extends RequestCallback implements ErrorCallback, MessageCallback {
    public final AlertsCallback listener;

    public AlertsCallbackAdapter(AlertsCallback list) {
        listener = list;
    }

    public void onError(String error) {
        listener.onFailure(error);
    }

    public void onMessage(MessageProxy message) {
        AlertBatch results = new AlertBatch(message);
        listener.onAlertsReceived(results);
    }
}
