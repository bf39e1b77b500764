/*
 * The expanded part of the container menu, whose alternate item list holds the DiscoverNavItem
 * entries. getAltItemList registers an observer with the repository and returns the base list.
 * Each update replaces that list's contents and asks the drawer to refresh this item. detach
 * unregisters the observer.
 */
package navmenu.containers

import android.content.Context
import androidx.lifecycle.Observer
import atws.activity.navmenu.BaseNavMenuItem
import atws.activity.navmenu.NavMenuBase
import atws.activity.navmenu.NavMenuItem
import atws.activity.navmenu.NavMenuItemDescriptor

class ExpandedContainerMenuItem(private val context: Context, navigationDrawer: NavMenuBase) : BaseNavMenuItem(NavMenuItem.Type.EXPANDED, null) {
    private val containerObserver = ExpandedContainersObserver(navigationDrawer)
    override fun getAltItemList(): MutableList<NavMenuItemDescriptor> {
        ContainerMenuRepository.observe(context, containerObserver)
        return super.getAltItemList()
    }

    fun detach() {
        ContainerMenuRepository.stopObserving(containerObserver)
    }

    private inner class ExpandedContainersObserver(private val navigationDrawer: NavMenuBase) : Observer<List<DiscoverNavItem>> {
        override fun onChanged(containers: List<DiscoverNavItem>) {
            containers?.let {
                // The base list is used so that updating the items does not register the observer again
                val altItemList = super@ExpandedContainerMenuItem.getAltItemList()
                // The contents are replaced in place, so a list returned earlier by getAltItemList
                // shows the new items without a new lookup.
                altItemList.clear()
                altItemList.addAll(it)
                navigationDrawer.refreshItem(this@ExpandedContainerMenuItem)
            }
        }
    }
}
