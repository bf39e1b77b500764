/*
 * Drives the bottom navigation bar from ImpactNavMenuItemFactory. rebuildMenu fills the bar, in
 * menuKeys order, with each key the factory currently provides. refreshMenu rebuilds only when
 * that set has changed, then highlights the item whose fragment is showing. Each menu item id
 * equals its index in menuItems, which maps clicks back to descriptors. The init block comes after
 * the property initializers, so navListener and the lists already exist at the first refresh.
 */
package app.navmenu.impact

import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import atws.activity.navmenu.NavMenuItemDescriptor
import atws.activity.navmenu.NavigationDrawerHelper
import atws.app.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import utils.TwsLocalBroadcastObserver

class ImpactNavMenuController(contentView: View, context: AppCompatActivity) :
    NavigationDrawerHelper(context, true) {

    private val navView: BottomNavigationView
    /**
     * This order sets button order on the bar; absent keys are skipped, not left as gaps.
     */
    private val menuKeys = arrayOf(
        "IMPACT_MENU_ITEM_HOME",
        "IMPACT_MENU_ITEM_PORTFOLIO",
        "IMPACT_MENU_ITEM_WATCHLIST",
        "IMPACT_MENU_ITEM_EXPLORE",
        "IMPACT_MENU_ITEM_OPEN_ACCOUNT"
    )
    private val menuItems = ArrayList<NavMenuItemDescriptor>()
    private val presentKeys = ArrayList<String>()

    override fun refreshMenu() {
        // Detached while selectedItemId is set in code, so that selection does not run
        // onNavItemClicked and reopen the current screen.
        navView.setOnNavigationItemSelectedListener(null)

        val allItems = ImpactNavMenuItemFactory.getMenuItems(m_activity)
        // Rebuilds if any key's presence differs from the last build. For example, losing
        // IMPACT_MENU_ITEM_HOME shifts every later item id down by one.
        val needsRebuild = menuKeys.any { (allItems[it] != null) != presentKeys.contains(it) }
        if (needsRebuild) rebuildMenu()
        var itemId = 0
        for (item in menuItems) {
            if (item.matchesFragment(m_activity)) navView.selectedItemId = itemId
            itemId++
        }

        navView.setOnNavigationItemSelectedListener(navListener)

        attachLongClickListeners()
    }

    fun rebuildMenu() {
        menuItems.clear()
        presentKeys.clear()
        navView.menu.clear()
        val allItems = ImpactNavMenuItemFactory.getMenuItems(m_activity)
        val presentDescriptors = menuKeys.mapNotNull { key ->
            allItems[key]?.also { presentKeys.add(key) }
        }
        menuItems.addAll(presentDescriptors)
        var itemId = 0
        for (item in menuItems) {
            val menuItem = navView.menu.add(Menu.NONE, itemId, Menu.NONE, item.getDisplayName())
            item.getIconRes()?.let { menuItem.setIcon(it) }
            itemId++
        }
    }
    private val navListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        return@OnNavigationItemSelectedListener onNavItemClicked(item)
    }

    fun attachLongClickListeners() {
        val menu = navView.menu
        for (index in 0 until menu.size()) {
            navView.findViewById<View?>(menu.getItem(index).itemId)?.setOnLongClickListener {
                consumeLongClick(it)
            }
        }
    }

    private fun consumeLongClick(@Suppress("UNUSED_PARAMETER") view: View): Boolean {
        // consume the long click so it has no further effect
        return true
    }

    /**
     * Returns false, so the bar does not move its own highlight; only refreshMenu sets it, through
     * matchesFragment. Items without a fragment class do nothing.
     */
    private fun onNavItemClicked(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (navView.selectedItemId == item.itemId) {
            // reselecting the current item asks its content to scroll up
            TwsLocalBroadcastObserver.sendLocalBroadcast(m_activity, "atws.SCROLL_UP_ACTION")
        } else if (menuItems.size > itemId) {
            if (menuItems[item.itemId].getFragmentClass() != null) {
                openMenuItem(m_activity, menuItems[item.itemId])
            }
        }

        return false
    }

    init {
        navView = contentView.findViewById<BottomNavigationView?>(R.id.bottomNavigation)
            ?: throw IllegalStateException("Bottom nav menu view was not found")
        // Building first makes presentKeys match the factory's map, so the refreshMenu call after
        // it does not rebuild again.
        rebuildMenu()
        refreshMenu()
    }
}
