package app.navmenu.impact

import atws.activity.navmenu.NavMenuItem

/**
 * Basic implementation of impact related nav drawer menu items
 */
open class BasicNavMenuItem @JvmOverloads constructor(
    val menuItemBasicHolder: IntentMenuItem,
    private val type: NavMenuItem.Type = NavMenuItem.Type.BASIC_IMPACT
) : NavMenuItem {
    override fun getType(): NavMenuItem.Type = type

    /**
     * Leaf item: it has no submenu, so children are null and the count is zero.
     */
    override fun getChildren(): List<NavMenuItem>? = null

    override fun getChildCount(): Int = 0
}
