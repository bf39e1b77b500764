package atws.activity.navmenu

import android.content.Context
import app.navigation.AppPlatformHolder
import app.navmenu.items.NavMenuItems

/**
 * The navigation menu items outside Impact (Impact has ImpactNavMenuItemFactory): built by
 * NavMenuItems, keyed by item id, and cached until invalidated.
 */
object MenuIcons : NavMenuDataProvider() {

    override fun buildMenuItems(ctx: Context): Map<String, NavMenuItemDescriptor> = NavMenuItems.getAccountMenuItems(ctx)

    /**
     * The icon of the menu item with the given id, e.g. for a link of the same id; null when
     * there is no such item or it has no icon.
     */
    fun iconResFor(id: String?): Int? =
        id?.let { getMenuItems(AppPlatformHolder.getApplicationHolder().getApplication())[it]?.getIconRes() }
}
