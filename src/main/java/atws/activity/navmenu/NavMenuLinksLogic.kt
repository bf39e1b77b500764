/*
 * Holds the links pushed by the base links logic and exposes them as a positional list for the
 * menu adapter. Each showLinks call replaces the list and notifies the host.
 */
package atws.activity.navmenu

import atws.shared.activity.links.BaseLinksLogic
import app.links.Link

open class NavMenuLinksLogic : BaseLinksLogic() {
    private var items: List<Link>? = null
    private val names: MutableList<String> = ArrayList()

    override fun isLocal(): Boolean {
        val current = items
        // && binds tighter than ||, so this is local when a non-empty list has arrived or when the
        // base class reports local.
        return current != null && current.isNotEmpty() || super.isLocal()
    }

    override fun showLinks(links: List<Link>) {
        this.items = links
        host?.notifyChange()
    }

    open val itemCount: Int
        get() = items?.size ?: 0

    open fun getItem(pos: Int): Link? {
        return items?.get(pos)
    }

    fun getNames(): List<String> {
        return names
    }

    override fun hasLinksSource(): Boolean {
        return false
    }

    override fun showMessage(msg: Int) {

    }

    open fun isExpandable(): Boolean {
        return true
    }
}
