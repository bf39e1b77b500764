/*
 * Describes a section header row in a manageable list. It reports the HEADER item type so the list
 * adapter builds a header view for it, and two instances count as equal only when both id and
 * label match.
 */
package app.manageitems

import atws.shared.ui.manageitems.IManageableItem

class ManageableHeaderItem(
        private val itemId: String,
        val label: String // text tag, not a resource id
) : IManageableItem {
    override fun getId(): String = itemId

    override fun getItemType(): IManageableItem.ManageableItemType = IManageableItem.ManageableItemType.HEADER

    /**
     * Equality and the hash cover both fields, so list diffing treats a header with a changed
     * label as a different item.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is ManageableHeaderItem) return false

        if (itemId != o.itemId) return false
        if (label != o.label) return false

        return true
    }

    override fun hashCode(): Int {
        var result = itemId.hashCode()
        result = 31 * result + label.hashCode()
        return result
    }

    override fun toString(): String {
        return "ManageableHeaderItem(id=$itemId, label=$label)"
    }
}
