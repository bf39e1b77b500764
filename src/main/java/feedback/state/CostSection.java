package feedback.state;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The amounts table of an order preview (equity, margin, ... before and after the trade), read from
 * the "amounts" array of the preview's impact JSON: one row per entry, a title and its values.
 */
public class CostSection {
    public final List<CostSectionRow> rows = new ArrayList<>();

    /**
     * @return the amounts of the impact JSON, or null when it holds no "amounts" array.
     */
    public static CostSection parse(JSONObject impactJson) {
        JSONArray rows = impactJson.optJSONArray("amounts");
        if (rows == null) {
            return null;
        }
        CostSection section = new CostSection();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) {
                continue;
            }
            List<String> values = new ArrayList<>();
            JSONArray jsonValues = row.optJSONArray("values");
            if (jsonValues != null) {
                for (int j = 0; j < jsonValues.length(); j++) {
                    values.add(jsonValues.optString(j));
                }
            }
            section.rows.add(new CostSectionRow(row.optString("title"), row.optString("type", null), values));
        }
        return section;
    }

    public List<CostSectionRow> getRows() {
        return rows;
    }

    public static class CostSectionRow {
        public final String title;
        /** "header" for a heading row; null for a plain row. */
        public final String type;
        public final List<String> values;

        public CostSectionRow(String title, String type, List<String> values) {
            this.title = title;
            this.type = type;
            this.values = values;
        }

        public String getTitle() {
            return title;
        }

        public String getType() {
            return type;
        }

        public List<String> getValues() {
            return values;
        }
    }
}
