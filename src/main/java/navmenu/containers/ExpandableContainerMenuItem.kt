/*
 * An expandable navigation menu header whose only child is an ExpandedContainerMenuItem that lists
 * the containers. Each getItem call registers the header's observer with ContainerMenuRepository,
 * which also starts the first load. An empty container list hides the containers section. A
 * non-empty list refreshes this header. detach unregisters both the header's observer and the
 * child's.
 */
package navmenu.containers

import android.content.Context
import androidx.lifecycle.Observer
import atws.activity.navmenu.BaseNavMenuItem
import atws.activity.navmenu.NavMenuBase
import atws.activity.navmenu.NavMenuItem
import atws.activity.navmenu.NavMenuItemDescriptor

class ExpandableContainerMenuItem(private val context: Context, navigationDrawer: NavMenuBase, titleId: Int) : BaseNavMenuItem(
    NavMenuItem.Type.EXPANDABLE,
    NavMenuItemDescriptor(
        context.getString(titleId),
        null,
        null,
        null,
        null,
        null,
        null,
        "NULL",
        null,
        null
    )
) {
    private val containerObserver: Observer<List<DiscoverNavItem>> = ExpandableContainersObserver(navigationDrawer)
    private val children = listOf(ExpandedContainerMenuItem(context, navigationDrawer))
    override fun getChildren(): List<NavMenuItem> = children
    override fun getItem(): NavMenuItemDescriptor? {
        // This runs on every getItem. LiveData ignores a forever observer that is already
        // registered, so repeat calls do not add duplicates.
        ContainerMenuRepository.observe(context, containerObserver)
        return super.getItem()
    }

    fun detach() {
        // The child at index 0 is the only child, the expanded item, and it has its own observer.
        children[0].detach()
        ContainerMenuRepository.stopObserving(containerObserver)
    }

    override fun getChildCount(): Int {
        return children.size
    }

    inner class ExpandableContainersObserver(private val navigationDrawer: NavMenuBase) : Observer<List<DiscoverNavItem>> {
        override fun onChanged(containers: List<DiscoverNavItem>) {
            containers?.let {
                if (it.isEmpty()) {
                    navigationDrawer.hideContainers()
                } else {
                    navigationDrawer.refreshItem(this@ExpandableContainerMenuItem)
                }
            }
        }
    }
}
