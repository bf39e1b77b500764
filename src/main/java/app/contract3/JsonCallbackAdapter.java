/*
 * Forwards JsonCallback events to a JsonListener and reports a closed callback to it as an error
 * with the localized timeout text.
 */
package app.contract3;

import callback.JsonCallback;

import app.locale.LocalizedStrings;
import app.message.MessageProxy;

import org.json.JSONObject;

public class JsonCallbackAdapter extends JsonCallback {

    public final JsonListener adapter;

    public JsonCallbackAdapter(JsonListener adapter) {
        this.adapter = adapter;
    }

    @Override public void onError(String msg) {
        adapter.onError(msg);
    }

    /**
     * A close reaches the listener as a failure, since JsonListener has no close event.
     */
    @Override public void onClose() {
        adapter.onError(LocalizedStrings.translate(LocalizedStrings.failedByTimeout));
    }

    @Override public void onMessage(JSONObject obj, MessageProxy mp) {
        adapter.onMessage(obj, mp);
    }

    public static interface JsonListener {

        public void onMessage(JSONObject what, MessageProxy rawMessage);

        public void onError(String msg);
    }
}
