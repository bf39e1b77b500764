/*
 * Supplies navigation menu descriptors keyed by string. It builds them lazily through the
 * subclass's buildMenuItems and caches the result until the cache is invalidated or a refresh is
 * forced. Invalidation clears the cache and then calls each registered listener's onChanged. The
 * companion factories build descriptors around an Intent: createSimpleItem delegates to
 * createItemWithExtra, which delegates to createItem, so every descriptor gets the open_in_root
 * extra.
 */
package atws.activity.navmenu

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import atws.shared.util.BaseUIUtil
import utils.CommonUtils2
import java.util.concurrent.CopyOnWriteArrayList

abstract class NavMenuDataProvider {

    interface Listener {
        fun onChanged()
    }

    companion object {

        /**
         * Clears the cache before notifying, so a listener that calls getMenuItems from onChanged
         * gets a freshly built map.
         */
        private fun invalidate(pro: NavMenuDataProvider) {
            pro.menuItemsCache = null
            pro.notifyListeners()
        }

        /**
         * Uses an Intent for clazz, or an empty Intent when clazz is null. It adds open_in_root
         * with isRoot, adds no_collapse carrying serverPage only when serverPage is non-null, and
         * then copies in every entry of parameters.
         */
        fun createItem(context: Context,
                       caption: String,
                       key: String?,
                       icon: Int,
                       badge: NavMenuItemDescriptor.Badge?,
                       clazz: Class<out Activity>?,
                       parameters: Bundle? = null,
                       tag: String? = null,
                       clFragment: Class<out Fragment>? = null,
                       isRoot: Boolean = true,
                       serverPage: String? = null,
                       action: String? = null,
                       largeBadge: Int? = null,
                       requestCode: Int? = null): NavMenuItemDescriptor {

            val intent: Intent = if (clazz != null) BaseUIUtil.createIntentForActivity(context, clazz) else Intent()

            intent.putExtra("open_in_root", isRoot)
            serverPage?.let { intent.putExtra("no_collapse", serverPage) }
            // Added after the fixed extras, so a parameters bundle that has an open_in_root key
            // overrides isRoot.
            parameters?.let { intent.putExtras(parameters) }
            return NavMenuItemDescriptor(caption, key, icon, intent, badge, clFragment, null, tag, largeBadge, action, requestCode)
        }

        fun createItemWithExtra(context: Context,
                                caption: String,
                                key: String?,
                                icon: Int,
                                badge: NavMenuItemDescriptor.Badge?,
                                clazz: Class<out Activity>?,
                                extraKey: String? = null,
                                extraValue: String? = null,
                                tag: String? = null,
                                clFragment: Class<out Fragment>? = null,
                                isRoot: Boolean = true,
                                serverPage: String? = null,
                                action: String? = null,
                                largeBadge: Int? = null,
                                requestCode: Int? = null): NavMenuItemDescriptor {
            // The bundle is built only when both extraKey and extraValue are non-blank. In every other
            // case no extra bundle is passed.
            val extraBundle = if (CommonUtils2.hasText(extraKey) && CommonUtils2.hasText(extraValue)) {
                Bundle().apply {
                    putString(extraKey, extraValue)
                }
            } else null

            // Arguments are positional; extraBundle fills createItem's parameters slot.
            return createItem(context, caption, key, icon, badge, clazz, extraBundle, tag, clFragment, isRoot, serverPage, action, largeBadge, requestCode)
        }

        fun createSimpleItem(context: Context, caption: String, key: String?, icon: Int, clazz: Class<out Activity>?, tag: String? = null, clFragment: Class<out Fragment>? = null, isRoot: Boolean = true, requestCode: Int? = null): NavMenuItemDescriptor {
            // Passes a null extra key and value, which are blank, so createItemWithExtra passes no
            // extra bundle.
            return createItemWithExtra(context, caption, key, icon, null, clazz, null, null, tag, clFragment, isRoot, null, null, null, requestCode)
        }
    }

    /**
     * Null means the map was never built or was invalidated; the next getMenuItems call rebuilds
     * it.
     */
    private var menuItemsCache: Map<String, NavMenuItemDescriptor>? = null
    /**
     * Copy-on-write, so notifyListeners iterates over a snapshot and a listener may add or remove
     * listeners inside onChanged.
     */
    private val listeners: MutableList<NavMenuDataProvider.Listener> = CopyOnWriteArrayList()

    fun addListener(listener: Listener) {
        // Duplicates are ignored, so each listener is notified once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    /**
     * Invalidates cached [menuItemsCache] and notifies listeners.
     */
    fun invalidateAsync() = BaseUIUtil.runWhenReady(Runnable { NavMenuDataProvider.invalidate(this) })

    /**
     * Builds the map on first use or when forceRefresh is true. A forced refresh also replaces the
     * cache for later calls.
     */
    fun getMenuItems(context: Context, forceRefresh: Boolean = false): Map<String, NavMenuItemDescriptor> {
        if (menuItemsCache == null || forceRefresh) {
            menuItemsCache = buildMenuItems(context)
        }
        return menuItemsCache!!
    }

    abstract fun buildMenuItems(ctx: Context): Map<String, NavMenuItemDescriptor>

    /**
     * Calls listeners synchronously on the caller's thread, in registration order.
     */
    fun notifyListeners() {
        listeners.forEach { it.onChanged() }
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }
}
