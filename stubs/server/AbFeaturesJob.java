// A plain stand-in for the broker's server (not the real one): the A/B features.
package server;

import app.text.tags.FixTags;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The A/B features that the app asks for once logged in (utils.FeaturesHelper, whenFeaturesReady:
 * FeaturesRequest, a "JP" with 35 FEATURES and its id). The answer, under the request's id, carries
 * in 8082 JSON_PAYLOAD (what the request's command, TransportHandler, reads) the JSON the helper
 * parses: {"features": [{"id", "state"}]}, one entry, in state 1 (the helper's "on"), per feature
 * that the session's user holds.
 */
public final class AbFeaturesJob {
    /** The A/B features each user holds, comma-separated, by user name (one line per user): none yet. */
    public static final Map<String, String> USER_FEATURES = new HashMap<>();

    private AbFeaturesJob() {
    }

    public static void register(BrokerServer server) {
        server.register("JP", AbFeaturesJob::onFeatures);
    }

    static void onFeatures(Session session, Fix request) throws org.json.JSONException {
        if (!"FEATURES".equals(request.get(FixTags.MSG_TYPE.getId()))) {
            return;
        }
        JSONArray features = new JSONArray();
        for (String id : USER_FEATURES.getOrDefault(session.getUser(), "").split(",")) {
            if (!id.isEmpty()) {
                features.put(new JSONObject().put("id", id).put("state", 1));
            }
        }
        session.send(request.reply().put(FixTags.JSON_PAYLOAD.getId(), new JSONObject().put("features", features).toString()));
    }
}
