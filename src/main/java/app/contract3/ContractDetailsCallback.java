/*
 * Adapts the base details callback to a Listener. Details pass through unchanged, while both a
 * failure and a timeout arrive as listener.onError, a timeout carrying the translated
 * failedByTimeout text.
 */
package app.contract3;

import app.locale.LocalizedStrings;
import app.message.MessageProxy;
import messaging.BaseDetailsCallback;

import org.json.JSONObject;

public class ContractDetailsCallback extends BaseDetailsCallback {
    
    public final Listener listener;

    public interface Listener {
        void onError(String errorMsg);
        void onDetails(JSONObject details, MessageProxy message);
    }

    public ContractDetailsCallback(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onDetails(JSONObject details, MessageProxy message) {
        listener.onDetails(details, message);
    }

    @Override
    public void onFailure(String errorMsg) {
        listener.onError(errorMsg);
    }

    @Override
    public void onTimeout() {
        listener.onError(LocalizedStrings.translate(LocalizedStrings.failedByTimeout));
    }
}
