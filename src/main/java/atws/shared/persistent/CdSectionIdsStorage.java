/*
 * Saves the user's section configuration as one string and restores it: an ordered map from
 * section to checked flag, plus two ordered sets of ids. encode writes three groups in a fixed
 * order, and load splits them back out by position, resolving ids through CdSection's current
 * list. CdSection's list must therefore be initialized before load, or saved sections are not
 * found. Both load paths finish through includeNewSections, which adds sections the saved data
 * lacks with their default flags.
 */
package atws.shared.persistent;

import com.connection.fix.FixUtils;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import app.keyvalue.StringEncoder;
import app.keyvalue.StringLoader;
import app.text.tags.FixTag;
import utils.CommonUtils2;
import common.BaseUtils;

public class CdSectionIdsStorage implements StringEncoder, StringLoader {

    /**
     * Groups are split by GS, items within a group by RS, and each section id from its flag by US.
     */
    public final static String sectionSeparator = FixUtils.GS_STRING;
    public final static String itemSeparator = FixUtils.RS_STRING;
    public final static String valueSeparator = new String(new char[]{0x1F}); // Unit Separator.

    /**
     * The plainIds group starts with mkt_data when nothing was saved.
     */
    public LinkedHashSet<String> plainIds = new LinkedHashSet<>();
    public LinkedHashSet<String> recentIds = new LinkedHashSet<>();    // ordered collection
    public Map<CdSection, Boolean> checkedSections = new LinkedHashMap<>();   // ordered collection

    /**
     * Adds the sections missing from the saved configuration, each with its default checked state.
     */
    public static Map<CdSection, Boolean> includeNewSections(Map<CdSection, Boolean> checkedSections) {
        Map<CdSection, Boolean> res = new LinkedHashMap<>();
        CdSection lastHotSection = CdSection.findById(CdSection.prefixId("lasthot"));
        if (lastHotSection != null && !checkedSections.containsKey(lastHotSection)) {
            // The saved config has no "Last Hot" section: insert it at the top with its default state.
            res.put(lastHotSection, lastHotSection.isOnByDefault());
        }
        if (!checkedSections.keySet().contains(CdSection.orders)) {
            // The saved config has no Orders section: insert it after Position with its default state.
            for (Map.Entry<CdSection, Boolean> e : checkedSections.entrySet()) {
                res.put(e.getKey(), e.getValue());
                if (e.getKey().equals(CdSection.position)) {
                    res.put(CdSection.orders, CdSection.orders.isOnByDefault());
                }
            }
        } else {
            res.putAll(checkedSections);
        }
        for (CdSection s : CdSection.getEnabledSections().keySet()) {
            if (!res.keySet().contains(s)) {
                res.put(s, s.isOnByDefault());
                BaseUtils.logMessageWithFlag(String.format("CdSectionIdsStorage.includeNewSectionsIfNeeded: added new \"%s\" checked %s by default.", s, s.isOnByDefault() ? "ON" : "OFF"), true);
            }
        }
        return res;
    }

    @Override
    public String encode() {
        StringBuilder sb = new StringBuilder();
        for (CdSection id : checkedSections.keySet()) {
            if (sb.length() > 0) {
                sb.append(itemSeparator);
            }
            Boolean checked = checkedSections.get(id);
            sb.append(id.getId()).append(valueSeparator).append(FixTag.formatBoolean(checked));
        }
        sb.append(sectionSeparator);
        {
            // startPos makes RS appear only between the items of this group, not after the
            // preceding GS.
            int startPos = sb.length();
            for (String id : plainIds) {
                if (sb.length() > startPos) {
                    sb.append(itemSeparator);
                }
                sb.append(id);
            }
        }
        sb.append(sectionSeparator);
        {
            int startPos = sb.length();
            // Only the last 50 recent ids are written. For example, with 60 ids the first 10 are
            // skipped.
            int skip = Math.max(0, recentIds.size() - 50); // last 50 items to keep.
            for (String id : recentIds) {
                if (skip > 0) {
                    skip--;
                } else {
                    if (sb.length() > startPos) {
                        sb.append(itemSeparator);
                    }
                    sb.append(id);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Null or unavailable sections are dropped, and a missing flag counts as checked.
     */
    public final void putSection(Map<CdSection, Boolean> sections, CdSection section, String check) {
        if (section != null && section.isAvailable()) {
            boolean checked = CommonUtils2.isNotEmpty(check) ? FixTag.parseBoolean(check) : true;
            sections.put(section, checked);
        }
    }

    @Override
    public void load(String loaded) {
        LinkedHashSet<String> plain = new LinkedHashSet<>();
        LinkedHashSet<String> recent = new LinkedHashSet<>();
        final Map<CdSection, Boolean> checkedSections = new LinkedHashMap<>();
        if (loaded != null) {
            // The group index k decides how each item is read. String.split drops trailing empty
            // strings, so an empty final group yields nothing.
            String[] sections = loaded.split(sectionSeparator);
            for (int k = 0; k < sections.length; k++) {
                String[] items = (sections[k]).split(itemSeparator);
                for (String listItem : items) {
                    if (CommonUtils2.isEmptyText(listItem)) {
                        continue;
                    }
                    switch (k) {
                        case 0:
                            // When a saved id has replacement sections in the current list, those
                            // replacements take its flag instead of the id itself. For example, a
                            // saved fund entry sets r2_objective when that section is present.
                            String[] pair = listItem.split(valueSeparator);
                            String id = pair.length > 0 ? pair[0] : null;
                            String check = pair.length > 1 ? pair[1] : null;
                            CdSection section = CdSection.findById(id);
                            Set<String> oldIds = CdSection.getSectionIds(section);
                            if (section != null) {
                                final Set<CdSection> sectionsById = CdSection.resolveSections(oldIds);
                                if (sectionsById.size() > 0) {
                                    for (CdSection cs : sectionsById) {
                                        putSection(checkedSections, cs, check);
                                    }
                                    continue;
                                } else {
                                    putSectionById(checkedSections, id, check);
                                    continue;
                                }
                            }
                            // An id not found in the list is treated as a replacement id, and each
                            // built-in it replaces gets the saved flag.
                            Set<CdSection> sectionsZ = CdSection.getSectionsByKey(id);
                            if (sectionsZ != null) {
                                for (CdSection s : sectionsZ) {
                                    putSection(checkedSections, s, check);
                                }
                            }
                            break;
                        case 1:
                            plain.add(listItem);
                            break;
                        case 2:
                            recent.add(listItem);
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            // With no saved data, mkt_data is the only plain id, and the checked map comes wholly
            // from includeNewSections defaults.
            plain.add(CdSection.mktData.getId());
        }
        // The fields are assigned only after parsing ends.
        this.checkedSections = includeNewSections(checkedSections);
        this.plainIds = plain;
        this.recentIds = recent;
    }

    public final void putSectionById(Map<CdSection, Boolean> checkedSections, String id, String check) {
        CdSection cdSection = CdSection.findById(id);
        if (cdSection != null) {
            putSection(checkedSections, cdSection, check);
        }
    }

    /**
     * Returns the live map, unlike the id-set getters, which return copies. The setters store
     * copies of what they are given.
     */
    public Map<CdSection, Boolean> getCheckedSections() {
        return checkedSections;
    }

    public LinkedHashSet<String> getRecentIds() {
        return new LinkedHashSet<>(recentIds);
    }

    public void setRecentIds(LinkedHashSet<String> recentIds) {
        this.recentIds = new LinkedHashSet<>(recentIds);
    }

    public LinkedHashSet<String> getPlainIds() {
        return new LinkedHashSet<>(plainIds);
    }

    public void setPlainIds(LinkedHashSet<String> plainIds) {
        this.plainIds = new LinkedHashSet<>(plainIds);
    }

    public void setCheckedSections(Map<CdSection, Boolean> checkedSections) {
        this.checkedSections = new LinkedHashMap<>(checkedSections);
    }
}
