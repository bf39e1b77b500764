package atws.shared.activity.orders;

import org.json.JSONException;
import org.json.JSONObject;

import app.message.MessageProxy;
import commands.Command;
import app.text.tags.FixTags;
import utils.CommonUtils2;

/**
 * Logs the reply to a save_preset request; nothing waits for it.
 */
public class PriceCapSavePresetCallback implements Command {
    @Override
    public void onMessage(MessageProxy message) {
        String reply = FixTags.JSON_PAYLOAD.readFrom2(message.getParsedMessage());
        try {
            String action = new JSONObject(reply).optString("action");
            if (CommonUtils2.equalStrings(action, "save_preset")) {
                CommonUtils2.logMessage("PriceCapSavePresetCallback: preset saved");
            } else {
                CommonUtils2.logErrorMessage("PriceCapSavePresetCallback: unexpected reply action: " + action);
            }
        } catch (JSONException e) {
            CommonUtils2.logErrorWithCause("Could not parse PriceCapSavePresetCallback reply: " + e.getMessage(), e);
        }
    }
}
