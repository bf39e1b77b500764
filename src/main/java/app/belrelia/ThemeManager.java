/*
 * Parses a JSON document into two maps of foreground, background and border colors keyed by an ID
 * string, one map for light mode and one for dark, and picks between them at lookup time from the
 * context's dark mode setting. initialize builds the shared instance and getInstance returns it.
 * If construction throws, the failure is logged and the previous instance, possibly null, stays in
 * place. Any color whose string is absent or empty is left null.
 */
package app.belrelia;

import android.content.Context;
import android.graphics.Color;

import atws.shared.util.ThemeUtils;

import java.util.HashMap;
import java.util.Map;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

public class ThemeManager {

    public final Map<String, ThemeColors> lightThemes = new HashMap<>();
    public final Map<String, ThemeColors> darkThemes = new HashMap<>();
    public static ThemeManager instance;

    /**
     * Expects a root object holding a "themes" array, and getJSONArray throws if it is missing. An
     * entry whose "ID" equals "light" or "dark", ignoring case, supplies its "D" array. Other
     * entries are skipped. A second light or dark entry adds to the same map, overwriting matching
     * keys.
     */
    public ThemeManager(String json_) throws JSONException {

        JSONObject root = new JSONObject(json_);
        JSONArray themes = root.getJSONArray("themes");
        for (int i = 0; i < themes.length(); i++) {
            JSONObject theme = themes.getJSONObject(i);
            if ("light".equalsIgnoreCase(theme.optString("ID"))) {
                parseThemes(theme.optJSONArray("D"), lightThemes);
            } else if ("dark".equalsIgnoreCase(theme.optString("ID"))) {
                parseThemes(theme.optJSONArray("D"), darkThemes);
            }
        }
    }

    public static ThemeManager getInstance() {
        return instance;
    }

    /**
     * Catches Throwable, so neither a malformed document nor a bad color string propagates. On
     * failure instance is not reassigned.
     */
    public static void initialize(String json_) {
        try {
            instance = new ThemeManager(json_);
        } catch (Throwable e) {
            CommonUtils2.logErrorWithCause("QuoteInfoPermissionDescriptor.initialize failed", e);
        }
    }

    /**
     * Returns null when the current mode's map has no entry for the key. It does not fall back to
     * the other mode's map.
     */
    public ThemeColors getColors(String conidExchange_, Context context) {
        Map<String, ThemeColors> themeMap;
        if (ThemeUtils.isDarkMode(context)) {
            themeMap = darkThemes;
        } else {
            themeMap = lightThemes;
        }
        return themeMap.get(conidExchange_);
    }

    /**
     * A null array adds nothing, and entries without "ID" are skipped. Duplicate IDs keep the last
     * entry because HashMap.put replaces the earlier value.
     */
    public final void parseThemes(JSONArray themes_, Map<String, ThemeColors> themeColorsMap_) throws JSONException {
        if (themes_ != null) {
            for (int i = 0; i < themes_.length(); i++) {
                JSONObject themeObject = themes_.getJSONObject(i);
                if (themeObject.has("ID")) {
                    themeColorsMap_.put(themeObject.getString("ID"), new ThemeColors(themeObject));
                }
            }
        }
    }

    public static class ThemeColors {
        public Integer fgColor;
        public Integer bgColor;
        public Integer borderColor;

        /**
         * Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB or color names. Any other
         * non-empty string throws IllegalArgumentException out of this constructor.
         */
        public ThemeColors(JSONObject jsonObject_) {
            String fg = jsonObject_.optString("fg");
            String bg = jsonObject_.optString("bg");
            String border = jsonObject_.optString("border");

            // A color is parsed only when isNotEmpty is true for its string; otherwise the field
            // stays null, so callers must handle null colors.
            if (CommonUtils2.isNotEmpty(fg)) {
                fgColor = Color.parseColor(fg);
            }
            if (CommonUtils2.isNotEmpty(bg)) {
                bgColor = Color.parseColor(bg);
            }
            if (CommonUtils2.isNotEmpty(border)) {
                borderColor = Color.parseColor(border);
            }
        }

        public Integer getBgColor() {
            return bgColor;
        }

        public Integer getBorderColor() {
            return borderColor;
        }

        public Integer getFgColor() {
            return fgColor;
        }
    }
}
