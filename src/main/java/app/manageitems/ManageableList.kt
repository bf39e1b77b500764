package app.manageitems

import atws.shared.ui.manageitems.IManageableItem

/**
 * visibleGroupIntRange must cover adapter positions 1..visibleItems.size, or be empty. Any code
 * that changes visibleItems has to update the range.
 */
class ManageableList(
        var visibleItems: MutableList<ManageableRegularItem>,
        var availableItems: MutableList<ManageableRegularItem>,
        var visibleHeaderItem: ManageableHeaderItem,
        var availableHeaderItem: ManageableHeaderItem,
        var resetToDefaultItem: ManageableResetItem,
        var visibleGroupIntRange: IntRange  //  `visibleGroupIntRange` and `visibleItems` should have the same size
) {

    /**
     * The lists are shared with other rather than copied, so later changes through either object
     * affect both.
     */
    fun copyFrom(other: ManageableList) {
        visibleItems = other.visibleItems
        availableItems = other.availableItems
        visibleHeaderItem = other.visibleHeaderItem
        availableHeaderItem = other.availableHeaderItem
        resetToDefaultItem = other.resetToDefaultItem
        visibleGroupIntRange = other.visibleGroupIntRange
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is ManageableList) return false

        if (visibleItems != o.visibleItems) return false
        if (availableItems != o.availableItems) return false
        if (visibleHeaderItem != o.visibleHeaderItem) return false
        if (availableHeaderItem != o.availableHeaderItem) return false
        if (resetToDefaultItem != o.resetToDefaultItem) return false
        if (visibleGroupIntRange != o.visibleGroupIntRange) return false
        return true
    }

    override fun hashCode(): Int {
        var result = visibleItems.hashCode()
        result = 31 * result + availableItems.hashCode()
        result = 31 * result + visibleHeaderItem.hashCode()
        result = 31 * result + availableHeaderItem.hashCode()
        result = 31 * result + resetToDefaultItem.hashCode()
        result = 31 * result + visibleGroupIntRange.hashCode()
        return result
    }

    override fun toString(): String {
        return "ManageableList(visibleItems=$visibleItems, availableItems=$availableItems, visibleHeaderItem=$visibleHeaderItem, availableHeaderItem=$availableHeaderItem, resetToDefaultItem=$resetToDefaultItem, visibleGroupIntRange=$visibleGroupIntRange)"
    }

    // Builds the combined list of headers, items and the reset item in display order
    val displayItems: List<IManageableItem>
        get() = mutableListOf<IManageableItem>().apply {
            // Add visible section only if visibleItems is not empty
            if (visibleItems.isNotEmpty()) add(visibleHeaderItem)
            // The order here defines adapter positions: visible header, visible items, available
            // header, available items, then reset. getVisibleRange relies on the visible header
            // being at position 0.
            addAll(visibleItems)
            // Add available section only if availableItems is not empty
            if (availableItems.isNotEmpty()) add(availableHeaderItem)
            addAll(availableItems)
            // Add reset section only if either visible or available item list is not empty
            if (availableItems.isNotEmpty() || visibleItems.isNotEmpty()) add(resetToDefaultItem)
        }
}
