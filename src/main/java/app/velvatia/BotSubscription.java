package app.velvatia;

import android.os.Bundle;

import atws.activity.melneno.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.orders.OrderDataParcelable;

import org.json.JSONException;
import org.json.JSONObject;

import melneno.HandshakePayload;
import melneno.WebDrivenCommand;

import utils.CommonUtils2;

/**
 * Subscription of the IBot web app: the bot command channel, with what the screen was opened with
 * (the order data, where the bot was started from, the contract, and a command with its
 * parameters).
 */
public class BotSubscription extends WebDrivenSubscription {
    public OrderDataParcelable orderData;
    public String origin;
    public String conidex;
    public String commandId;
    public Bundle commandParameters;

    public BotSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public OrderDataParcelable getOrderData() {
        return orderData;
    }

    public void setOrderData(OrderDataParcelable orderData) {
        this.orderData = orderData;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getConidex() {
        return conidex;
    }

    public void setConidex(String conidex) {
        this.conidex = conidex;
    }

    public String getCommandId() {
        return commandId;
    }

    public Bundle getCommandParameters() {
        return commandParameters;
    }

    /** Either may be null. */
    public void setCommand(String commandId, Bundle commandParameters) {
        this.commandId = commandId;
        this.commandParameters = commandParameters;
    }

    @Override
    public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.BOT;
    }

    @Override
    public HandshakePayload getHandshakePayload() {
        // The handshake carries only the protocol version.
        return new HandshakePayload(getProtocolVersion(), null) {
            @Override
            public void addPayloadFields(JSONObject sources) {
            }
        };
    }

    /** The bot's page, a web app file that the server hands down (the bot's id, as its sections name it). */
    @Override
    public String getWebAppName() {
        return "ibot.html";
    }

    /**
     * Only the body ("P") of "BT" messages goes to the page; any other type, a missing "P" or "T",
     * or a JSON error yields null.
     */
    @Override
    public String formatMessage(JSONObject json) {
        try {
            JSONObject body = json.getJSONObject("P");
            String type = json.getString("T");
            if (CommonUtils2.equalsIgnoreCaseNullable(type, "BT")) {
                return body != null ? body.toString() : null;
            }
        } catch (JSONException e) {
            CommonUtils2.logErrorMessage(e.getMessage());
        }
        return null;
    }
}
