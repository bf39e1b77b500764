/*
 * Expandable two-factor menu item whose only child is a help link built from the same holder; the
 * list is created once and fixed.
 */
package atws.activity.navmenu

import android.content.Context

class TwoFactorExpandableItem(holder: MenuItemTwoFactorHolder, context: Context)
    : BaseNavMenuItem(NavMenuItem.Type.EXPANDABLE, holder) {

    private val children = listOf(TwoFactorHelpItem(context, holder))

    override fun getChildren(): List<NavMenuItem> {
        return children
    }

    override fun getChildCount(): Int {
        return children.size
    }

}
