/*
 * Configures the manageable list model for portfolio ribbon metrics. The allowed flags and the
 * display labels are both built from the PortfolioRibbonData entries that are not static. Each map
 * is built once on its first read and cached in its lateinit field. Resetting clears the user's
 * stored ribbon metric choices.
 */
package app.manageitems

import app.ids.StringIds
import app.resources.AndroidResources
import atws.activity.account.PortfolioRibbonData
import atws.shared.persistent.UserPersistentStorage

class PortfolioRibbonSettings(storageKey: String) :
    ManageableListModel(storageKey) {
    lateinit var savedIdToLabelMap: Map<String, String>
    lateinit var savedIdToAllowedMap: Map<String, Boolean>

    override val visibleCount: Int
        get() = 1

    override val title: String
        get() = AndroidResources.getString(StringIds.RIBBON_MANAGE_METRICS)

    override val allowedItems: Map<String, Boolean>
        get() {
            // The isInitialized check makes the map get built only on the first read of this
            // property.
            if (!::savedIdToAllowedMap.isInitialized) {
                savedIdToAllowedMap = PortfolioRibbonData.values().filter { !it.isStatic() }
                    .associate { d -> d.id to d.allowed() }
            }
            return savedIdToAllowedMap
        }

    override val itemNames: Map<String, String>
        get() {
            if (!::savedIdToLabelMap.isInitialized) {
                savedIdToLabelMap = PortfolioRibbonData.all().filter { !it.isStatic() }
                    .associate { d -> d.id to (d.longLabel ?: "") }
            }
            return savedIdToLabelMap
        }

    override fun resetOverrides() {
        // Nothing is reset when getInstance returns null.
        UserPersistentStorage.getInstance()?.resetPortfolioRibbonMetrics()
    }

    override val availableHeaderLabel: String
        get() = AndroidResources.getString(StringIds.HIDDEN)
}
