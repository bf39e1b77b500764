package app.navmenu.impact

import atws.activity.navmenu.NavMenuItem

/**
 * Basic implementation of impact related nav drawer menu items
 */
open class BasicNavMenuItem @JvmOverloads constructor(
    val menuItemBasicHolder: IntentMenuItem,
    override val type: NavMenuItem.Type = NavMenuItem.Type.BASIC_IMPACT
) : NavMenuItem {
    /**
     * Leaf item: it has no submenu, so children are null and the count is zero.
     */
    override fun children(): List<NavMenuItem>? = null

    override val childCount: Int
        get() = 0
}
