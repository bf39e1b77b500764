/*
 * String label/value pair, built empty or from a JSON object that has "label" and "value" keys.
 * findValue does a linear lookup by label over a list of pairs.
 */
package utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LabelValue {

    public String label;
    public String value;

    /**
     * On duplicate labels the first match wins. It returns null when no label matches, and an
     * element whose label is null throws NullPointerException.
     */
    public static String findValue(String key, List<LabelValue> values) {
        for (LabelValue labelValue : values) {
            if (labelValue.getLabel().equals(key)) {
                return labelValue.getValue();
            }
        }
        return null;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public LabelValue() {
    }

    /**
     * org.json getString throws JSONException when a key is missing or its value is null, so both
     * keys are required.
     */
    public LabelValue(JSONObject json) throws JSONException {
        this.label = json.getString("label");
        this.value = json.getString("value");
    }

}
