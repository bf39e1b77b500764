package seamless;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

/**
 * Reads the payload of a seamless-auth deep link.
 */
public class SeamlessAuthParser {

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
