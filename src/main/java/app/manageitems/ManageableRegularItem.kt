/*
 * Holds one regular entry of a manageable item list: its id, its label and whether it currently
 * sits in the visible group.
 */
package app.manageitems

import atws.shared.ui.manageitems.IManageableItem

data class ManageableRegularItem(
    private val itemId: String,
    val label: String,
    var isInVisibleGroup:Boolean
):IManageableItem{
    override fun getId(): String = itemId

    override fun getItemType(): IManageableItem.ManageableItemType {
        return IManageableItem.ManageableItemType.REGULAR
    }
}
