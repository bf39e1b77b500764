/*
 * Builds the JSON request body for an explore command. The action name comes from the
 * ExploreTopDialects object given to the constructor, and the caller's column ids go under data.
 */
package app.explore;

import atws.impact.explore.ExploreTopDialects;

import command.CommandModel;
import command.JsonCommand;

import app.message.MessageProxy;

import org.json.JSONException;
import org.json.JSONObject;

public class ExploreJsonCommand extends JsonCommand {
    public ExploreTopDialects dialects;

    public ExploreJsonCommand(CommandModel model, String urlSuffix, ExploreTopDialects dialects) {
        super(model, urlSuffix);
        this.dialects = dialects;
    }

    @Override // command.JsonCommand
    public JSONObject preparePayload(JSONObject columnIds, MessageProxy responseReceiver) {
        JSONObject req = new JSONObject();
        try {
            req.put("action", this.dialects.actionName());
            req.put("data", columnIds);
        } catch (JSONException err) {
            // On a put failure the error is logged and the partly filled object is still returned,
            // so the caller never sees the exception.
            model.getLogger().err("ExploreJSONCommand.preparePayload() error occurred while processing action: " + this.dialects.actionName() + ". Error: " + err.getMessage());
        }
        return req;
    }
}
