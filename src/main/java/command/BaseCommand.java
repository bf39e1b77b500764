package command;

import org.json.JSONException;
import org.json.JSONObject;

import app.message.MessageProxy;
import app.text.tags.FixTags;
import commands.Command;

/**
 * A command whose replies carry their data as a JSON payload: the payload is parsed and handed on
 * with the reply; an error text, or a payload that does not parse, is reported as a failure.
 */
public abstract class BaseCommand implements Command, CommandListener, CommandCallback {

    @Override
    public void onMessage(MessageProxy message) {
        if (FixTags.ERROR_TEXT.hasIn(message.getParsedMessage())) {
            onMessage(FixTags.ERROR_TEXT.readFrom2(message.getParsedMessage()));
            return;
        }
        String payload = FixTags.JSON_PAYLOAD.readFrom2(message.getParsedMessage());
        try {
            onJsonMessage(payload == null || payload.isEmpty() ? new JSONObject() : new JSONObject(payload), message);
        } catch (JSONException e) {
            onMessage("Invalid JSON payload: " + e.getMessage());
        }
    }
}
