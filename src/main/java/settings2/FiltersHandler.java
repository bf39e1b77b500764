/*
 * Parses a JSON response for its "filters" array and hands it to a FiltersCallback, routing any
 * failure to the same callback's onError.
 */
package settings2;

import handler.JsonResponseHandler;

import app.message.MessageProxy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FiltersHandler extends JsonResponseHandler {

    public final FiltersCallback callback;

    public FiltersHandler(FiltersCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject object, MessageProxy message) {

        // A null object, a missing "filters" key or a non-array value each end in onError with a
        // text message rather than a thrown exception.
        if(object != null) {

            try {
                JSONArray filters = object.getJSONArray("filters");
                callback.onFilters(filters);

            }catch (JSONException e) {
                onError("Can not parse Filters because, " + e.getMessage());
            }

        }else {
            onError("Arrived JSONObject is null");
        }

    }

    @Override
    public void onError(String error) {
        callback.onError(error);
    }


    public interface FiltersCallback {
        public void onFilters(JSONArray filters);
        public void onError(String message);
    }
}
