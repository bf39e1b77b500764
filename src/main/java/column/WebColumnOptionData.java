/*
 * Turns the option strings attached to fields and columns into typed entries and answers lookups
 * on them. parseOptions maps each "NAME" or "NAME:value" string to a Type plus value. findOption
 * and hasOption search such lists by Type, and getSortOptions filters out the sorting-related
 * entries.
 */
package column;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import common.BaseUtils;

import org.json.JSONArray;
import org.json.JSONException;

import utils.CommonUtils2;

public class WebColumnOptionData {
    public final Type type;

    /**
     * Null when the option string had no colon.
     */
    public String value;

    public WebColumnOptionData(Type type, String value) {
        this.type = type;
        this.value = value;
    }

    public static boolean hasOption(List<WebColumnOptionData> list, Type key) {
        return findOption(list, key) != null;
    }

    public static WebColumnOptionData findOption(List<WebColumnOptionData> list, Type key) {
        // Returns the first entry with that type; list must not be null.
        for (WebColumnOptionData option : list) {
            if (option.getType() == key) {
                return option;
            }
        }
        return null;
    }

    /**
     * Options take the form "NAME" or "NAME:value". Unknown names are dropped silently and return
     * null from getById, so no exception occurs. "A:" yields an empty value. For "A:b:c", the
     * value becomes "b".
     */
    public static List<WebColumnOptionData> parseOptions(JSONArray optionsList) throws JSONException {
        List<WebColumnOptionData> list = new ArrayList<>(1);
        if (optionsList != null) {
            for (int i = 0; i < optionsList.length(); i++) {
                String str = optionsList.getString(i);
                String value = null;
                try {
                    if (str.contains(":")) {
                        // Limit -1 keeps trailing empty parts, so "A:" splits into two elements
                        // and keyValue[1] exists; with the default limit it would split into one
                        // element, and index 1 would throw.
                        String[] keyValue = str.split(":", -1);
                        str = keyValue[0];
                        value = keyValue[1];

                    }
                    Type option = Type.getById(str);
                    if (option != null) {
                        list.add(new WebColumnOptionData(option, value));
                    }
                } catch (IllegalArgumentException e) {
                    CommonUtils2.logWarning(String.format("WebAppColumnsDescriptorWrapper.Options.parse: unhandled option \"%s\"", str));
                }
            }
        }
        return list;
    }

    public Type getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public static List<WebColumnOptionData> getSortOptions(final List<WebColumnOptionData> optionsList) {
        List<WebColumnOptionData> sortOptions = new ArrayList<>();
        for (WebColumnOptionData option : optionsList) {
            // Matches by substring of the constant name, so besides the SORT_ types it also takes
            // SERVER_SORTING, SLOW_SORTING and SERVER_ABS_SORTING; for example, [NARROW, SORT_LEX,
            // SERVER_SORTING] yields [SORT_LEX, SERVER_SORTING].
            if (option.getType().name().contains("SORT")) {
                sortOptions.add(option);
            }
        }

        return sortOptions;
    }

    /**
     * Option kinds recognised in options arrays; each id equals its constant name.
     */
    public enum Type {
        SORT_PRICE_CAST("SORT_PRICE_CAST"),
        SORT_EXT_FIELDS("SORT_EXT_FIELDS"),
        SORT_DOUBLE("SORT_DOUBLE"),
        SORT_PCT("SORT_PCT"),
        SORT_LEX("SORT_LEX"),
        SORT_DATE("SORT_DATE"),
        SORT_VOLUME("SORT_VOLUME"),
        SERVER_SORTING("SERVER_SORTING"),
        NARROW("NARROW"),
        NORMAL("NORMAL"),
        WIDE("WIDE"),
        ORDER_MASK("ORDER_MASK"),
        WIDTH("WIDTH"),
        SLOW_SORTING("SLOW_SORTING"),
        SERVER_ABS_SORTING("SERVER_ABS_SORTING");
        private final String m_id;

        public static Type getById(String id) {
            // Linear match of id against each constant's id string; unknown ids give null.
            return Arrays.stream(Type.values())
                    .filter(t -> BaseUtils.equalStrings(id, t.m_id))
                    .findFirst()
                    .orElse(null);
        }

        Type(String id) {
            this.m_id = id;
        }

        public String id() {
            return m_id;
        }
    }
}
