package handler;

import app.message.MessageProxy;
import app.text.tags.FixTags;

import org.json.JSONException;
import org.json.JSONObject;

import request.RequestCallback;

/**
 * A request callback whose replies carry their data as a JSON payload: the payload is parsed and
 * handed on with the reply; a payload that does not parse is reported as an error.
 */
public abstract class JsonResponseHandler extends RequestCallback {

  @Override
  public void onResponse(MessageProxy message) {
    String payload = message != null ? FixTags.JSON_PAYLOAD.readFrom2(message.getParsedMessage()) : null;
    try {
      onResponse(payload == null || payload.isEmpty() ? new JSONObject() : new JSONObject(payload), message);
    } catch (JSONException e) {
      onError("Invalid JSON payload: " + e.getMessage());
    }
  }

  public abstract void onResponse(JSONObject response, MessageProxy responseProxy);
}
