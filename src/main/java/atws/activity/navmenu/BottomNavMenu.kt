/*
 * Drives a bottom navigation bar whose slots come from a comma-joined list of item keys kept in
 * user settings, with built-in defaults when none are stored. refreshMenu turns that list into
 * menu entries, using each key's position in menuItems as the menu item id, so the click listener
 * maps a tapped id straight back to a key and opens that item. It also highlights the slot that
 * matches the current screen, swaps a selected TRADE slot to SEARCH, and rebuilds entries only
 * when the list has changed. Two hints share the companion flag hintShown: a one-time popup above
 * the bar, then an animated inline hint shown up to five times, while long-pressing any slot opens
 * the editor activity.
 */
package atws.activity.navmenu

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.transition.TransitionManager
import atws.activity.base.BaseSingleFragmentActivity
import atws.activity.tradelaunchpad.TwsTradeLaunchpadFragment
import atws.app.R
import atws.shared.app.BaseClient
import atws.shared.persistent.AppSettings
import atws.shared.persistent.UserPersistentStorage
import atws.shared.util.BaseUIUtil
import atws.shared.util.RequestCodes
import com.google.android.material.bottomnavigation.BottomNavigationView
import utils.CommonUtils2
import debug.ping.NavigationListener
import app.resources.AndroidResources
import utils.TwsLocalBroadcastObserver
import kotlin.math.min

/**
 * The init block calls refreshMenu, which assigns the lateinit menuItems, so it must run after the
 * field initializers and before anything else reads menuItems.
 */
class BottomNavMenu(contentView: View, context: AppCompatActivity) : NavigationDrawerHelper(context, true) {

    private val navView: BottomNavigationView = contentView.findViewById(R.id.bottomNavigation)
    /**
     * Nullable, so the inline hint text is simply not set when the layout lacks this view.
     */
    private val hintView: TextView? = contentView.findViewById(R.id.bottomNavigationHint)

    /**
     * Item ids are indices into menuItems, as assigned in refreshMenu. Tapping the slot that is
     * already selected broadcasts a scroll-up request instead of reopening it, except for SEARCH,
     * which is opened again. Returning false in every branch keeps the view from checking the item
     * itself; only refreshMenu draws the selection.
     */
    private val navListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        if (selectedIndex == item.itemId && menuItems[item.itemId] != "SEARCH") {
            TwsLocalBroadcastObserver.sendLocalBroadcast(
                m_activity,
                "atws.SCROLL_UP_ACTION"
            )
            return@OnNavigationItemSelectedListener false
        }
        // The key is looked up in a freshly loaded descriptor map, so an item that became
        // unavailable after the menu was built is logged instead of opened.
        val id = menuItems[item.itemId]
        val available = loadItems(m_activity)
        val menuItem = available[id]
        if (menuItem == null) {
            logger.err("Click on invalid bottom nav menu item: " + id + " (menu items count=" + available.size + ")")
        } else {
            openMenuItem(m_activity, menuItem)
        }
        false
    }
    /**
     * -1 means no slot matches the current screen; otherwise it is an index into both menuItems
     * and the menu.
     */
    private var selectedIndex = -1
    /**
     * Ordered item keys; a key's position is also its menu item id, so any edit to this list must
     * keep the menu in the same order.
     */
    private lateinit var menuItems: ArrayList<String>
    /**
     * menuHash and encodedMenu record the list as last built, which lets refreshMenu skip clearing
     * and re-adding the entries.
     */
    private var menuHash = 0
    private var encodedMenu: String? = null

    init {
        refreshMenu()
        postHintCheck()
    }

    fun attachHintListeners(menuView: ViewGroup) {
        attachLongClickListeners(menuView)
    }

    /**
     * When the activity is a NavigationListener, the editor opens only through its navigateAway
     * callback; returning true consumes the long press.
     */
    fun onHintLongClick(view: View?): Boolean {
        val act = m_activity
        if (act is NavigationListener) {
            (act as NavigationListener).navigateAway { openEditorFromNavigate() }
        } else {
            openEditor()
        }
        return true
    }

    fun openEditorFromNavigate() {
        openEditor()
    }

    /**
     * The popup appears only until the persisted popup flag is set; with no settings there is no
     * popup.
     */
    fun checkShowHint() {
        val settings: AppSettings? = UserPersistentStorage.getInstance()
        if (settings != null && !settings.isBottomHelpPopupShown()) showHintPopup(navView)
    }

    /**
     * Example: with a stored counter of 4, the hint animates and the counter becomes 5, after
     * which every later call is suppressed. hintShown also stops a second showing while it stays
     * true.
     */
    fun showHintOnce(settings: AppSettings?, menuView: ViewGroup) {
        if (hintShown) {
            return
        }
        val bottomNavOpen = settings?.isBottomMenuEdited() ?: false
        val count = settings?.getBottomMenuHintCounter() ?: 0
        val suppressed = BaseClient.getInstance().needsSeamlessLogin() || bottomNavOpen || count >= 5
        if (!suppressed) {
            hintView?.text = getHintText()
            BottomNavHintAnimation.animateHint(menuView, hintView)
            hintShown = true
            settings?.setBottomMenuHintCounter(min(count + 1, 5))
        }
    }

    override fun onResume() {
        super.onResume()
        val settings: AppSettings? = UserPersistentStorage.getInstance()
        // A changed stored order triggers a rebuild. When the TRADE slot has been swapped to
        // SEARCH in memory, the stored string also differs, so the menu is refreshed on resume.
        if (settings?.getBottomMenuId() != encodeIds(menuItems)) {
            refreshMenu()
        }
    }

    fun getHintText(): CharSequence {
        return if (menuItems.contains("ORDERS_TRADES")) {
            AndroidResources.getString(R.string.NAVMENU_BOTTOM_HINT_ORDER)
        } else {
            AndroidResources.getString(R.string.NAVMENU_BOTTOM_HINT_ADD_TRANSACTIONS)
        }
    }

    /**
     * The given list becomes menuItems itself, and the persisted flag records whether
     * ORDERS_TRADES is among these items.
     */
    fun initDefaultMenuItems(items: ArrayList<String>, settings: AppSettings?) {
        menuItems = items
        val idString = encodeIds(items)
        settings?.setBottomMenuId(idString)
        settings?.setBottomMenuHasTransactions(items.contains("ORDERS_TRADES"))
        logger.log("BottomNavMenu initDefaultMenuItems(), items: " + idString, true)
    }

    /**
     * Fails on the first key with no descriptor and logs it; an empty list counts as valid.
     */
    fun isMenuValid(availableMenuItems: Map<String, NavMenuItemDescriptor>): Boolean {
        for (m in menuItems) {
            if (!availableMenuItems.containsKey(m)) {
                logger.log("BottomNavigationMenu is invalid because of menu item: $m", true)
                return false
            }
        }
        return true
    }

    fun openEditor() {
        val intent = BaseUIUtil.createIntentForActivity(
            m_activity,
            BottomNavigationEditorActivity::class.java
        )
        m_activity.startActivityForResult(intent, RequestCodes.BOTTOM_NAVIGATION_EDITOR)
    }

    fun attachLongClickListeners(menuRef: ViewGroup) {
        // Iterates the direct children of the menu view; the caller posts this until after layout
        // so the slot views exist.
        for (i in 0 until menuRef.childCount) {
            val child = menuRef.getChildAt(i)
            if (child != null) {
                child.setOnLongClickListener { v -> onHintLongClick(v) }
            }
        }
    }

    override fun refreshMenu() {
        val settings: AppSettings? = UserPersistentStorage.getInstance()
        val idsString: String? = settings?.getBottomMenuId()

        // Detached while rebuilding because setting selectedItemId below would otherwise run
        // navListener and open the item; it is reattached at the end.
        navView.setOnNavigationItemSelectedListener(null)

        // Calling defaultItems also clears the stored previous selection, so its ORDERS_TRADES
        // check only affects the first refresh after that value is set.
        val defaultItems = BottomNavMenu.defaultItems(m_activity)

        if (idsString != null) {
            val items: ArrayList<String> = parseIds(idsString)
            // A stored list without HOMEPAGE is replaced by the defaults whenever HOMEPAGE is
            // available, discarding the stored order.
            if (!items.contains("HOMEPAGE") && defaultItems.contains("HOMEPAGE")) {
                initDefaultMenuItems(defaultItems, settings)
            } else {
                menuItems = items
            }
        } else {
            initDefaultMenuItems(defaultItems, settings)
        }

        // The last matching slot wins. For TRADE or SEARCH slots whose descriptor does not match,
        // an activity hosting TwsTradeLaunchpadFragment also counts as that slot. A slot that
        // stops matching clears the selection only if it held it. Because index comes from
        // indexOf, a duplicated key resolves to its first position.
        for (m in menuItems) {
            val matchesFragment = loadItems(m_activity)[m]?.matchesFragment(m_activity) ?: false
            val isTradeOrSearch = (m == "TRADE" || m == "SEARCH")
            val currentFragment = if (!matchesFragment && isTradeOrSearch && m_activity is BaseSingleFragmentActivity<*>) {
                (m_activity as BaseSingleFragmentActivity<*>).fragment()
            } else {
                null
            }
            val isSessionRouted =
                currentFragment != null && currentFragment::class.java.name == TwsTradeLaunchpadFragment::class.java.name

            val functionality = matchesFragment || isSessionRouted
            val index = menuItems.indexOf(m)
            if (functionality) {
                selectedIndex = index
            } else if (selectedIndex == index) {
                selectedIndex = -1
            }
        }

        // Drops a selection left over from a longer list.
        if (selectedIndex >= menuItems.size) {
            selectedIndex = -1
        }

        // A selected trade slot is shown as SEARCH; otherwise SEARCH goes back to TRADE
        if (selectedIndex != -1 && (CommonUtils2.equalStrings(
                menuItems[selectedIndex],
                "TRADE"
            ) || CommonUtils2.equalStrings(menuItems[selectedIndex], "SEARCH"))
        ) {
            // Example: with [HOMEPAGE, PORTFOLIO, TRADE, QUOTES, MARKETS] and selectedIndex 2,
            // slot 2 becomes SEARCH, so the next tap on it opens search rather than scrolling up.
            menuItems[selectedIndex] = "SEARCH"
        } else if (menuItems.contains("SEARCH")) {
            menuItems[menuItems.indexOf("SEARCH")] = "TRADE"
        }

        val availableMenuItems = loadItems(m_activity)
        // The rebuild is skipped only when the encoded list equals the last inserted list, every
        // key still has a descriptor, the menu is not empty and the list hash matches.
        val menuStable =
            encodeIds(menuItems) == encodedMenu && isMenuValid(availableMenuItems) &&
                    navView.menu.size() != 0 && menuHash == menuItems.hashCode()
        if (!menuStable) {
            navView.menu.clear()
            val supportedMenuItems = availableItems(m_activity)
            val insertedItems = ArrayList<String>()
            var itemIndex = 0
            val desiredSize = menuItems.size

            // Unavailable keys are removed in place without advancing itemIndex, so the next key
            // takes the same position and its menu id stays equal to its list index. Example:
            // desiredSize 5 and [HOMEPAGE, PORTFOLIO, X, QUOTES, MARKETS] with X missing: X is
            // dropped, four entries are added, then the fill step appends the first unused
            // supported key, ORDERS_TRADES when available, which becomes the fifth entry. With
            // nothing left to append, the loop ends short.
            while (navView.menu.size() < desiredSize) {
                if (itemIndex >= menuItems.size) {
                    break
                }

                val key = menuItems[itemIndex]
                val item = availableMenuItems[key]
                if (item != null) {
                    insertedItems.add(key)
                    val menuItem = navView.menu.add(
                        0,
                        menuItems.indexOf(key),
                        0,
                        item.getDisplayName()
                    )
                    val iconRes = item.getIconRes()
                    if (iconRes != null) {
                        menuItem.setIcon(iconRes)
                    }
                    itemIndex++
                } else {
                    menuItems.remove(key)
                }

                // Fill slots freed by removed items with unused ones, never TRADE or SEARCH
                if (itemIndex == menuItems.size && itemIndex < desiredSize) {
                    var availableSlots = desiredSize - itemIndex
                    for (j in supportedMenuItems.indices) {
                        if (availableSlots <= 0) {
                            break
                        }
                        val potentialItem = supportedMenuItems[j]
                        if (!menuItems.contains(potentialItem) && potentialItem != "TRADE" && potentialItem != "SEARCH") {
                            menuItems.add(potentialItem)
                            availableSlots--
                        }
                    }
                }
            }
            // Together these let the next refresh recognize an unchanged list and keep the
            // existing entries.
            menuHash = menuItems.hashCode()
            encodedMenu = encodeIds(insertedItems)
            logger.log("Performed refreshMenuItems(), current items: $encodedMenu", true)
        }

        // Items are read by menu position, relying on menuItems and the menu holding the same keys
        // in the same order. Setting selectedItemId works because each item id equals its
        // position.
        if (selectedIndex != -1 && selectedIndex < navView.menu.size()) {
            val size = navView.menu.size()
            for (i in 0 until size) {
                val descriptor = availableMenuItems[menuItems[i]]
                val menuItem = navView.menu.getItem(i)
                if (i == selectedIndex) {
                    // The selected slot gets the descriptor's selected icon instead of iconRes.
                    descriptor?.getSelectedIconRes()?.let { menuItem.setIcon(it) }
                } else {
                    menuItem.isChecked = false
                    descriptor?.getIconRes()?.let { menuItem.setIcon(it) }
                }
            }
            navView.selectedItemId = selectedIndex
        } else {
            // A non-exclusive checkable group lets every item be unchecked, so no slot looks
            // selected when the screen matches none of them.
            navView.menu.setGroupCheckable(0, true, false)
            for (i in 0 until navView.menu.size()) {
                val menuItem = navView.menu.getItem(i)
                menuItem.isChecked = false
                val descriptor = availableMenuItems[menuItems[i]]
                descriptor?.getIconRes()?.let { menuItem.setIcon(it) }
            }
        }

        navView.setOnNavigationItemSelectedListener(navListener)
        // Ends any running transitions on the bar's item container, its first child, after the
        // entries and icons have changed.
        TransitionManager.endTransitions(navView.getChildAt(0) as ViewGroup)

        val menuView = navView.getChildAt(0) as ViewGroup?
        if (menuView != null) {
            // Posted so the item views exist before long-click listeners are attached; they are
            // attached again on every refresh.
            menuView.post { attachHintListeners(menuView) }
        }
        maybeShowHint()
    }

    fun refreshHint() {
        postHintCheck()
        maybeShowHint()
    }

    fun showHintPopup(anchor: View) {
        // When any of these checks fails nothing is recorded as shown, so a later check can try
        // again.
        if (anchor.isAttachedToWindow && !m_activity.isFinishing && !BaseClient.getInstance().needsSeamlessLogin()) {
            val point = Point()
            anchor.display.getRealSize(point)

            val anchorLocationMetrics = IntArray(2)
            anchor.getLocationOnScreen(anchorLocationMetrics)
            var message: TextView? = null

            val popUp = PopupWindow(anchor.context, null, R.attr.popupMenuStyle)
            popUp.isFocusable = true
            val inflater = LayoutInflater.from(anchor.context).inflate(R.layout.bottom_nav_hint_popup, null)
            val gapPixels = AndroidResources.getDimensionPixels(R.dimen.general_gap)
            popUp.width = anchor.width - gapPixels * 2
            popUp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            popUp.contentView = inflater
            popUp.setBackgroundDrawable(
                AppCompatResources.getDrawable(
                    anchor.context,
                    R.color.rules_gray_dark
                )
            )

            // Bottom gravity measures y up from the screen bottom, so screen height minus anchor
            // top plus the gap puts the popup's bottom edge one gap above the bar. Example: height
            // 2400, anchor top 2250 and gap 16 give y 166 and a bottom edge at 2234.
            popUp.showAtLocation(
                anchor,
                Gravity.START or Gravity.BOTTOM,
                anchorLocationMetrics[0] + gapPixels,
                point.y - anchorLocationMetrics[1] + gapPixels
            )

            message = inflater?.findViewById(R.id.message) as TextView?
            message?.text = getHintText()

            // The persisted flag keeps checkShowHint from showing the popup again; hintShown
            // blocks the inline hint while it stays true.
            val settings: AppSettings? = UserPersistentStorage.getInstance()
            settings?.setBottomHelpPopupShown(true)
            hintShown = true
        }
    }

    fun postHintCheck() {
        // Posted to the item container so the check runs after layout, when the anchor can be
        // attached; with no child, no check happens.
        navView.getChildAt(0)?.post { checkShowHint() }
    }

    fun maybeShowHint() {
        if (BaseClient.getInstance().needsSeamlessLogin()) {
            return
        }
        val settings: AppSettings? = UserPersistentStorage.getInstance()
        // The popup hint is still pending, so the inline hint is skipped
        if (settings != null && !settings.isBottomHelpPopupShown()) {
            // Since showHintPopup sets this flag as well, the inline hint runs only when hintShown
            // is false and the popup is already recorded as shown.
            hintShown = true
            return
        }
        if (!hintShown) {
            val menuView = navView.getChildAt(0) as ViewGroup?
            if (menuView != null) {
                menuView.post { showHintOnce(settings, menuView) }
            }
        }
    }

    companion object {
        /**
         * Shared by every BottomNavMenu instance and not persisted; while true it stops both the
         * popup bookkeeping path and the inline hint from running again.
         */
        var hintShown = false

        private fun addIfPresent(supportedMenuItems: Map<String, NavMenuItemDescriptor>, items: ArrayList<String>, requestCode: String) {
            if (supportedMenuItems.containsKey(requestCode)) {
                items.add(requestCode)
            }
        }

        /**
         * Inverse of encodeIds for keys that contain no commas; a null string gives an empty list.
         */
        fun parseIds(idsString: String?): ArrayList<String> {
            val items = ArrayList<String>()
            if (idsString == null) {
                return items
            }
            idsString.split(Regex(",")).forEach {
                items.add(it)
            }
            return items
        }

        fun defaultItems(context: Context): ArrayList<String> {
            val settings = UserPersistentStorage.getInstance()
            val defaultMenu: ArrayList<String>
            if (loadItems(context).containsKey("HOMEPAGE")) {
                // Reading the previous selection also clears it, so an old list containing
                // ORDERS_TRADES adds that key to the defaults only once.
                val prevItems = settings?.getSelectedBottomMenuId()
                val hasOldOrderTrans = !CommonUtils2.isEmpty(prevItems) && parseIds(prevItems).contains("ORDERS_TRADES")
                settings?.setSelectedBottomMenuId(null)
                defaultMenu = when (hasOldOrderTrans) {
                    true -> arrayListOf("HOMEPAGE", "PORTFOLIO", "TRADE", "QUOTES", "ORDERS_TRADES", "MARKETS")
                    else -> arrayListOf("HOMEPAGE", "PORTFOLIO", "TRADE", "QUOTES", "MARKETS")
                }
            } else {
                // Without HOMEPAGE, ORDERS_TRADES is always among the defaults.
                defaultMenu = arrayListOf("PORTFOLIO", "ORDERS_TRADES", "TRADE", "QUOTES", "MARKETS")
            }
            return defaultMenu
        }

        /**
         * Joins keys with commas and no trailing comma; for example [HOMEPAGE, TRADE] gives
         * "HOMEPAGE,TRADE".
         */
        fun encodeIds(ids: List<String>): String {
            val sb = StringBuilder()
            for (i in ids.indices) {
                if (i > 0) sb.append(",")
                sb.append(ids[i])
            }
            return sb.toString()
        }

        private fun loadItems(context: Context): Map<String, NavMenuItemDescriptor> {
            return MenuIcons.getMenuItems(context)
        }

        /**
         * Keeps only keys that have a descriptor, in this fixed order, which is also the order the
         * rebuild uses to fill freed slots.
         */
        fun availableItems(context: Activity): ArrayList<String> {
            val supportedMenuItems = loadItems(context)
            val definedMenuItems = ArrayList<String>()
            addIfPresent(supportedMenuItems, definedMenuItems, "HOMEPAGE")
            addIfPresent(supportedMenuItems, definedMenuItems, "PORTFOLIO")
            addIfPresent(supportedMenuItems, definedMenuItems, "TRADE")
            addIfPresent(supportedMenuItems, definedMenuItems, "SEARCH")
            addIfPresent(supportedMenuItems, definedMenuItems, "QUOTES")
            addIfPresent(supportedMenuItems, definedMenuItems, "MARKETS")
            addIfPresent(supportedMenuItems, definedMenuItems, "ORDERS_TRADES")
            return definedMenuItems
        }
    }

}
