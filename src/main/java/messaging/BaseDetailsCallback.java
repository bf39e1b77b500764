package messaging;

import app.message.MessageProxy;
import app.text.tags.FixTags;

import org.json.JSONException;
import org.json.JSONObject;

import request.RequestCallback;

/**
 * Takes a reply whose details are a JSON payload: the parsed payload goes to onDetails; an error
 * text, or a payload that does not parse, goes to onFailure.
 */
public abstract class BaseDetailsCallback extends RequestCallback {

    public abstract void onDetails(JSONObject details, MessageProxy message);

    public abstract void onFailure(String errorMsg);

    @Override
    public void onResponse(MessageProxy message) {
        String payload = FixTags.JSON_PAYLOAD.readFrom2(message.getParsedMessage());
        try {
            onDetails(payload == null || payload.isEmpty() ? new JSONObject() : new JSONObject(payload), message);
        } catch (JSONException e) {
            onFailure("Invalid JSON payload: " + e.getMessage());
        }
    }

    @Override
    public void onError(String error) {
        onFailure(error);
    }
}
