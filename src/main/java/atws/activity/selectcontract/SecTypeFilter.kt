/*
 * Splits a fixed list of sec types into two groups, based on each type's visibility flag in
 * AppSettings, and produces titled rows for them. Group 0 holds the visible types and group 1 the
 * others. refreshGroups rebuilds both lists from storage, and each method that writes to storage
 * calls it afterward so the groups match the stored flags. A group reports a row count that is one
 * more than its item count, or zero when it is empty.
 */
package atws.activity.selectcontract

import atws.app.R
import atws.shared.persistent.AppSettings
import app.contract3.SecType
import app.resources.AndroidResources

class SecTypeFilter(
    private val secTypes: List<SecType>,
    private val storage: AppSettings
) {
    val groups: List<SecTypeGroup>

    init {
        groups = listOf(SecTypeGroup(enabled = false), SecTypeGroup(enabled = true))
        refreshGroups()
    }

    /**
     * Five types use fixed localized titles; every other type falls back to its displayName.
     */
    fun getSecTypeTitle(secType: SecType): String {
        return when (secType) {
            SecType.STOCK -> AndroidResources.getString(R.string.STOCKS)
            SecType.INDEX -> AndroidResources.getString(R.string.INDEXES)
            SecType.COMMODITY -> AndroidResources.getString(R.string.COMMODITIES)
            SecType.CFD -> AndroidResources.getString(R.string.CFDS)
            SecType.WARRANT -> AndroidResources.getString(R.string.WARRANTS)
            else -> secType.displayName
        }
    }

    /**
     * True when group 0, the visible types, has any entries.
     */
    fun hasDisabled() = groups[0].items.isNotEmpty()

    fun hasEnabled() = groups[1].items.isNotEmpty()

    fun refreshGroups() {
        // Both lists are cleared before refilling, so calling this again never creates duplicate
        // items.
        groups[0].items.clear()
        groups[1].items.clear()
        // Sec types with the stored flag set go to the first group, the others to the second
        secTypes.forEach { secType ->
            val group = if (storage.isSecTypeVisible(secType)) 0 else 1
            // Visible types form the first group ("Added"), unchecked with a remove sign; the
            // others are checked in the second group ("Available").
            groups[group].items += SecTypeItem(secType, getSecTypeTitle(secType), checked = group != 0)
        }
    }

    fun enabledAll() {
        // Stores true for every sec type and then rebuilds the groups.
        secTypes.forEach { secType -> storage.setSecTypeEnabled(secType, true) }
        refreshGroups()
    }

    fun toggleSecType(secType: SecType) {
        // Flips the stored flag, so after the rebuild the type sits in the other group.
        storage.setSecTypeEnabled(secType, !storage.isSecTypeVisible(secType))
        refreshGroups()
    }

    class SecTypeItem(
        val secType: SecType,
        val title: String,
        val checked: Boolean,
    )

    class SecTypeGroup(val enabled: Boolean) {
        val items = ArrayList<SecTypeItem>()

        /**
         * One row more than the number of items, or none at all when empty: for example, 3 items
         * give 4 rows and 0 items give 0.
         */
        val rowCount: Int get() = if (items.isNotEmpty()) items.size + 1 else 0
    }
}
