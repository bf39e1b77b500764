/*
 * Generic navigation menu node that carries a type and an optional descriptor. Its children are
 * whatever callers add to the public itemList, which also gives the child count.
 */
package atws.activity.navmenu

open class BaseNavMenuItem(private val type: NavMenuItem.Type, private val item: NavMenuItemDescriptor?) : NavMenuItem {

    val itemList: MutableList<NavMenuItem> = mutableListOf()
    private val altItemList: MutableList<NavMenuItemDescriptor> = mutableListOf()
    open val altItems: MutableList<NavMenuItemDescriptor> = mutableListOf()

    override fun getType(): NavMenuItem.Type = type

    open fun getItem(): NavMenuItemDescriptor? = item

    /**
     * Returns the private altItemList, which is a different list from the open altItems property.
     */
    open fun getAltItemList(): MutableList<NavMenuItemDescriptor> = altItemList

    override fun getChildCount() = itemList.size

    override fun getChildren(): List<NavMenuItem> {
        return itemList
    }
}
