package atws.activity.navmenu

/**
 * The child and alternate lists start empty and are filled by callers. The child count follows
 * itemList.
 */
open class BaseNavMenuItem(override val type: NavMenuItem.Type, open val item: NavMenuItemDescriptor?) : NavMenuItem {

    val itemList: MutableList<NavMenuItem> = mutableListOf()
    val altItemList: MutableList<NavMenuItemDescriptor> = mutableListOf()
    open val altItems: MutableList<NavMenuItemDescriptor> = mutableListOf()

    override fun getChildCount() = itemList.size

    override fun getChildItems(): List<NavMenuItem> {
        return itemList
    }
}
