package app.manageitems

import atws.shared.ui.manageitems.IManageableItem

/**
 * The last row of a manageable list, which puts the items back to their defaults.
 */
data class ManageableResetItem(private val itemId: String) : IManageableItem {
    override fun getId(): String = itemId

    override fun getItemType(): IManageableItem.ManageableItemType = IManageableItem.ManageableItemType.RESET_TO_DEFAULT
}
