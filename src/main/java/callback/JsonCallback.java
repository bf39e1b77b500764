package callback;

import org.json.JSONException;
import org.json.JSONObject;

import app.message.MessageProxy;
import app.text.tags.FixTags;
import commands.Command;

/**
 * Takes a reply whose data is a JSON payload: an error text, or a payload that does not parse,
 * goes to onError; any other reply goes on parsed.
 */
public abstract class JsonCallback implements Command, ErrorCallback {

    @Override
    public void onMessage(MessageProxy message) {
        String error = FixTags.ERROR_TEXT.readFrom2(message.getParsedMessage());
        if (error != null && !error.isEmpty()) {
            onError(error);
            return;
        }
        String payload = FixTags.JSON_PAYLOAD.readFrom2(message.getParsedMessage());
        try {
            onMessage(payload == null || payload.isEmpty() ? new JSONObject() : new JSONObject(payload), message);
        } catch (JSONException e) {
            onError("Invalid JSON payload: " + e.getMessage());
        }
    }

    /** The request was closed before its answer came. */
    public abstract void onClose();

    public abstract void onMessage(JSONObject json, MessageProxy message);
}
