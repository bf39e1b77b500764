package app.navmenu.impact

import atws.activity.navmenu.BaseNavMenuItem
import atws.activity.navmenu.NavMenuItem

/**
 * Basic implementation of impact related nav drawer menu items: a leaf item (no submenu) whose
 * descriptor the menu opens when it is tapped.
 */
open class BasicNavMenuItem @JvmOverloads constructor(
    val menuItemBasicHolder: IntentMenuItem,
    type: NavMenuItem.Type = NavMenuItem.Type.BASIC_IMPACT
) : BaseNavMenuItem(type, menuItemBasicHolder)
