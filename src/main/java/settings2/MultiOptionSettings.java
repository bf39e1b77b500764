/*
 * Builds an SD settings message whose options field carries the given strings as JSON text, added
 * after the group set by the superclass.
 */
package settings2;

import app.text.tags.FixTags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiOptionSettings extends SdSettings {

    public MultiOptionSettings(String group, String... options) throws JSONException {
        super(group);

        addField(FixTags.SETTINGS_OPTIONS.create(buildOptionsJson(options).toString()));
    }

    public final JSONObject buildOptionsJson(String... params) throws JSONException {

        JSONArray options = new JSONArray();
        if(params != null) {
            for(String p : params) {
                options.put(p);
            }
        }

        // Null params give an empty array; ("a", "b") yields {"options":["a","b"]}.
        return new JSONObject().put("options", options);
    }

}
