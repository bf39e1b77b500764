/*
 * Works out which contract-detail sections a tab shows and in what order. The defaults come from
 * the widgets of the matching tab in a bundled JSON descriptor, and a saved comma-separated list
 * in user storage replaces them. getVisibleSections keeps the user's order but drops any entry the
 * record does not offer, and joinVisibleSections turns that list back into one comma-separated
 * string.
 */
package atws.activity.contractdetails4

import atws.shared.persistent.UserPersistentStorage
import control.Record
import org.json.JSONException
import org.json.JSONObject
import app.contract3.SecType
import melneno.WebAppDescriptorsMetaData

/**
 * Yields each widget's tag rather than its caption, and getUserSections falls back to this list.
 */
fun getTabCaptions(id: String?): List<String> = loadTabWidgets(id).map { it.tag }

fun loadTabWidgets(id: String?): List<WebAppSection> {
    val sections = ArrayList<WebAppSection>()
    try {
        // A null id never equals a tab's string id, so it yields an empty list. Widgets from every
        // tab with a matching id are appended in file order.
        val tabs = JSONObject(WebAppDescriptorsMetaData.QD_SECTIONS.readFile()).getJSONArray("tabs")
        for (i in 0 until tabs.length()) {
            val tab = tabs.getJSONObject(i)
            if (tab.getString("id") == id) {
                val widgets = tab.getJSONArray("widgets")
                for (j in 0 until widgets.length()) {
                    val widget = widgets.getJSONObject(j)
                    sections.add(WebAppSection(widget.getString("caption"), widget.getString("tag")))
                }
            }
        }
    } catch (e: JSONException) {
        // sections read before the malformed entry are kept
    }
    return sections
}

fun getSectionsFromRecord(r: Record, tabId: String): List<String> {
    val supportedSections = r.supportedSections()
    // A record with no sections (7872) or no entry for the tab offers no sections, so nothing is
    // visible.
    return supportedSections?.get(tabId)?.split(",") ?: emptyList()
}

fun getUserSections(tabId: String?): List<String> =
        UserPersistentStorage.peekInstance()?.getCdWebSections(tabId)?.split(",") ?: getTabCaptions(tabId)

// Keeps the user's order, limited to the sections the record offers
fun getVisibleSections(r: Record, tabId: String): List<String> =
        getSectionsFromRecord(r, tabId).let { serverSections ->
            getUserSections(tabId).filter { userSection ->
                serverSections.contains(userSection)
            }.toMutableList().apply {
                // Crypto records always get "profile", appended last, even when the record does
                // not list it.
                if (!contains("profile") && SecType.isCrypto(SecType.fromCode(r.secType))) {
                    add("profile")
                }
            }
        }

fun joinVisibleSections(record: Record, sectionId: String): String {
    var result = ""
    getVisibleSections(record, sectionId).forEach {
        result = "$result$it,"
    }
    // Drops the trailing comma, so ["a","b"] becomes "a,b," and then "a,b". An empty list stays
    // "".
    if (result.length > 1 && result.endsWith(",")) {
        result = result.substring(0, result.length - 1)
    }
    return result
}
