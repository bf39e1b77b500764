// A plain stand-in for the broker's server (not the real one): the web-driven screens' sessions.
package server;

import app.text.tags.FixTags;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A web-driven screen's session (the trading settings' presets editor, TradingSettingsActivity:
 * "JP", melneno/WebDrivenMessage, its command type in 20560 and its session in 20004, the JSON in
 * 8082). Its first message asks for the web app's files ("DL", DownloadPayload: "FL" each file's
 * "FN" name and "FV" version); the stand-in serves no web page, so each file named comes back
 * with its name and version and no body ("FD"), and the app loads the copy it keeps
 * (WebDrivenSubscription.storeFileAndGetKey). Its other messages are logged.
 */
public final class WebAppsJob {
    private WebAppsJob() {
    }

    public static void register(BrokerServer server) {
        server.register("JP", WebAppsJob::onSession);
    }

    static void onSession(Session session, Fix request) throws org.json.JSONException {
        if (!request.has(FixTags.SUB_TYPE_TAG.getId()) || !request.has(FixTags.JSON_PAYLOAD.getId())) {
            return;
        }
        JSONObject message = new JSONObject(request.get(FixTags.JSON_PAYLOAD.getId()));
        BrokerServer.log("#" + session.getId() + " web app " + request.get(FixTags.SUB_TYPE_TAG.getId()) + ": " + message);
        JSONArray names = "DL".equals(message.optString("T")) ? message.getJSONObject("P").optJSONArray("FL") : null;
        if (names == null) {
            return;
        }
        JSONArray files = new JSONArray();
        for (int i = 0; i < names.length(); i++) {
            JSONObject file = names.getJSONObject(i);
            files.put(new JSONObject().put("FN", file.getString("FN")).put("FV", file.optString("FV", "0")));
        }
        JSONObject answer = new JSONObject().put("T", "DL").put("P", new JSONObject().put("FL", files));
        session.send(request.reply().put(FixTags.SUB_TYPE_TAG.getId(), request.get(FixTags.SUB_TYPE_TAG.getId()))
                .put(FixTags.ACCOUNT_ALIAS_TAG.getId(), request.get(FixTags.ACCOUNT_ALIAS_TAG.getId()))
                .put(FixTags.JSON_PAYLOAD.getId(), answer.toString()));
    }
}
