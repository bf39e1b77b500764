/*
 * Drives the settings.html web app for presets. The handshake is built from the preset id and OPIM
 * flag held here, and each incoming message is filtered by its type before its payload goes on as
 * text. Messages of type BT first have any new decision maker selected, handshake messages of type
 * HS are dropped, and other types pass through unchanged. User input gets the protocol version
 * added, and finishing the activity invalidates the default account.
 */
package app.trades;

import atws.activity.base.BaseActivity;
import atws.activity.melneno.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.DefaultAccountManager;

import utils.CommonUtils2;

import orders.DecisionMakerManager;


import melneno.HandshakePayload;
import melneno.WebDrivenCommand;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public
class PresetsSubscription extends WebDrivenSubscription {
    public String presetId;
    public boolean opimEnabled;

    public PresetsSubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
    }

    @Override
    public
    WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.PRESETS;
    }


    @Override
    public
    HandshakePayload getHandshakePayload() {
        // Call setPresetId and setOpimEnabled before the handshake is built, since their current
        // values are copied into the command here.
        return new PresetsCommand(getProtocolVersion(),presetId, opimEnabled);
    }

    @Override
    public
    void finishActivity(BaseActivity activity) {
        DefaultAccountManager.getInstance().ifPresent(DefaultAccountManager::invalidateDefault);
        super.finishActivity(activity);
    }

    @Override
    public
    String formatMessage(JSONObject rawMsg) {
        try {
            // A message missing P or T throws a JSONException, which is logged and turns into a
            // null result.
            JSONObject payload = rawMsg.getJSONObject("P");
            String formattedMessageType = rawMsg.getString("T");
            if (CommonUtils2.isVerbose()) {
                CommonUtils2.logVerbose(String.format("TradingSettingsSubscription.preProcessReceivedData: %s)", rawMsg));
            }
            // BT is matched ignoring case, while HS matches only exactly.
            if (CommonUtils2.equalsIgnoreCaseNullable(formattedMessageType, "BT")) {
                handleDecisionMaker(payload);
            } else if (CommonUtils2.equalStrings(formattedMessageType, "HS")) {
                // handshake messages are not passed on
                payload = null;
            }
            if (payload != null) {
                return payload.toString();
            }
        } catch (JSONException ex) {
            CommonUtils2.logMessageWithFlag(ex.getMessage(), true);
        }

        return null;
    }

    @Override
    public
    List<String> getFilterList() {
           return Arrays.asList("NATIVE_BACK");
    }

    @Override
    public
    void buildUserInput(JSONObject payload, JSONObject message) throws JSONException {
        super.buildUserInput(payload,message);
        // This runs after the base fields are added, so this V replaces any V already put.
        payload.put("V", getProtocolVersion());
    }

    @Override
    public
    String getWebAppName() {
        return "settings.html";
    }

    public
    void setPresetId(String presetId) {
        this.presetId = presetId;
    }

    /**
     * Acts only on an action of exactly "response" with a data object present. A missing or empty
     * new_decision_maker leaves the current selection alone.
     */
    public final
    void handleDecisionMaker(JSONObject data) {
        JSONObject inputData = data.optJSONObject("data");
        String action = data.optString("action");
        if(inputData != null && CommonUtils2.equalStrings(action, "response")){
            String newDecisionMaker = inputData.optString("new_decision_maker");
            if (CommonUtils2.isNotEmpty(newDecisionMaker))
                DecisionMakerManager.INSTANCE.select(newDecisionMaker);
        }
    }

    public void setOpimEnabled(boolean opimEnabled) {
        this.opimEnabled = opimEnabled;
    }
}
