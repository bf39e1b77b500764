/*
 * Parses the JSON payload of a get_preset reply into the primary price cap value, its extra value
 * and modifier, plus named lists of label/value dependencies. fromResponse reads the payload tag
 * and hands it to parse, which returns null for every reply it cannot use. applyModifier and
 * applyPriceCap search the dependency lists stored under modifier and price_cap_primary.
 */
package atws.shared.activity.orders;

import android.widget.Toast;

import app.message.MessageProxy;
import app.navigation.AppPlatformHolder;
import app.text.tags.FixTags;
import atws.shared.app.BaseTwsPlatform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;
import utils.LabelValue;

public class PriceCapGetPresetResponse extends AbstractOrderPanel {
    /**
     * Replaceable through setFields; the value getters always read the current object.
     */
    public PriceCapFields fields2;
    public String presetName;
    public Map<String, List<LabelValue>> dependencies;

    public PriceCapGetPresetResponse(String presetName, String primaryValue, String extraValue, String modifier, Map<String, List<LabelValue>> dependencies) {
        this.presetName = presetName;
        this.dependencies = dependencies;
        fields2 = new PriceCapFields(primaryValue, extraValue, modifier);
    }

    public static PriceCapGetPresetResponse parse(String messageString) {
        try {
            JSONObject response = new JSONObject(messageString);
            // optString gives an empty string when action is absent, which routes such replies to
            // the error branch.
            String action = response.optString("action");
            if (CommonUtils2.equalStrings(action, "get_preset")) {
                JSONObject data = response.getJSONObject("data");

                // getString and getJSONObject throw JSONException on a missing key, so any absent
                // field ends in the catch with a null result.
                String pname = data.getString("name");
                JSONObject fields_data = data.getJSONObject("fields_data");
                JSONObject fields = fields_data.getJSONObject("fields");

                JSONObject fieldsPriceCapPrimary = fields.getJSONObject("price_cap_primary");
                String primaryValue = fieldsPriceCapPrimary.getString("value");
                String extraValue = fieldsPriceCapPrimary.getString("extra_value");
                String modifier = fieldsPriceCapPrimary.getString("modifier");

                // An empty dependencies array keeps the immutable empty map. Otherwise each
                // entry's name maps to its values turned into LabelValue objects, and a later
                // duplicate name replaces the earlier one.
                Map<String, List<LabelValue>> dependenciesMap = Collections.emptyMap();
                JSONArray dependencies = data.getJSONArray("dependencies");
                if (dependencies.length() > 0) {
                    dependenciesMap = new HashMap<>();
                    for (int i = 0; i < dependencies.length(); i++) {
                        JSONObject obj = (JSONObject) dependencies.get(i);
                        JSONArray arrvalues = obj.getJSONArray("values");
                        List<LabelValue> lvValues = new ArrayList<>();
                        for (int j = 0; j < arrvalues.length(); ++j) {
                            JSONObject ob = (JSONObject) arrvalues.get(j);
                            lvValues.add(new LabelValue(ob));
                        }
                        dependenciesMap.put(obj.getString("name"), lvValues);
                    }
                }


                return new PriceCapGetPresetResponse(pname, primaryValue, extraValue, modifier, dependenciesMap);
            } else if (action.isEmpty()) {
                JSONObject data = response.getJSONObject("data");

                String errorMsg = data.getString("disclaimer");
                CommonUtils2.logErrorMessage("PriceCapGetPresetResponse: Server could not process JSON string");
                // Replies arrive off the UI thread, where a toast cannot be made.
                BaseTwsPlatform.post(() -> Toast.makeText(AppPlatformHolder.getApplicationHolder().getApplication(), errorMsg, Toast.LENGTH_SHORT).show());
            } else {
                CommonUtils2.logErrorMessage("PriceCapGetPresetResponse: Malformed server response. Invalid action received: " + action);
            }
        } catch (JSONException e) {
            CommonUtils2.logErrorWithCause("Could not parse PriceCapGetPresetResponse: " + e.getMessage(), e);
        }

        // Reached after the error and unknown-action branches and after parse failures.
        return null;
    }

    public static PriceCapGetPresetResponse fromResponse(MessageProxy requestMessage) {
        String str = FixTags.JSON_PAYLOAD.readFrom2(requestMessage.getParsedMessage());
        return parse(str);
    }

    public String getPrimaryValue() {
        return fields2.getValue();
    }

    public String getExtraValue() {
        return fields2.getExtraValue();
    }

    public String getModifierValue() {
        return fields2.getModifier();
    }

    public PriceCapFields getFields() {
        return fields2;
    }

    public String applyModifier(String str) {
        return LabelValue.findValue(str, getModifierDependencies());
    }

    public String applyPriceCap(String str) {
        return LabelValue.findValue(str, getPriceCapDependencies());
    }

    public List<LabelValue> getModifierDependencies() {
        // Null when the reply carried no list under modifier.
        return dependencies.get("modifier");
    }

    public List<LabelValue> getPriceCapDependencies() {
        // Null when the reply carried no list under price_cap_primary.
        return dependencies.get("price_cap_primary");
    }

    public void setFields(PriceCapFields mFields) {
        this.fields2 = mFields;
    }
}
