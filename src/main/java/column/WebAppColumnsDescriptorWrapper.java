/*
 * Parses a JSON descriptor into lookup tables for table columns and the data fields behind them,
 * and keeps the result as a process-wide singleton set by initialize. The constructor reads the
 * "fields" array first, indexing each field by id, fix tag and mask id. It then reads "columns"
 * and resolves each column's field and sorting-field ids against that index, so fields must be
 * parsed before columns. After that it reads legacy id mappings, default column lists per table,
 * and default market-data column lists per security type. DisplayRules, FieldDescriptor and
 * ColumnDescriptor hold the parsed rules and descriptors.
 */
package column;

import android.view.Gravity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import atws.shared.columnchooser.ColumnChooserDefaults;

import common.BaseUtils;

import app.contract3.SecType;

import control.Control;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uportfolio.PortfolioSortHelper;

import utils.CommonUtils2;

public class WebAppColumnsDescriptorWrapper {
    /**
     * Replaced on each successful initialize call; a failed parse leaves the previous value, which
     * is null before the first success.
     */
    public static WebAppColumnsDescriptorWrapper instance;

    /**
     * Filled by the DisplayRules constructors with one entry per constant, keyed by its id string,
     * and read by DisplayRules.findById during parsing.
     */
    public static Map<String, DisplayRules> displayRulesById = new HashMap<>();
    public final Map<String, ColumnDescriptor> columnsById = new HashMap<>();
    public final Map<String, FieldDescriptor> fieldsById = new HashMap<>();
    /**
     * Fix tags of fields used by columns marked one_time_session, queried through isFlaggedFixTag.
     */
    public final Set<Integer> flaggedFixTags = new HashSet<>();
    /**
     * A field without fix_tag gets 0 from optInt, so such fields share key 0 and the last one
     * parsed wins; the same holds in maskIdByFixTag.
     */
    public final Map<Integer, String> idByFixTag = new HashMap<>();
    public final Map<Integer, Integer> maskIdByFixTag = new HashMap<>();
    public final Map<String, String> legacyKeys = new HashMap<>();
    public final Map<String, List<String>> defaultColumnsByTable = new HashMap<>();
    public final Map<String, List<String>> defaultMdColumnsBySecType = new HashMap<>();
    /**
     * Maps a security type to the underlyingId whose list is stored in defaultMdColumnsBySecType;
     * filled only for entries that have both underlyingId and a non-empty underlying array.
     */
    public final Map<String, String> underlyingIdBySecType = new HashMap<>();
    public static List<String> specialColumnIds = new ArrayList<>(Arrays.asList("OPTION_EXERCISE_ZIG_ZAG", "LAST_PRICE_TICK"));

    public static Map<String, DisplayRules> getDisplayRules() {
        return displayRulesById;
    }

    public static void initialize(String json) {
        try {
            instance = new WebAppColumnsDescriptorWrapper(json);
        } catch (Throwable e) {
            CommonUtils2.logErrorWithCause("WebAppColumnsDescriptorWrapper.initialize failed", e);
        }
    }

    public static WebAppColumnsDescriptorWrapper getInstance() {
        return instance;
    }

    public static boolean isKnownColumn(String id) {
        // False when id is empty, when no instance exists, or when it holds no columns; otherwise
        // a plain key lookup in columnsById.
        return !BaseUtils.isEmpty(id) && !BaseUtils.isEmptyMap(getInstance() != null ? getInstance().getColumns() : null) && getInstance().getColumns().containsKey(id);
    }

    public static boolean hasColumn(SecType type) {
        WebAppColumnsDescriptorWrapper instance = getInstance();
        // Looks up the type's code in defaultMdColumnsBySecType, which also holds lists keyed by
        // underlyingId, so a code equal to some underlyingId also counts; type must not be null.
        return instance != null && instance.getDefaultMdColumns(type.getCode()) != null;
    }

    public WebAppColumnsDescriptorWrapper(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        // getJSONArray throws when "fields" or "columns" is absent, which fails the whole
        // construction; the later sections are optional.
        JSONArray fields = root.getJSONArray("fields");
        for (int i = 0; i < fields.length(); ++i) {
            JSONObject obj = fields.getJSONObject(i);
            FieldDescriptor f = new FieldDescriptor(
                    obj.optString("id"),
                    obj.optInt("fix_tag"),
                    obj.optInt("mask_id"),
                    DisplayRules.parse(obj.optJSONArray("display_rules")),
                    WebColumnOptionData.parseOptions(obj.optJSONArray("options"))
            );
            // Later fields with the same id or the same fix tag overwrite earlier entries in these
            // maps.
            fieldsById.put(f.getId(), f);
            idByFixTag.put(f.getFixTag(), f.getId());
            maskIdByFixTag.put(f.getFixTag(), f.getMaskId());
        }

        JSONArray columns = root.getJSONArray("columns");
        for (int i = 0; i < columns.length(); ++i) {
            JSONObject obj = columns.getJSONObject(i);
            // Passed as a raw value because it may be a JSON array or a semicolon-separated
            // string; parseStringList handles both.
            Object shortNames = obj.has("display_name_short") ? obj.get("display_name_short") : null;
            ColumnDescriptor c = new ColumnDescriptor(
                    obj.optString("id"),
                    obj.optString("description"),
                    obj.optString("display_name"),
                    shortNames,
                    DisplayRules.parse(obj.optJSONArray("display_rules")),
                    WebColumnOptionData.parseOptions(obj.optJSONArray("options")),
                    obj.optString("server_sort_key"),
                    obj.optString("SSO"),
                    obj.optBoolean("one_time_session"),
                    obj.optString("version")
            );
            // getSortOptions keeps every option whose type name contains SORT, so SERVER_SORTING
            // is found there. This runs before the fields check below, so it also happens for a
            // column that is later excluded.
            if (WebColumnOptionData.hasOption(c.getSortOptions(), WebColumnOptionData.Type.SERVER_SORTING)) {
                // Registration is skipped while the status flag is not known yet
                Boolean useColumnId = Control.getInstance().getAllowedFeatures().useColumnIdForServerSort();
                if (useColumnId != null) {
                    // The registered key is the column id when the feature flag is true, and
                    // server_sort_key otherwise.
                    PortfolioSortHelper.registerServerSortColumn(useColumnId ? c.getId() : c.getServerSortKey(), c.getDisplayName());
                }
            }

            JSONArray sortingFields = obj.optJSONArray("sorting_fields");
            List<FieldDescriptor> sortingFieldsList = new ArrayList<>();
            if (sortingFields != null) {
                for (int j = 0; j < sortingFields.length(); j++) {
                    String fieldId = sortingFields.getString(j);
                    // Resolved against the fields parsed above; ids not found are logged and
                    // skipped, so the list can be shorter than the JSON array.
                    FieldDescriptor d = fieldsById.get(fieldId);
                    if (d != null) {
                        sortingFieldsList.add(d);
                    } else {
                        CommonUtils2.logErrorMessage(String.format("WebAppColumnsDescriptorWrapper: not found sorting field ID=\"%s\" defined in column description\"%s\"", fieldId, obj));
                    }
                }
            }
            JSONArray fieldIds = obj.optJSONArray("fields");
            List<FieldDescriptor> fieldsList = new ArrayList<>();
            // A column is kept only when it has a fields array; an empty array still keeps it,
            // with no fields.
            if (fieldIds != null) {
                for (int j = 0; j < fieldIds.length(); j++) {
                    String fieldId = fieldIds.getString(j);
                    FieldDescriptor d = fieldsById.get(fieldId);
                    if (d != null) {
                        fieldsList.add(d);
                    } else {
                        CommonUtils2.logErrorMessage(String.format("WebAppColumnsDescriptorWrapper: not found field ID=\"%s\" defined in column description\"%s\"", fieldId, obj));
                    }
                }
                ColumnDescriptor.initFields(c, fieldsList, sortingFieldsList);

                // Every resolved field of a one-time-session column marks its fix tag, and the
                // mark stays even if another column uses the same field without the flag.
                if (c.isOneTimeSession()) {
                    for (FieldDescriptor d : fieldsList) {
                        flaggedFixTags.add(d.getFixTag());
                    }
                }

                // A later column with the same id replaces the earlier one.
                this.columnsById.put(c.getId(), c);
            } else {
                CommonUtils2.logErrorMessage(String.format("WebAppColumnsDescriptorWrapper: Exclude column which doesn't have field. Column ID = %s; Name = %s", c.getId(), c.getDisplayName()));
            }
        }

        // These run after the columns and fill only their own maps; none of them reads
        // columnsById.
        parseLegacyKeys(root);
        parseDefaultColumns(root);
        parseDefaultMdColumns(root);
    }

    public Map<String, ColumnDescriptor> getColumns() {
        return columnsById;
    }

    public String getLegacyKey(final String oldId) {
        return legacyKeys.get(oldId);
    }

    public FieldDescriptor getField(final String id) {
        return fieldsById.get(id);
    }

    public String getIdByFixTag(Integer fixTag) {
        return idByFixTag.get(fixTag);
    }

    /**
     * Linear scan over all fields. maskId must not be null because the comparison unboxes it. When
     * several fields share the mask id, the one returned follows HashMap iteration order. Returns
     * null when none matches.
     */
    public String findIdByMaskId(Integer maskId) {
        return fieldsById.values().stream()
                .filter(field -> FieldDescriptor.maskIdOf(field) == maskId)
                .findFirst()
                .map(FieldDescriptor::getId)
                .orElse(null);
    }

    /**
     * Null when the fix tag is unknown; fields without mask_id map to 0.
     */
    public Integer getMaskId(int fixTag) {
        return maskIdByFixTag.get(fixTag);
    }

    public boolean hasFixTag(Integer fixTag) {
        return idByFixTag.containsKey(fixTag);
    }

    public boolean isFlaggedFixTag(Integer fixTag) {
        return flaggedFixTags.contains(fixTag);
    }

    public List<String> getDefaultColumns(String table) {
        return defaultColumnsByTable.get(table);
    }

    public List<String> getDefaultMdColumns(String secType) {
        return defaultMdColumnsBySecType.get(secType);
    }

    public final void parseDefaultColumns(JSONObject root) throws JSONException {
        JSONArray defaultColumns = root.optJSONArray("default_columns");
        if (defaultColumns == null) {
            return;
        }
        for (int i = 0; i < defaultColumns.length(); ++i) {
            // Each entry must be an object with "columns" and "table"; otherwise the cast or
            // getJSONArray/getString throws and the whole construction fails. A repeated table
            // name replaces the earlier list.
            JSONObject entity = (JSONObject) defaultColumns.get(i);

            JSONArray columns = entity.getJSONArray("columns");
            List<String> columnsList = new ArrayList<>();
            for (int j = 0; j < columns.length(); ++j) {
                Object column = columns.get(j);
                if (column != null) {
                    // Non-string entries are kept through toString, so a number 5 becomes "5".
                    columnsList.add(column.toString());
                }
            }

            String table = entity.getString("table");
            defaultColumnsByTable.put(table, columnsList);
        }
    }

    public final void parseDefaultMdColumns(JSONObject root) throws JSONException {
        JSONArray defaultColumns = root.optJSONArray("default_md_columns");
        if (defaultColumns == null) {
            return;
        }

        for (int i = 0; i < defaultColumns.length(); ++i) {
            JSONObject entity = (JSONObject) defaultColumns.get(i);
            JSONArray columns = entity.getJSONArray("columns");
            List<String> columnsList = new ArrayList<>();
            for (int j = 0; j < columns.length(); ++j) {
                Object column = columns.get(j);
                if (column != null) {
                    columnsList.add(column.toString());
                }
            }

            // The secType list is stored even when the underlying part below is skipped.
            String secType = entity.getString("secType");
            defaultMdColumnsBySecType.put(secType, columnsList);
            JSONArray underlyingArr = entity.optJSONArray("underlying");
            List<String> underlyingList = null;
            if (underlyingArr != null) {
                underlyingList = new ArrayList<>(underlyingArr.length());
                for (int j = 0; j < underlyingArr.length(); ++j) {
                    underlyingList.add(underlyingArr.getString(j));
                }
            }
            String underlyingId = entity.optString("underlyingId");
            // Both underlyingId and a non-empty underlying array are needed; optString gives ""
            // when underlyingId is absent, which fails the first check.
            if (!BaseUtils.isNotEmpty(underlyingId) || !CommonUtils2.isNotEmptyCollection(underlyingList)) {
                continue;
            }

            // Example: {secType:"S", underlyingId:"U", underlying:["c1"], columns:[...]} stores
            // the columns under "S", ["c1"] under "U", and maps "S" to "U" for getUnderlyingId. A
            // "U" equal to another secType overwrites that type's list.
            defaultMdColumnsBySecType.put(underlyingId, underlyingList);
            underlyingIdBySecType.put(secType, underlyingId);
        }
    }

    public final void parseLegacyKeys(JSONObject root) throws JSONException {
        JSONObject legacyKeys = root.optJSONObject("legacy_keys");
        if (legacyKeys != null) {
            JSONArray names = legacyKeys.names();
            // names() is null for an empty object
            if (names == null) {
                return;
            }
            for (int i = 0; i < names.length(); ++i) {
                String oldId = names.getString(i);
                // Maps each old id to the value stored under it, read back through getLegacyKey.
                String newId = legacyKeys.optString(oldId);
                this.legacyKeys.put(oldId, newId);
            }
        }
    }

    public String getUnderlyingId(String ucSecType) {
        return underlyingIdBySecType.get(ucSecType);
    }

    /**
     * Rules a field or column can carry in display_rules. Each constant's id is the string matched
     * in JSON; most equal the constant name, but COMBINE_OPTION_CHAIN_ROWS is matched by
     * "COMBINE_ROWS".
     */
    public enum DisplayRules {

        LEFT("LEFT"),
        RIGHT("RIGHT"),
        CENTER("CENTER"),

        NEG_POS("NEG_POS"),
        PRICE("PRICE"),
        MARKET_DATA_TYPE("MARKET_DATA_TYPE"),
        HALTED("HALTED"),
        ZIG_ZAG("ZIG_ZAG"),
        PRICE_TICK("PRICE_TICK"),
        TIME("TIME"),
        FX_CHANGE("FX_CHANGE"),
        SENSITIVE("SENSITIVE"),
        FRACTIONAL("FRACTIONAL"),
        IN_THE_MONEY("IN_THE_MONEY"),
        APPLY_ITALICS("APPLY_ITALICS"),
        COLOR_FORMATTED("COLOR_FORMATTED"),
        IMAGE("IMAGE"),

        COMBINE("COMBINE"),
        COMBINE_OPTION_CHAIN_ROWS("COMBINE_ROWS"),
        COMBINE_SLASH("COMBINE_SLASH"),
        COMBINE_X("COMBINE_X"),
        COMBINE_NEWLINE("COMBINE_NEWLINE"),;

        private final String m_id;

        DisplayRules(String id) {
            this.m_id = id;
            // Registering here fills displayRulesById as the enum class initializes, so findById
            // works as soon as any constant is in use.
            getDisplayRules().put(id, this);
        }

        // Integer.MAX_VALUE means no alignment rule is set
        private static int detectGravity(List<DisplayRules> displayRules, boolean isChooserColumn) {
            // The first alignment rule in list order decides. Chooser columns get absolute
            // LEFT/RIGHT, and all others get layout-direction-relative START/END; for example,
            // [PRICE, RIGHT, LEFT] gives END for a non-chooser column.
            for (DisplayRules rule : displayRules) {
                if (rule == CENTER) {
                    return Gravity.CENTER;
                } else if (rule == LEFT) {
                    return isChooserColumn ? Gravity.LEFT : Gravity.START;
                } else if (rule == RIGHT) {
                    return isChooserColumn ? Gravity.RIGHT : Gravity.END;
                }
            }
            return Integer.MAX_VALUE;
        }

        private static DisplayRules findById(String id) {
            return getDisplayRules().get(id);
        }

        public static List<DisplayRules> parse(JSONArray displayRules) throws JSONException {
            // Never returns null: a missing array gives an empty list, which detectGravity
            // iterates directly. Unknown names are logged and dropped.
            List<DisplayRules> result = new ArrayList<>(1);

            if (displayRules != null) {
                for (int i = 0; i < displayRules.length(); i++) {
                    String ruleName = displayRules.getString(i);
                    DisplayRules rule = findById(ruleName);
                    if (rule != null) {
                        result.add(rule);
                    } else {
                        CommonUtils2.logErrorMessage(String.format("WebAppColumnsDescriptorWrapper.DisplayRules.parse: unhandled rule \"%s\"", ruleName));
                    }
                }
            }

            return result;
        }

        public String id() {
            return m_id;
        }

    }

    /**
     * Holds one entry of the fields array. Its lists come straight from DisplayRules.parse and
     * WebColumnOptionData.parseOptions, so they are non-null but may be empty.
     */
    public static class FieldDescriptor {
        public final String id;
        public final int fixTag;
        public final int maskId;
        public final List<DisplayRules> displayRules;
        public final List<WebColumnOptionData> options;

        /**
         * Static form of getMaskId, used as the filter in findIdByMaskId.
         */
        public static int maskIdOf(FieldDescriptor field) {
            return field.maskId;
        }

        public FieldDescriptor(final String id, final int fixTag, final int maskId, final List<DisplayRules> displayRules, final List<WebColumnOptionData> options) {
            this.fixTag = fixTag;
            this.id = id;
            this.maskId = maskId;
            this.displayRules = displayRules;
            this.options = options;
        }

        public List<DisplayRules> getDisplayRules() {
            return displayRules;
        }

        public int getFixTag() {
            return fixTag;
        }

        public String getId() {
            return id;
        }

        public int getMaskId() {
            return maskId;
        }

        public List<WebColumnOptionData> getOptions() {
            return options;
        }

        @Override
        public String toString() {
            // Empty option or rule lists print as "-".
            return String.format("[id=%s, fixTag=%s, maskId=%s, options=%s, rules=%s]",
                    id, fixTag, maskId,
                    CommonUtils2.isEmptyCollection(options) ? "-" : options,
                    !CommonUtils2.isEmptyCollection(displayRules) ? displayRules : "-");
        }

    }

    /**
     * Parsed column entry. Its field lists start empty and are filled by initFields after
     * construction. fields keeps every resolved field in JSON order; these are also split into
     * orderMaskFields and regularFields.
     */
    public static class ColumnDescriptor {
        public final String id;
        public final String description;
        public final String displayName;
        public final List<String> shortNames;
        public final List<DisplayRules> displayRules;
        public final List<WebColumnOptionData> options;
        public final List<WebColumnOptionData> sortOptions;
        public final int gravity;
        public final String serverSortKey;
        public final String sso;
        public final boolean oneTimeSession;
        public final String version;

        public final List<FieldDescriptor> sortingFields = new ArrayList<>(1);
        public final List<FieldDescriptor> fields = new ArrayList<>(1);
        public final List<FieldDescriptor> regularFields = new ArrayList<>();
        public final List<FieldDescriptor> orderMaskFields = new ArrayList<>();

        public ColumnDescriptor(String id, String description, String displayName, Object shortNames, List<DisplayRules> displayRules, List<WebColumnOptionData> options,
                                String serverSortKey, String sso, boolean oneTimeSession, String version) {
            this.id = id;
            this.description = description;
            this.displayName = displayName;
            this.shortNames = parseStringList(shortNames);
            this.displayRules = displayRules;
            this.options = options;
            // isChooserVisible hands this object to ColumnChooserDefaults while it is still being
            // built. At this point sortOptions, serverSortKey, sso, oneTimeSession and version are
            // not yet set, and the field lists are still empty.
            this.gravity = DisplayRules.detectGravity(displayRules, isChooserVisible());
            // Keeps only the options whose type name contains SORT.
            this.sortOptions = WebColumnOptionData.getSortOptions(options);
            this.serverSortKey = serverSortKey;
            this.sso = sso;
            this.oneTimeSession = oneTimeSession;
            this.version = version;
        }

        public static void initFields(ColumnDescriptor columnDescriptor, List<FieldDescriptor> fields, List<FieldDescriptor> sortingFields) {
            columnDescriptor.addFields(fields, sortingFields);
        }

        public String getDisplayName() {
            return displayName;
        }

        public List<String> getShortNames() {
            return shortNames;
        }

        public List<DisplayRules> getDisplayRules() {
            return displayRules;
        }

        public List<FieldDescriptor> getFields() {
            return fields;
        }

        public List<FieldDescriptor> getOrderMaskFields() {
            return orderMaskFields;
        }

        public List<FieldDescriptor> getRegularFields() {
            return regularFields;
        }

        public int getGravity() {
            return gravity;
        }

        public String getId() {
            return id;
        }

        public final boolean isChooserVisible() {
            return ColumnChooserDefaults.isInstrumentDescriptor(this);
        }

        public boolean isOneTimeSession() {
            return oneTimeSession;
        }

        public List<WebColumnOptionData> getOptions() {
            return options;
        }

        public String getServerSortKey() {
            return serverSortKey;
        }

        /**
         * Appends, so a second call duplicates entries. A field with an ORDER_MASK option goes to
         * orderMaskFields and every other field to regularFields; all of them remain in fields.
         */
        public final void addFields(List<FieldDescriptor> fields, List<FieldDescriptor> sortingFields) {
            this.fields.addAll(fields);
            this.sortingFields.addAll(sortingFields);
            for (FieldDescriptor f : fields) {
                if (WebColumnOptionData.hasOption(f.getOptions(), WebColumnOptionData.Type.ORDER_MASK)) {
                    this.orderMaskFields.add(f);
                } else {
                    this.regularFields.add(f);
                }
            }
        }

        public List<FieldDescriptor> getSortingFields() {
            return sortingFields;
        }

        public List<WebColumnOptionData> getSortOptions() {
            return sortOptions;
        }
    }

    /**
     * Null input gives null. A JSONArray yields its non-empty strings; if reading an element
     * fails, the error is logged and the strings read so far are returned. Anything else is
     * trimmed as a whole and split on ";", so " A;;B " gives ["A", "", "B"], keeping inner blanks
     * and spaces around semicolons.
     */
    public static List<String> parseStringList(Object object) {
        if (object == null) {
            return null;
        } else {
            List<String> result = new ArrayList<>();
            if (object instanceof JSONArray) {
                try {
                    JSONArray jsonArray = (JSONArray) object;
                    for (int j = 0; j < jsonArray.length(); ++j) {
                        String shortName = jsonArray.getString(j);
                        if (BaseUtils.isNotEmpty(shortName)) {
                            result.add(shortName);
                        }
                    }
                } catch (Exception e) {
                    CommonUtils2.logErrorWithCause("findShortestName failed", e);
                }
            } else {
                result.addAll(Arrays.asList(object.toString().trim().split(";")));
            }
            return result;
        }
    }
}
