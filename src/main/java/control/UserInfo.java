package control;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * user information parsed from the "user" object of a JSON response.
 */
public class UserInfo {
    public final boolean canFinishApplication;
    public final String region; // identifies region application filled for.

    /**
     * Throws if the JSON is invalid or has no "user" object. Missing fields default to false and
     * null.
     */
    public UserInfo(String userInfoJson) throws JSONException {
        final JSONObject json = new JSONObject(userInfoJson);
        final JSONObject user = json.getJSONObject("user");
        canFinishApplication = user.optBoolean("canFinishApplication", false);
        region = user.optString("region", null);
    }

    public boolean getCanFinishApplication() {
        return canFinishApplication;
    }

    public String getRegion() {
        return region;
    }
}
