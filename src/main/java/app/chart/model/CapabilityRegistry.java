/*
 * Parses a capability string into a table that maps section tags such as "#T" or "#P" to lists of
 * records, each record being an optional name plus positional groups of comma-separated values. A
 * registry starts from a copy of a parent's tag table, and sections parsed from its own string
 * replace whole lists under the same tag. Lookups build per-tag tables keyed by record name on
 * first use and keep them. The query methods combine these tables: a parent record found by key
 * limits which names, values and rights apply, a sink record narrows them further, and "*" in a
 * group lifts a limit.
 */
package app.chart.model;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import app.message.IntStringMap;
import app.text.CommonUtils2;
import utils.StringList;
import utils.StringUtils;
import utils.VectorList;

public class CapabilityRegistry {
    public final Hashtable entries;
    /**
     * These tags are compared with whole section text, so a section must read exactly "#T", "#P"
     * and so on to feed the matching lookup.
     */
    public static String typeKey = "#T";
    public static String sinkKey = "#S";
    public static String parentKey = "#P";
    public static String requiredKey = "#R";
    public static String indexKey = "#I";
    public static String allowKey = "#A";
    public static String deniedKey = "#D";
    /**
     * Each cache below is filled on its first use and never cleared, so later changes to entries
     * are not seen once it has been built.
     */
    public Hashtable typeTable;
    public Hashtable sinkTable;
    public StringList allValues;
    public StringList allNames;
    public Hashtable parentTable;
    public Hashtable indexMap;
    public Hashtable allowMap;
    public Boolean requiredCache;
    public StringList deniedSet;

    public static class CapabilityRecord {
        public final String name;
        public final VectorList values;

        @Override
        public String toString() {
            return "CapabilityRecord[" + this.name + "]=" + this.values;
        }

        /**
         * Returns null when the record has no group at position or that group has no entry at
         * defaultPosition; stringAt(1, 0) on values [[a, b], [c]] gives "c".
         */
        public final String stringAt(int position, int defaultPosition) {
            if (this.values.size() > position) {
                StringList sl = (StringList)this.values.get(position);
                if (sl.size() > defaultPosition) {
                    return sl.getString(defaultPosition);
                }
            }
            return null;
        }

        public final StringList listOf(int position) {
            // A missing group yields a new empty list rather than null; where callers use the
            // result as a filter, an empty list rejects every candidate.
            return this.values.size() > position ? (StringList)this.values.get(position) : new StringList();
        }

        public final String getName() {
            return this.name;
        }

        public CapabilityRecord(String name, VectorList values) {
            this.name = name;
            this.values = values;
        }

        public static String valueAt(CapabilityRecord cr, int position, int defaultPosition) {
            return cr.stringAt(position, defaultPosition);
        }

        public static StringList listAt(CapabilityRecord cr, int position) {
            return cr.listOf(position);
        }

        public static String keyOf(CapabilityRecord cr) {
            return cr.getName();
        }
    }

    public CapabilityRegistry(CapabilityRegistry parent, String capabilities) {
        this.entries = new Hashtable();
        if (parent != null) {
            // putAll copies the parent's key-to-list references, so both registries share those
            // record lists; a tag parsed below replaces the list under that key instead of adding
            // to it.
            this.entries.putAll(parent.entries);
        }
        if (!CommonUtils2.isEmptyText(capabilities)) {
            CapabilityRegistry.parseInto(this.entries, capabilities);
        }
    }

    public CapabilityRegistry(String capabilities) {
        this(null, capabilities);
    }

    // A record reads "[name=]group:group:...", each group being a comma-separated list.
    public static CapabilityRecord parseRecord(String str) {
        // With an '=' the text before it becomes the record name and the text after it the groups;
        // without one the name stays null. For "v=a,b:c" the record is named "v" with groups [a,
        // b] and [c].
        StringList names = StringUtils.splitLegacy(str, "=");
        String value = null;
        String group = null;
        if (names.size() > 1) {
            String role = names.getString(0).trim();
            group = names.getString(1).trim();
            value = role;
        } else {
            group = names.getString(0).trim();
        }
        // A group skipped below shifts every later group down one position, which changes what
        // stringAt and listOf read for it.
        StringList groups = StringUtils.splitLegacy(group, ":");
        VectorList vlist = new VectorList();
        for (int i = 0; i < groups.size(); ++i) {
            String v = groups.getString(i);
            // Only groups for which isNotEmpty is true are kept, so the record holds just those
            // groups.
            if (!CommonUtils2.isNotEmpty(v)) continue;
            vlist.add(StringUtils.splitLegacy(v, ","));
        }
        return new CapabilityRecord(value, vlist);
    }

    public static Hashtable buildMap(Hashtable source, String key) {
        Hashtable map = new Hashtable();
        // Records are keyed by name, so a later record with the same name replaces an earlier one;
        // a record without a name has a null key, which Hashtable.put rejects with a
        // NullPointerException.
        VectorList list = (VectorList)source.get(key);
        if (list != null) {
            for (int i = 0; i < list.size(); ++i) {
                CapabilityRecord r = (CapabilityRecord)list.get(i);
                map.put(CapabilityRecord.keyOf(r), r);
            }
        }
        return map;
    }

    public static Hashtable buildTable(Hashtable source, String key) {
        // Builds the same name-to-record table as buildMap; getTypes and getSinks use this one,
        // the other lookups use buildMap.
        Hashtable table = new Hashtable();
        VectorList list = (VectorList)source.get(key);
        if (list != null) {
            for (int i = 0; i < list.size(); ++i) {
                CapabilityRecord r = (CapabilityRecord)list.get(i);
                table.put(CapabilityRecord.keyOf(r), r);
            }
        }
        return table;
    }

    // Sections are separated by '|'; a section starting with '#' opens a new record list under that key.
    public static void parseInto(Hashtable entries, String capabilities) {
        if (CommonUtils2.isEmptyText(capabilities)) {
            return;
        }
        StringList sections = StringUtils.splitLegacy(capabilities, "|");
        VectorList current = null;
        for (int i = 0; i < sections.size(); ++i) {
            String section = sections.getString(i);
            // Text before the first '#' section has no list to go into and is skipped; a tag that
            // appears twice gets a fresh list, dropping the earlier one's records.
            if (section.startsWith("#")) {
                current = new VectorList();
                entries.put(section, current);
                continue;
            }
            if (current == null) continue;
            current.add(CapabilityRegistry.parseRecord(section));
        }
    }

    public boolean isRequired() {
        if (this.requiredCache == null) {
            // The value is cached only when "#R" holds exactly one record; otherwise the lookup
            // repeats on each call and false is returned, as it is when the conversion yields
            // null.
            VectorList list = (VectorList)this.entries.get(requiredKey);
            if (list != null && list.size() == 1) {
                this.requiredCache = IntStringMap.toBooleanObject(CapabilityRecord.valueAt((CapabilityRecord)list.get(0), 0, 0));
            }
        }
        return this.requiredCache != null ? this.requiredCache : false;
    }

    public boolean isDenied(String name) {
        // The denied set is filled once, on the first call, whatever that call's name is.
        if (this.deniedSet == null) {
            this.deniedSet = new StringList();
            Vector list = (VectorList)this.entries.get(deniedKey);
            if (list != null) {
                // Each "#D" record contributes its first group, so a name is denied if it appears
                // in any of them.
                for (CapabilityRecord r : (Vector<CapabilityRecord>)list) {
                    StringList denied = CapabilityRecord.listAt(r, 0);
                    this.deniedSet.addAll(denied);
                }
            }
        }
        return this.deniedSet.contains(name);
    }

    public boolean isVisible(String name) {
        Vector rights = this.getRights(name);
        return rights.contains("v") || rights.contains("*");
    }

    public final Hashtable getTypes() {
        if (this.typeTable == null) {
            this.typeTable = CapabilityRegistry.buildTable(this.entries, typeKey);
        }
        return this.typeTable;
    }

    public int size() {
        // Counts allNames only once getAllNames has filled it; before that first call it returns 0
        // whatever the registry holds.
        return this.allNames != null ? this.allNames.size() : 0;
    }

    public final Hashtable getAllowMap() {
        if (this.allowMap == null) {
            this.allowMap = CapabilityRegistry.buildMap(this.entries, allowKey);
        }
        return this.allowMap;
    }

    public String getPreferred(String name) {
        // Keeps overwriting on each match, so the result is the last name in listNames order that
        // isMatch accepts, or null when none does.
        String preferred = null;
        StringList sl = this.listNames(name);
        for (int i = 0; i < sl.size(); ++i) {
            String test = sl.getString(i);
            if (!this.isMatch(name, test)) continue;
            preferred = test;
        }
        return preferred;
    }

    public final CapabilityRecord findRecord(String name) {
        // Hashtable key order is unspecified, so if several type records share the first value
        // name, which one is returned is not fixed.
        Enumeration enumeration = this.getTypes().keys();
        while (enumeration.hasMoreElements()) {
            String testKey = (String)enumeration.nextElement();
            CapabilityRecord rec = (CapabilityRecord)this.getTypes().get(testKey);
            if (!CapabilityRecord.valueAt(rec, 0, 0).equals(name)) continue;
            return rec;
        }
        return null;
    }

    public final StringList getAllValues() {
        // Collects the group-1 lists of all type records without duplicates, in the order met
        // while walking the unordered type table.
        if (this.allValues == null) {
            Enumeration enumeration = this.getTypes().keys();
            StringList temp = new StringList();
            while (enumeration.hasMoreElements()) {
                String testKey = (String)enumeration.nextElement();
                StringList sl = CapabilityRecord.listAt((CapabilityRecord)this.getTypes().get(testKey), 1);
                if (sl == null) continue;
                for (int i = 0; i < sl.size(); ++i) {
                    String test = sl.getString(i);
                    if (temp.contains(test)) continue;
                    temp.add(test);
                }
            }
            this.allValues = temp;
        }
        return this.allValues;
    }

    public final StringList getAllNames() {
        if (this.allNames == null) {
            Enumeration enumeration = this.getTypes().keys();
            StringList temp = new StringList();
            while (enumeration.hasMoreElements()) {
                String testKey = (String)enumeration.nextElement();
                String name = CapabilityRecord.valueAt((CapabilityRecord)this.getTypes().get(testKey), 0, 0);
                if (temp.contains(name)) continue;
                temp.add(name);
            }
            this.allNames = temp;
        }
        return this.allNames;
    }

    public StringList getAllowKeys() {
        Enumeration enumeration = this.getAllowMap().keys();
        StringList result = new StringList();
        while (enumeration.hasMoreElements()) {
            String key = (String)enumeration.nextElement();
            result.add(key);
        }
        return result;
    }

    public String joinNames(String name, VectorList filter) {
        StringList list = this.listNames(name);
        StringBuffer buf = new StringBuffer();
        int count = 0;
        for (int i = 0; i < list.size(); ++i) {
            String testName = (String)list.get(i);
            // A null filter keeps every name; with names [a, b, c] and filter [a, c] the result is
            // "a,c", with commas only between kept names.
            if (filter != null && !filter.contains(testName)) continue;
            if (!(count == 0)) {
                buf.append(",");
            }
            buf.append(list.get(i));
            ++count;
        }
        return buf.toString();
    }

    public StringList getAllowed(String key) {
        // Resolves with no name filter, the key's default sink, and the "l" value excluded.
        return this.resolve(key, null, this.getDefaultName(key), true);
    }

    public final StringList resolve(String key, String name, String type, boolean excludeLink) {
        StringList selectedVariables;
        // Candidate values come from the key's parent record, group 2, or from all type values
        // when there is no parent or that group is just "*".
        CapabilityRecord parent = CommonUtils2.isEmptyText(key) ? null : (CapabilityRecord)this.getParents().get(key);
        if (parent == null) {
            selectedVariables = this.getAllValues();
        } else {
            selectedVariables = CapabilityRecord.listAt(parent, 2);
            if (selectedVariables.size() == 1 && "*".equals(selectedVariables.get(0))) {
                selectedVariables = this.getAllValues();
            }
        }
        CapabilityRecord test = CommonUtils2.isEmptyText(name) ? null : this.findRecord(name);
        Vector group = test == null ? null : CapabilityRecord.listAt(test, 1);
        CapabilityRecord typeRec = CommonUtils2.isEmptyText(type) ? null : (CapabilityRecord)this.getSinks().get(type);
        StringList typeSample = typeRec != null ? CapabilityRecord.listAt(typeRec, 1) : null;
        // A "*" anywhere in the named record's group 1 turns off that filter; a record lacking
        // group 1 keeps it on as an empty list that rejects every value.
        Vector filterRoleNames = group == null ? null : (group.contains("*") ? null : group);
        StringList result = new StringList();
        for (int i = 0; i < selectedVariables.size(); ++i) {
            String test2 = selectedVariables.getString(i);
            // A value is kept only if it is in the name's group, matches one of the sink's type
            // keys through matchesAnyRule, and, when excludeLink is set, is not "l"; each absent
            // record skips its test.
            if (filterRoleNames != null && !filterRoleNames.contains(test2) || typeSample != null && !this.matchesAnyRule(test2, typeSample) || excludeLink && "l".equals(test2)) continue;
            result.add(test2);
        }
        return result;
    }

    public StringList listNames(String key) {
        return this.filterByRule(key, this.getDefaultName(key));
    }

    public final StringList filterByRule(String key, String defaultType) {
        StringList selectedSinks;
        // Candidate names come from the parent record's group 1, with no parent or a lone "*"
        // meaning all type names.
        CapabilityRecord parent = CommonUtils2.isEmptyText(key) ? null : (CapabilityRecord)this.getParents().get(key);
        if (parent == null) {
            selectedSinks = this.getAllNames();
        } else {
            selectedSinks = CapabilityRecord.listAt(parent, 1);
            if (selectedSinks.size() == 1 && "*".equals(selectedSinks.get(0))) {
                selectedSinks = this.getAllNames();
            }
        }
        StringList sl = new StringList();
        if (selectedSinks != null) {
            CapabilityRecord typeRec = CommonUtils2.isEmptyText(defaultType) ? null : (CapabilityRecord)this.getSinks().get(defaultType);
            Vector allowedTypes = typeRec == null ? null : CapabilityRecord.listAt(typeRec, 1);
            for (int i = 0; i < selectedSinks.size(); ++i) {
                String test = (String)selectedSinks.get(i);
                CapabilityRecord test2 = this.findRecord(test);
                // Names without a type record are dropped, and with a sink record only names whose
                // type record key is listed in the sink's group 1 survive.
                if (test2 == null || allowedTypes != null && !allowedTypes.contains(CapabilityRecord.keyOf(test2))) continue;
                sl.add(test);
            }
        }
        return sl;
    }

    public String getDefaultName(String key) {
        String preferred = null;
        CapabilityRecord parent = key == null ? null : (CapabilityRecord)this.getParents().get(key);
        if (parent != null) {
            preferred = CapabilityRecord.valueAt(parent, 0, 0);
        }
        // Without a parent value, or with "*", the first key of the sink table is used; its order
        // is unspecified, and with no sinks the result stays null or "*".
        if (preferred == null || "*".equals(preferred)) {
            Enumeration enumeration = this.getSinks().keys();
            if (enumeration.hasMoreElements()) {
                preferred = (String)enumeration.nextElement();
            }
        }
        return preferred;
    }

    public StringList getRights(String key) {
        return this.getRightsFor(key, this.getDefaultName(key));
    }

    public final StringList getRightsFor(String key, String sink) {
        CapabilityRecord test = key == null ? null : (CapabilityRecord)this.getParents().get(key);
        CapabilityRecord sinkRec = sink == null ? null : (CapabilityRecord)this.getSinks().get(sink);
        Vector variableFactors = test == null ? null : CapabilityRecord.listAt(test, 3);
        Vector sinkFactors = sinkRec == null ? null : CapabilityRecord.listAt(sinkRec, 2);
        // A "*" in the parent's group 3 or the sink's group 2 disables that filter; a missing
        // record disables it too, but a record lacking the group yields an empty list that rejects
        // every key.
        Vector filterRoleNamess = variableFactors == null ? null : (variableFactors.contains("*") ? null : variableFactors);
        Vector filterSinks = sinkFactors == null ? null : (sinkFactors.contains("*") ? null : sinkFactors);
        StringList result = new StringList();
        // Candidate rights are the record names of the "#I" table, so a right must have an index
        // record to be returned at all.
        Enumeration itt = this.getIndexMap().keys();
        while (itt.hasMoreElements()) {
            String testKey = (String)itt.nextElement();
            if (filterRoleNamess != null && !filterRoleNamess.contains(testKey) || filterSinks != null && !filterSinks.contains(testKey)) continue;
            result.add(testKey);
        }
        return result;
    }

    public List<String> listMatches(String name) {
        ArrayList<String> list = new ArrayList<String>();
        StringList names = this.listNames(name);
        for (int i = 0; i < names.size(); ++i) {
            String s = names.getString(i);
            if (!this.isMatch(name, s)) continue;
            list.add(s);
        }
        return list;
    }

    public final Hashtable getIndexMap() {
        if (this.indexMap == null) {
            this.indexMap = CapabilityRegistry.buildMap(this.entries, indexKey);
        }
        return this.indexMap;
    }

    public final boolean matchesAnyRule(String rule, StringList sink) {
        for (int i = 0; i < sink.size(); ++i) {
            String item = sink.getString(i);
            // sink holds type-record keys; the rule matches when any of those records lists it in
            // group 1, and unknown keys are skipped.
            CapabilityRecord test = (CapabilityRecord)this.getTypes().get(item);
            Vector sl = test == null ? null : CapabilityRecord.listAt(test, 1);
            if (test == null || !sl.contains(rule)) continue;
            return true;
        }
        return false;
    }

    public boolean isMatch(String name, String test) {
        // Unlike getAllowed, "l" stays in the resolved values here: the test passes with two or
        // more values or with one value other than "l", so [l] alone fails.
        StringList names = this.resolve(name, test, this.getDefaultName(name), false);
        return names.size() > 1 || names.size() == 1 && !names.contains("l");
    }

    public boolean isExplicit(String name) {
        // True for a lone "*" value or for any list containing "l", such as [a, l].
        StringList names = this.resolve(name, null, this.getDefaultName(name), false);
        return names.size() == 1 && "*".equals(names.get(0)) || names.contains("l");
    }

    public final Hashtable getParents() {
        if (this.parentTable == null) {
            this.parentTable = CapabilityRegistry.buildMap(this.entries, parentKey);
        }
        return this.parentTable;
    }

    public final Hashtable getSinks() {
        if (this.sinkTable == null) {
            this.sinkTable = CapabilityRegistry.buildTable(this.entries, sinkKey);
        }
        return this.sinkTable;
    }
}
