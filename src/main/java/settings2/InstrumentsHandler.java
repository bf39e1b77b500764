/*
 * Extracts the "instruments" array from a JSON response and passes it to an InstrumentsCallback;
 * parse failures and null responses reach the callback's onError instead.
 */
package settings2;

import handler.JsonResponseHandler;

import app.message.MessageProxy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstrumentsHandler extends JsonResponseHandler {

    public final InstrumentsCallback callback;

    public InstrumentsHandler(InstrumentsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject object, MessageProxy message) {


        if(object != null) {

            try {
                // getJSONArray throws JSONException when the key is absent or its value is not an
                // array, and the catch turns that into an error message.
                JSONArray instruments = object.getJSONArray("instruments");
                callback.onInstruments(instruments);

            }catch (JSONException e) {
                onError("Can not parse Instruments because, " + e.getMessage());
            }

        }else {
            onError("Arrived JSONObject is null");
        }
    }

    @Override
    public void onError(String error) {
        // Passes the error text straight to the callback.
        callback.onError(error);
    }


    public interface InstrumentsCallback {
        public void onInstruments(JSONArray instruments);
        public void onError(String message);
    }

}
