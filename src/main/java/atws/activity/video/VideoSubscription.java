/*
 * Subscription for the "video.html" web app with command type VIDEO. Incoming messages are
 * filtered so that body messages pass, handshakes are dropped and other types pass with a warning.
 * "toggle_webapp_size" custom messages update sizeMode and are passed on to the attached
 * VideoFragment. When the client starts, a queued pendingUrl is sent as an "open_video" action.
 * The subscription stays alive while picture-in-picture is active, and it unsubscribes on
 * disconnect.
 */
package atws.activity.video;

import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.PipUtil;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import utils.StringUtils;

import utils.CommonUtils2;

import melneno.HandshakePayload;
import melneno.WebDrivenCommand;

public class VideoSubscription extends WebDrivenSubscription {

    public boolean realVision;
    public String titleOverride;
    /**
     * Starts at "regular". toggleWebappSize flips it between "regular" and "extended", but the web
     * app may set any non-empty value.
     */
    public String sizeMode = "regular";

    /**
     * Sent to the web app on every client start while it is non-null.
     */
    public String pendingUrl;

    public VideoSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.VIDEO;
    }

    @Override
    public HandshakePayload getHandshakePayload() {
        // The handshake is null and no payload fields are added, so only the protocol version goes
        // out.
        return new HandshakePayload(getProtocolVersion(), null) {

            @Override
            public void addPayloadFields(JSONObject sources) {
            }
        };
    }

    @Override
    public String handleCustomMessage(JSONObject msg, String customMessageType) throws JSONException {
        if ("toggle_webapp_size".equals(customMessageType)) {
            // A missing "data" object throws a JSONException to the caller. An empty or absent
            // size leaves the state unchanged. Returning null sends no reply.
            JSONObject data = msg.getJSONObject("data");
            CommonUtils2.logMessage("preProcessCustomSentData FIELD_TOGGLE_WEBAPP_SIZE data=" + data);
            String size = data.optString("size");
            String title = data.optString("title");
            CommonUtils2.logMessage(" size=" + size + "; title=" + title);
            if (StringUtils.isNotEmpty(size)) {
                try {
                    // Errors from the fragment update are logged and not passed on, so one bad
                    // toggle does not break message handling.
                    onToggleWebappSize(size, title);
                } catch (Exception e) {
                    CommonUtils2.logErrorWithCause("onToggleWebappSize error: " + e, e);
                }
            }
            return null;
        } else {
            return super.handleCustomMessage(msg, customMessageType);
        }
    }

    @Override
    public String formatMessage(JSONObject in) {

        try {
            // Both "P" and "T" are required. If either is missing, the JSONException is reported
            // and null is returned.
            JSONObject body = in.getJSONObject("P");
            String messType = in.getString("T");
            if (CommonUtils2.isExtLogEnabled()) {
                CommonUtils2.logMessage("VideoSubscription.preProcessReceivedData: " + in);
            }
            // "BT" is matched ignoring case, but "HS" is matched exactly. Unknown types are only
            // logged, so their body is still returned.
            if (CommonUtils2.equalsIgnoreCaseNullable(messType, "BT")) {
                // body message: passed on as is
            } else if (StringUtils.equalStrings(messType, "HS")) {
                body = null; // ignore
            } else {
                CommonUtils2.logWarning("VideoSubscription.preProcessReceivedData: unexpected message type=\"" + messType + "\", " + in);
            }
            return (body != null) ? body.toString() : null;
        } catch (JSONException e) {
            CommonUtils2.reportError(e.getMessage(), true);
        }
        return null;
    }

    @Override
    public void onUnsubscribe() {
        // do not unsubscribe in case of Picture in Picture if available.
        if (!PipUtil.isPipActive()) {
            super.onUnsubscribe();
        }
    }

    @Override
    public void prepareClientStarted(JSONObject out, JSONObject commands) throws JSONException {
        super.prepareClientStarted(out, commands);
        // Sends {"action":"open_video","data":{"url":pendingUrl}} after the superclass has
        // prepared the start message. pendingUrl is left set, so a later client start sends it
        // again.
        if (pendingUrl != null) {
            JSONObject data = new JSONObject().put("url", pendingUrl);
            JSONObject message = new JSONObject().put("action", "open_video").put("data", data);
            currentConsumer().sendToWebApp(message.toString());
        }
    }

    @Override
    public BaseSubscription.SurvivalLevel getSurvivalLevel() {
        return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT;
    }

    @Override
    public boolean shouldSendInitialMessage(WebDrivenHost host, String initialWebAppMessage) {
        // Video should never send initial message.
        return false;
    }

    @Override
    public String getWebAppName() {
        return "video.html";
    }

    @Override
    public List<String> getFilterList() {
        // Subscribes to the PIC_IN_PIC filter only on devices that support picture-in-picture.
        // Otherwise there is no filter list.
        return PipUtil.isPipSupported() ? Arrays.asList(new String[]{"PIC_IN_PIC"}) : null;
    }

    @Override
    public void buildUserInput(JSONObject requestInJson, JSONObject custom) throws JSONException {
        super.buildUserInput(requestInJson, custom);
        // The protocol version is added under "V" after the superclass has filled the request.
        requestInJson.put("V", getProtocolVersion());
    }

    public final void onToggleWebappSize(String size, String title) {
        // sizeMode changes even when no fragment is attached. getFragment() must be a
        // VideoFragment, or the cast fails.
        sizeMode = size;
        VideoFragment fragment = (VideoFragment) getFragment();
        if (fragment != null) {
            fragment.onToggleWebappSize(size, title);
        }
    }

    public void toggleWebappSize() {
        // Example: from "regular", the result is "extended" with title "Real Vision". From any
        // other value, including "extended", the result is "regular" with a null title.
        String newSize = StringUtils.equalStrings(sizeMode, "regular") ? "extended" : "regular";
        String newTitle = StringUtils.equalStrings(sizeMode, "regular") ? "Real Vision" : null;
        onToggleWebappSize(newSize, newTitle);
    }

    public String getTitleOverride() {
        return titleOverride;
    }

    public void setPendingUrl(String pendingUrl) {
        this.pendingUrl = pendingUrl;
    }

    public void setRealVisionState(boolean rv, String titleOverride) {
        this.realVision = rv;
        this.titleOverride = titleOverride;
    }

    public boolean isRealVision() {
        return realVision;
    }
}
