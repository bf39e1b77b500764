package app.manageitems

import androidx.core.util.Predicate
import app.ids.StringIds
import app.resources.AndroidResources
import atws.shared.persistent.UserPersistentStorage
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import utils.CommonUtils2

/**
 * Model class for managing a list of manageable items.
 * This class handles loading, saving, and modifying the visible and available items.
 *
 * @property storageKey The key used to store and retrieve the configuration from persistent storage,
 *                      required to manage different configuration preferences.
 */
abstract class ManageableListModel(protected val storageKey: String) {

    companion object {

        /**
         * Always returns a usable config: malformed JSON is logged, and JSON that parses to null
         * (for example "null" or an empty string), gives both id lists empty.
         */
        @JvmStatic
        fun parseConfig(json: String): ManageableItemConfig {
            return try {
                GsonBuilder().create().fromJson(json, ManageableItemConfig::class.java)
            } catch (e: JsonSyntaxException) {
                CommonUtils2.logErrorMessage("Failed to parse ManageableItemConfig from json.")
                null
            } ?: ManageableItemConfig(emptyList(), emptyList())
        }

        @JvmStatic
        fun serializeConfig(config: ManageableItemConfig): String {
            return GsonBuilder().create().toJson(config)
        }

    }

    abstract val availableHeaderLabel: String
    abstract val itemNames: Map<String, String>
    /**
     * Items whose id maps to anything but true are hidden; ids not present in the map are allowed.
     * An empty map turns filtering off completely.
     */
    abstract val allowedItems: Map<String, Boolean> // items whose id maps to anything but true are hidden
    abstract val title: String
    open val visibleHeaderLabel: String
        get() = AndroidResources.getString(StringIds.VISIBLE)

    abstract fun resetOverrides()
    /**
     * Lower bound for the visible group: an item cannot be moved out while the visible list size
     * equals this count.
     */
    abstract val visibleCount: Int


    // Ids of hidden items, kept so that saving does not drop them from storage
    protected var visibleIds: List<String> = listOf()
    /**
     * Ids of stored items that allowedItems currently hides. They are re-appended on save so a
     * later change to allowedItems can show them again.
     */
    protected var availableIds: List<String> = listOf()

    // The in-memory representation of the manageable list, initialized from persistent storage
    val manageableList: ManageableList = loadFromStorage()

    /**
     * Creates a `ManageableList` instance with default values for headers, reset item, and range, based on provided visible
     * and available items.
     *
     * @param visibleItems List of manageable items considered visible by default.
     * @param availableItems List of manageable items considered available by default.
     * @return A fully initialized `ManageableList` containing the provided items and calculated properties.
     */
    fun createManageableList(
            visibleItems: List<ManageableRegularItem>,
            availableItems: List<ManageableRegularItem>
    ): ManageableList {
        return ManageableList(
                visibleItems = visibleItems.toMutableList(),
                availableItems = availableItems.toMutableList(),
                visibleHeaderItem = ManageableHeaderItem("visible", visibleHeaderLabel),
                availableHeaderItem = ManageableHeaderItem("available", availableHeaderLabel),
                resetToDefaultItem = ManageableResetItem("reset"),
                visibleGroupIntRange = getVisibleRange(visibleItems)
        )
    }

    /**
     * Calculates the range of adapter positions taken by the visible items.
     *
     * @param visibleItems the list of visible manageable items.
     * @return an empty range if the `visibleItems` list is empty,
     *         otherwise a range starting from `1` to the size of the `visibleItems` list.
     */
    fun getVisibleRange(visibleItems: List<ManageableRegularItem>): IntRange {
        // Position 0 holds the visible header, so visible items occupy adapter positions 1..size.
        // For example, 3 visible items give 1..3.
        return if (visibleItems.isNotEmpty()) {
            1..visibleItems.size
        } else {
            IntRange.EMPTY
        }
    }

    /**
     * Builds the `ManageableList` from persistent storage.
     * Loads visible and available items and leaves out the ones that are not allowed.
     * Returns an empty list if no configuration is stored.
     *
     * @return Loaded `ManageableList`.
     */
    fun loadFromStorage(): ManageableList {
        val appSettings = UserPersistentStorage.getInstance()
        // With no storage instance or no saved config, both groups are empty, so displayItems is
        // empty and shows no headers and no reset row.
        val config = appSettings?.getManageableItemConfig(storageKey) ?: return createManageableList(listOf(), listOf())

        val itemNames = itemNames
        val allowedItems = this.allowedItems
        // Ids missing from itemNames still load, with an empty label, so they keep their place in
        // storage.
        var visibleItems = config.visibleItemIdList.map { id -> ManageableRegularItem(id, itemNames[id] ?: "", true) }
        var availableItems = config.availableItemIdList.map { id -> ManageableRegularItem(id, itemNames[id] ?: "", false) }

        visibleIds = listOf()
        availableIds = listOf()
        if (allowedItems.isNotEmpty()) {
            // Items missing from the map are allowed
            val isAllowed = Predicate<ManageableRegularItem> { item ->
                !allowedItems.containsKey(item.id) || allowedItems[item.id] == true
            }
            // The hidden id lists are cleared on every load. With an empty
            // allowedItems map they stay empty.
            visibleIds = visibleItems.filterNot { isAllowed.test(it) }.map { it.id }
            availableIds = availableItems.filterNot { isAllowed.test(it) }.map { it.id }
            visibleItems = visibleItems.filter { isAllowed.test(it) }
            availableItems = availableItems.filter { isAllowed.test(it) }
        }

        return createManageableList(visibleItems, availableItems)
    }

    /**
     * Resets the overrides and reloads the configuration from persistent storage,
     * then updates the internal list state.
     */
    fun reloadFromStorage() {
        // Overrides are reset before loading, so the reload reflects the stored config without any
        // in-memory overrides.
        resetOverrides()
        val config = loadFromStorage()
        // The instance is kept and only its contents are replaced, because adapters hold a
        // reference to manageableList.
        manageableList.copyFrom(config)
    }

    /**
     * Saves the current configuration to persistent storage,
     * together with the ids of the hidden items.
     */
    fun saveToStorage() {
        val appSettings = UserPersistentStorage.getInstance() ?: return
        // Hidden ids go after the shown ones, so the saved order is shown items first, then hidden
        // ones.
        val config = ManageableItemConfig(
                visibleItemIdList = manageableList.visibleItems.map { it.id } + visibleIds,
                availableItemIdList = manageableList.availableItems.map { it.id } + availableIds
        )
        appSettings.setManageableItemConfig(storageKey, config)
    }
}
