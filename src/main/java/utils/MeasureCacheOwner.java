package utils;

import app.platform.AtwsPlatform;
import imaging.AssetLoader;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The AB features bundled with the app, used when neither the server's nor cached ones are there.
 */
public class MeasureCacheOwner {

    /** The asset holding the bundled AB features; its name is a placeholder until the app's is known. */
    public static final String DEFAULT_FEATURES_ASSET = "ab_features.json";

    /** The bundled AB features, or null when the app bundles none or they don't parse. */
    public static JSONObject loadDefaultFeatures() {
        byte[] bytes = AssetLoader.loadBytes(AtwsPlatform.getAppContext(), DEFAULT_FEATURES_ASSET);
        if (bytes == null) {
            return null;
        }
        try {
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            CommonUtils2.logErrorMessage("MeasureCacheOwner.loadDefaultFeatures: " + e.getMessage());
            return null;
        }
    }
}
