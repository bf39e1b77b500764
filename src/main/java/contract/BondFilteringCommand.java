/*
 * Turns a server reply carrying bond filter definitions into FilterGroup lists and reports them,
 * or an error, to a BondFilterCallback. It also offers static helpers that go the other way.
 * onMessage checks the reply's flag tag, then parses the JSON under the filters tag into groups
 * whose value lists each start with allValue, and ends with one onFilters or one onError call.
 * createFilterJson writes chosen FilterValues into request JSON and drops any value equal to
 * allValue. findFilterValue reads one column's choice back out of such JSON and falls back to
 * allValue, and findUsdFilter picks the USD value out of the group matching defaultFilter.
 */
package contract;

import app.resources.AndroidResources;

import app.ids.StringIds;

import app.message.MessageProxy;

import com.connection.fix.FixUtils;

import common.BaseUtils;

import app.handler.MessageListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.CommonUtils2;

import static common.BaseUtils.equalObjects;
import static common.BaseUtils.equalStrings;
import static common.BaseUtils.isNotEmpty;
import static app.text.tags.FixTags.BOND_FILTER_FLAG_TAG;
import static app.text.tags.FixTags.ERROR_TAG;
import static app.text.tags.FixTags.FILTERS_JSON_TAG;
import static utils.CommonUtils2.isEmptyCollection;

/**
 Processes the bond filters response.
 */
public class BondFilteringCommand implements commands.Command {

    /**
     * onMessage makes one call on it per invocation, either onFilters or onError, and then
     * returns.
     */
    public final BondFilterCallback callback;

    /**
     * Matched by value only (FilterValue.equals), so findUsdFilter finds a server "USD" entry
     * whatever its display text or column id.
     */
    public final static FilterValue<String> usdValue = new FilterValue<String>("USD", "USD");
    /**
     * Serves as a search key: FilterGroup.equals compares ids only, so indexOf finds the server
     * group with the same id; findUsdFilter never reads this group's own empty value list.
     */
    public final static FilterGroup defaultFilter = new FilterGroup("5", "5", Collections.<FilterValue<String>>emptyList());
    /**
     * Placeholder put first in every parsed group's value list. It has no column id, and
     * createFilterJson leaves out any value equal to it, so choosing it sends no constraint for
     * that column.
     */
    public final static FilterValue<String> allValue = new FilterValue<String>(FixUtils.SOH_STRING, AndroidResources.getString(StringIds.ALL_VALUE_LABEL), null);

    public BondFilteringCommand(BondFilterCallback callback) {
        this.callback = callback;
    }

    /**
     * One selectable option: value is what goes into selected_value, displayText is the label, and
     * columnId ties the option to its group's column_id.
     */
    public static class FilterValue<T> {
        public final T value;
        public final String displayText;
        public final String columnId;

        public FilterValue(T value, String displayText) {
            this(value, displayText, null);
        }

        public FilterValue(T value, String displayText, String columnId) {
            this.value = value;
            this.displayText = displayText;
            this.columnId = columnId;
        }

        public T getValue() {
            return value;
        }

        /**
         * Equality ignores displayText and columnId, so options from different groups that share a
         * value compare equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final FilterValue fv = (FilterValue)o;
            return BaseUtils.equalObjects(fv.value, value);
        }

        @Override
        public String toString() {
            // displayText is shown when it is not empty. Otherwise the value is
            // shown.
            return isNotEmpty(displayText) ? displayText : String.valueOf(value);
        }

        public static String getColumnId(FilterValue filterValue) {
            return filterValue.columnId;
        }

        public static Object getSelectedValue(FilterValue filterValue) {
            return filterValue.value;
        }
    }

    /**
     * A column the user can filter on, with its selectable values; onMessage builds one group per
     * entry of the reply's filters array.
     */
    public static class FilterGroup {
        public final String id;
        public final String displayText;
        public final List<FilterValue<String>> values;

        public String getId() {
            return id;
        }

        public String getDisplayText() {
            return displayText;
        }

        public List<FilterValue<String>> getValues() {
            return values;
        }

        /**
         * Only id counts, which is what lets findUsdFilter locate a group through defaultFilter.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final FilterGroup fg = (FilterGroup)o;

            return BaseUtils.equalStrings(fg.id, id);
        }

        /**
         * Copies values into a new list, so later changes to the caller's list do not reach this
         * group.
         */
        public FilterGroup(String id, String displayText, List<FilterValue<String>> values) {
            this.id = id;
            this.displayText = displayText;
            this.values = new ArrayList<FilterValue<String>>(values);
        }
    }

    /**
     * Returns a one-element list holding the server's USD entry from the group whose id equals
     * defaultFilter's. It returns null, not an empty list, when filters is empty, that group is
     * missing or empty, or the group has no USD value. The element is taken from the server list,
     * so it keeps that entry's columnId and label.
     */
    public static List<FilterValue<String>> findUsdFilter(List<FilterGroup> filters) {
        List<FilterValue<String>> result = null;
        if (!isEmptyCollection(filters)) {
            int index = filters.indexOf(defaultFilter);
            if (index>=0) {
                FilterGroup item = filters.get(index);
                List<FilterValue<String>> values = item.getValues();
                if (!isEmptyCollection(values)) {
                    int usd = values.indexOf(usdValue);
                    if (usd>=0) {
                        result = new ArrayList<FilterValue<String>>();
                        result.add(values.get(usd));
                    }
                }

            }
        }

        return result;
    }

    /*
    "include_non_tradable":[true|false],
    "filter_values":[
            {"col_id":"[column id]", "selected_value":[selected value]},
            {"col_id":"[column id]", "selected_value":[selected value]}
    ]
    */
    public static JSONObject createFilterJson(Boolean nonTradable, List<FilterValue<String>> filters) {
        // Puts include_non_tradable only when nonTradable is non-null, and filter_values only when
        // filters is non-empty. Example: true plus [allValue, FilterValue("USD","USD","curr")]
        // gives
        // {"include_non_tradable":true,"filter_values":[{"col_id":"curr","selected_value":"USD"}]}.
        // If every filter equals allValue, the array is present but empty. Any exception makes the
        // result null.
        JSONObject res = null;
        try {
            JSONObject json = new JSONObject();
            res = json;
            if (nonTradable != null) {
                json.put("include_non_tradable", nonTradable.booleanValue());
            }

            if (!isEmptyCollection(filters)) {
                JSONArray filtersArray = new JSONArray();
                // The array is attached before it is filled; json holds it by reference, so the
                // items added below still appear in the result.
                json.put("filter_values", filtersArray);
                for (FilterValue<String> filter : filters) {
                    // Skipping works by value equality, so any entry whose value equals allValue's
                    // value is dropped.
                    if (equalObjects(filter, allValue)) {
                        continue;
                    }

                    JSONObject item = new JSONObject();
                    filtersArray.put(item);

                    item.put("col_id", FilterValue.getColumnId(filter));
                    item.put("selected_value", FilterValue.getSelectedValue(filter));
                }
            }

        } catch (Exception e) {
            CommonUtils2.logErrorWithCause("contract.BondFilteringCommand.createFilterJson", e);
            res = null;
        }

        return res;
    }

    /**
     * Reverses createFilterJson for one column: it takes the first filter_values entry whose
     * col_id equals colId and uses its selected_value as both value and label. A null filter, a
     * missing array, no match or a parse exception all give allValue.
     */
    public static FilterValue<String> findFilterValue(String colId, JSONObject filter) {
        FilterValue<String> res = BondFilteringCommand.allValue; // default
        try {
            JSONArray filterValues = filter != null ? filter.optJSONArray("filter_values") : null;
            if (filterValues != null) {
                for (int i = 0; i < filterValues.length(); i++) {
                    JSONObject filterValue = filterValues.getJSONObject(i);
                    if (equalStrings(filterValue.optString("col_id"), colId)) {
                        String selectedValue = filterValue.optString("selected_value");
                        res = new FilterValue<String>(selectedValue, selectedValue, colId);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            CommonUtils2.logErrorWithCause("contract.BondFilteringCommand.findFilterValue", e);
        }

        return res;
    }

    /**
     * We need to process a response here
     */
    @Override
    public void onMessage(MessageProxy message) {
        // A reply without the flag tag counts as success. Only a flag that is present and not true
        // is an error, and it is reported with the text of the reply's error tag.
        if (BOND_FILTER_FLAG_TAG.hasIn(message.getParsedMessage())) {
            if (!BOND_FILTER_FLAG_TAG.isTrue(message.getParsedMessage())) {
                callback.onError(ERROR_TAG.readValue(message.getParsedMessage()));
                return;
            }
        }

        // If this text is not valid JSON, the constructor below throws and the generic
        // BOND_FILTER_ERROR message is reported instead.
        String fixMessage = FILTERS_JSON_TAG.readValue(message.getParsedMessage());

        boolean nonTradable;
        List<FilterGroup> filters = new ArrayList<FilterGroup>();

        try {
            JSONObject json = new JSONObject(fixMessage);
            // optBoolean yields false when has_non_tradable is absent.
            nonTradable = json.optBoolean("has_non_tradable");

            JSONArray fltrs = json.optJSONArray("filters");
            if (fltrs != null) {
                for (int f = 0; f < fltrs.length(); f++) {
                    JSONObject initFilter = fltrs.getJSONObject(f);
                    String columnId = initFilter.optString("column_id");
                    String displayText = initFilter.optString("display_text");

                    // Unlike the opt lookups, getJSONArray throws when filtering_values is
                    // missing, so one malformed group fails the whole reply instead of being
                    // skipped.
                    JSONArray initValues = initFilter.getJSONArray("filtering_values");

                    List<FilterValue<String>> values = new ArrayList<FilterValue<String>>();
                    // Putting allValue first makes the no-filter option lead every group's list.
                    values.add(allValue);
                    for (int i = 0; i < initValues.length(); i++) {
                        JSONObject initValue = initValues.getJSONObject(i);
                        // Each value carries its group's column_id, which createFilterJson later
                        // sends as col_id.
                        FilterValue<String> addValue = new FilterValue<String>(initValue.optString("value"), initValue.optString("text"), columnId);
                        values.add(addValue);
                    }

                    FilterGroup add = new FilterGroup(columnId, displayText, values);

                    filters.add(add);
                }
            }

        } catch (Exception e) {
            CommonUtils2.logErrorWithCause("BondFilteringCommand.process failed", e);
            callback.onError(AndroidResources.getString(StringIds.BOND_FILTER_ERROR));
            return;
        }


        // Reached only when parsing succeeded; the groups keep the reply's order.
        callback.onFilters(filters, nonTradable);
    }

    /**
     * hasNonTrading receives the reply's has_non_tradable flag.
     */
    public static interface BondFilterCallback {
        public void onFilters(List<FilterGroup> filters, boolean hasNonTrading);

        public void onError(String error);
    }
}
