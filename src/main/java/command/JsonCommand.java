package command;

import org.json.JSONObject;

import app.message.MessageProxy;

/**
 * A command whose JSON reply goes on to a web app: each subclass turns the reply into the web
 * app's message in preparePayload; a failed reply is logged with the request it answers.
 */
public abstract class JsonCommand extends BaseCommand {
    protected final CommandModel model;
    /** The id of the request that this command answers. */
    protected final String urlSuffix;

    public JsonCommand(CommandModel model, String urlSuffix) {
        this.model = model;
        this.urlSuffix = urlSuffix;
    }

    /** The message for the web app, built from the reply's data. */
    public abstract JSONObject preparePayload(JSONObject columnIds, MessageProxy responseReceiver);

    @Override
    public void onJsonMessage(JSONObject json, MessageProxy raw) {
        JSONObject payload = preparePayload(json, raw);
        if (payload != null) {
            model.dispatchMessage(payload);
        }
    }

    @Override
    public void onMessage(String message) {
        model.getLogger().err("JsonCommand " + urlSuffix + " failed: " + message);
    }
}
