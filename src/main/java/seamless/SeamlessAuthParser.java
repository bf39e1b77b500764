package seamless;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

/**
 * Reads the payload of a seamless-auth deep link.
 */
public class SeamlessAuthParser {

    /**
     * The payload's key of the seamless-auth URL; a placeholder until the server's is known (the
     * member's own name).
     */
    public static final String AUTH_URL_KEY = "authUrl";

    /** The seamless-auth URL that the payload carries; null when it carries none. */
    public static String extractAuthUrl(JSONObject payload) {
        String url = payload != null ? payload.optString(AUTH_URL_KEY, null) : null;
        return CommonUtils2.isNotEmpty(url) ? url : null;
    }

    /** The payload as JSON; null when the text is not a JSON object. */
    public static JSONObject parseJson(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            CommonUtils2.logErrorMessage("SeamlessAuthParser.parseJson: " + e.getMessage());
            return null;
        }
    }
}
