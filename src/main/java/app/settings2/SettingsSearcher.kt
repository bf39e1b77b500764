package app.settings2

import atws.shared.activity.config.SettingsBuilder
import java.util.Locale

class SettingsSearcher(val searchableSettings: List<SearchableSetting>) {

    /**
     * Returns the index of the first occurrence of [query] in [text], or -1 if there is none.
     */
    fun indexOf(query: String, text: String): Int {
        val qlen = query.length
        val tlen = text.length
        val skipTable = buildSkipTable(query)

        var i = 0
        var j = 0
        // Only start positions where the whole query still fits are tried, so text[i + j] never
        // goes past the end.
        while (i < (tlen - qlen + 1)) {
            while (text[i + j] == query[j]) {
                if (++j >= qlen) return i
            }
            // After a partial match of j characters, the table gives how far the start may jump.
            // The characters already known to match are kept, so the text is not re-scanned.
            if (j > 0) {
                i += skipTable[j - 1]
                j = maxOf(j - skipTable[j - 1], 0)
            } else {
                i++
                j = 0
            }
        }
        return -1
    }

    /**
     * Builds the shift table used by [indexOf] for the given pattern.
     */
    fun buildSkipTable(s: String): IntArray {
        val m = s.length
        val skipTable = IntArray(m)
        var i = 1
        skipTable[0] = i
        while (true) {
            var k = 0
            while (i + k < m) {
                if (s[i + k] == s[k]) {
                    skipTable[i + k] = i
                    k++
                    continue
                }
                if (k == 0) {
                    skipTable[i] = i + 1
                    break
                }
                i += skipTable[k - 1]
                k = maxOf(k - skipTable[k - 1], 0)
            }
            if (i + k >= m) return skipTable
            i++
        }
    }

    fun filterSettings(query: String): List<SearchableSetting> {
        val matchedSettings = mutableListOf<SearchableSetting>()

        // Splitting on single spaces yields empty words for repeated spaces. They are ignored
        // below.
        val queryWords: List<String> = query.split(" ")

        for (searchableSetting in searchableSettings) {
            // A setting is added at most once: the first keyword matching any query word ends its
            // scan. Matching is case-insensitive substring search, and result order follows
            // searchableSettings.
            keywordForEach@ for (keyword in searchableSetting.keywords()) {
                for (queryWord in queryWords) {
                    if (queryWord.isNotEmpty()) {
                        val ciQueryWord = queryWord.lowercase(Locale.ROOT)
                        val ciKeyword = keyword.lowercase(Locale.ROOT)
                        if (indexOf(ciQueryWord, ciKeyword) > -1) {
                            matchedSettings.add(searchableSetting)
                            break@keywordForEach
                        }
                    }
                }
            }
        }

        return matchedSettings
    }

    interface SearchableSetting {
        /**
         * Returns the title of setting.
         */
        fun title(): String

        /**
         * Returns the description of setting.
         */
        fun description(): String

        /**
         * Returns the target setting screen for the given search result.
         */
        fun settingScreen(): SettingsBuilder.SettingScreen

        /**
         * Returns the words matched against the search query.
         */
        fun keywords(): List<String>
    }
}
