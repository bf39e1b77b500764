package feedback.state;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cost summary of an order preview: a title, a list of labelled cost items, an html note and an
 * html clarification of the impact, read from the "summary" object of the preview's impact JSON.
 */
public class CostDetails {
    public final String title;
    public final String note;
    public final String clarificationHtml;
    public final List<CostDetailItem> items = new ArrayList<>();

    public CostDetails(String title, String note, String clarificationHtml) {
        this.title = title;
        this.note = note;
        this.clarificationHtml = clarificationHtml;
    }

    /**
     * @return the cost details of the impact JSON, or null when it holds no "summary" object.
     */
    public static CostDetails parse(JSONObject impactJson) {
        JSONObject summary = impactJson.optJSONObject("summary");
        if (summary == null) {
            return null;
        }
        CostDetails details = new CostDetails(summary.optString("title", null), summary.optString("note", null), summary.optString("clarification_html", null));
        JSONArray items = summary.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    details.items.add(new CostDetailItem(item.optString("label"), item.optString("value"), item.optString("info", null)));
                }
            }
        }
        return details;
    }

    public String getTitle() {
        return title;
    }

    public String getNote() {
        return note;
    }

    public String getClarificationHtml() {
        return clarificationHtml;
    }

    public List<CostDetailItem> getItems() {
        return items;
    }

    public static class CostDetailItem {
        public final String label;
        public final String value;
        public final String info;

        public CostDetailItem(String label, String value, String info) {
            this.label = label;
            this.value = value;
            this.info = info;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }

        /**
         * @return the explanation shown behind the row's info icon; null when there is none.
         */
        public String getInfo() {
            return info;
        }
    }
}
