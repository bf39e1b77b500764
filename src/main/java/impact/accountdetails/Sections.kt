/*
 * Turns a JSON payload into an ordered list of named sections, each holding visible and hidden
 * entries. Sections.parse walks the top-level sections array and hands each entry object to
 * Entry.parse. It passes along the one baseCurrency read from the root, so every entry carries it.
 * Elements that are not JSON objects are skipped at both levels rather than failing the parse.
 */
package impact.accountdetails

import account.AccountNotice
import org.json.JSONObject

class Sections(val sections: List<Section>) {

    companion object SectionsParser {
        fun parse(json: JSONObject): Sections? {
            val rawSections = json.optJSONArray("sections")
            val baseCurrency = json.optString("baseCurrency")
            // A missing or non-array sections key makes the whole parse return null, while an
            // empty array yields a Sections with no sections.
            rawSections?.let {
                val sections = ArrayList<Section>()
                for (sectionIndex in 0 until rawSections.length()) {
                    val rawSection = rawSections.optJSONObject(sectionIndex)
                    // Non-object elements are dropped, so the resulting list can be shorter than
                    // the JSON array and its indices need not line up.
                    rawSection?.let {
                        val sectionName = rawSection.optString("name")
                        val entries = ArrayList<Entry>()
                        val rawEntries = rawSection.optJSONArray("entries")
                        rawEntries?.let { rawEntries ->
                            for (entryIndex in 0 until rawEntries.length()) {
                                val rawEntry = rawEntries.optJSONObject(entryIndex)
                                val entry = Entry.parse(rawEntry, baseCurrency)
                                entry?.let { entries.add(it) }
                            }
                        }
                        // Hidden entries are parsed exactly like visible ones; only the list they
                        // land in differs.
                        val hiddenEntries = ArrayList<Entry>()
                        val rawHiddenEntries = rawSection.optJSONArray("hiddenEntries")
                        rawHiddenEntries?.let { rawHiddenEntries ->
                            for (entryIndex in 0 until rawHiddenEntries.length()) {
                                val rawEntry = rawHiddenEntries.optJSONObject(entryIndex)
                                val entry = Entry.parse(rawEntry, baseCurrency)
                                entry?.let { hiddenEntries.add(it) }
                            }
                        }

                        sections.add(Section(sectionName, entries, hiddenEntries))
                    }
                }
                return Sections(sections)
            }
            return null
        }
    }

    data class Section(val name: String, val entries: List<Entry>, val hiddenEntries: List<Entry>)

    data class Entry(val name: String, val value: String, val styles: List<String>?, val baseCurrency: String?,
                     val complianceAnnotate: AccountNotice?) {

        companion object EntryParser {
            fun parse(json: JSONObject?, baseCurrency: String?): Entry? {
                // optJSONObject yields null for non-object elements, so this check is what drops
                // them from both entry lists.
                if(json == null) {
                    return null
                }
                val entryName = json.optString("name")
                val entryValue = json.optString("value")
                val style = json.optJSONArray("style")
                val complianceAnnotateJson = json.optJSONObject("complianceAnnotate")
                val complianceAnnotate = AccountNotice.parseNotice(complianceAnnotateJson?.toString(), null)

                // styles stays null when the style key is absent, but becomes an empty list for an
                // empty array, so callers can tell the two cases apart.
                var styles: ArrayList<String>? = null
                if (style != null) {
                    styles = ArrayList<String>()
                    val styleLength = style.length()
                    for (index in 0 until styleLength) {
                        styles.add(style.getString(index))
                    }
                }

                return Entry(entryName, entryValue, styles, baseCurrency, complianceAnnotate)
            }
        }
    }

}
