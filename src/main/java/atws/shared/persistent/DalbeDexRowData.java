/*
 * Lists the choices for three option sections (strike count, time period and trading class), each
 * with an id, a server value, a display text and a text for the ellipsis menu. The two-argument
 * constructor uses the id as server value and one text for both display fields. The localized
 * texts are read once, when the enum class is initialized. findById looks up a row by id only
 * within the named section.
 */
package atws.shared.persistent;

import app.ids.StringIds;

import app.resources.AndroidResources;

import utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public enum DalbeDexRowData {
    STRIKES_4("4", AndroidResources.getString(StringIds.strikes_4)),
    STRIKES_8("8", AndroidResources.getString(StringIds.strikes_8)),
    STRIKES_12("12", AndroidResources.getString(StringIds.strikes_12)),
    STRIKES_20("20", AndroidResources.getString(StringIds.strikes_20)),
    /**
     * Sends null as its server value, unlike the other rows.
     */
    STRIKES_ALL("All", null, AndroidResources.getString(StringIds.strikes_all), AndroidResources.getString(StringIds.strikes_all_menu)),
    MONTH_1("1M", AndroidResources.getString(StringIds.month_1)),
    MONTHS_3("3M", AndroidResources.getString(StringIds.months_3)),
    MONTHS_6("6M", AndroidResources.getString(StringIds.months_6)),
    YEAR_1("1Y", AndroidResources.getString(StringIds.year_1)),
    YEARS_2("2Y", AndroidResources.getString(StringIds.years_2)),
    MAX("MAX", "MAX", AndroidResources.getString(StringIds.max), AndroidResources.getString(StringIds.max_menu)),
    ALL_CLASSES("All Classes", "All Classes", AndroidResources.getString(StringIds.all_classes), AndroidResources.getString(StringIds.all_classes_menu)),
    HIDE_WEEKLIES("Hide Weeklies", AndroidResources.getString(StringIds.hide_weeklies)),
;

    private String m_id;
    private String m_translatedValue;
    private String m_ellipsisMenuValue;
    private String m_serverValue;

    /**
     * Enum constants are built before this static block runs, so every array here holds non-null
     * references.
     */
    private static Map<String, DalbeDexRowData[]> m_sections = new HashMap<>();

    static {
        m_sections.put("STRIKES", new DalbeDexRowData[]{STRIKES_4, STRIKES_8, STRIKES_12, STRIKES_20, STRIKES_ALL});
        m_sections.put("TIME_PERIOD", new DalbeDexRowData[]{MONTH_1, MONTHS_3, MONTHS_6, YEAR_1, YEARS_2, MAX});
        m_sections.put("TRADING_CLASS", new DalbeDexRowData[]{ALL_CLASSES, HIDE_WEEKLIES});
    }

    DalbeDexRowData(String id, String value) {
        this(id, id, value, value);
    }

    DalbeDexRowData(String id, String serverValue, String displayValue, String ellipsisMenuValue) {
        m_id = id;
        m_translatedValue = displayValue;
        m_ellipsisMenuValue = ellipsisMenuValue;
        m_serverValue = serverValue;
    }

    /**
     * An unknown section or id gives null. For example, findById("TIME_PERIOD", "3M") gives
     * MONTHS_3, but findById("STRIKES", "3M") gives null because only the named section is
     * searched.
     */
    public static DalbeDexRowData findById(String section, String id) {
        DalbeDexRowData[] rows = m_sections.get(section);
        if(rows != null) {
            for(DalbeDexRowData row : rows) {
                if (StringUtils.equalStrings(row.m_id, id))  {
                    return row;
                }
            }
        }
        return null;
    }

    public String ellipsisMenuValue() {
        return m_ellipsisMenuValue;
    }

    public String id() {
        return m_id;
    }

    public String serverValue() {
        return m_serverValue;
    }

    public String translatedValue() {
        return m_translatedValue;
    }
}
