/*
 * Builds and maintains an account side menu inside a drawer. createMenuItems turns the map of
 * available menu entries into an ordered item list and keeps references to the few items that
 * later events refresh in place. The account selection and trade launchpad listeners follow
 * onResume/onPause, while portfolio totals are listened to only while the drawer is open. Account
 * changes rebuild the navigation and refresh the selector and action buttons, partition updates
 * feed the summary item, and counter events refresh the transactions and alerts items. Some
 * entries appear only when matching links exist, and those links are requested on demand.
 */
package atws.activity.navmenu.accountmenu

import account.AccountSelectionListener
import account.AllocationAccount

import android.app.Activity
import android.view.View

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import app.navmenu.items.AccountNavMenuItem
import app.uar.UarDataManager
import app.links.Link
import app.links.LinksListener

import atws.activity.base.BaseActivity
import atws.activity.navmenu.BaseNavMenuItem
import atws.activity.navmenu.MenuIcons
import atws.activity.navmenu.NavMenuBase
import atws.activity.navmenu.NavMenuItem
import atws.activity.navmenu.NavMenuItem.Type
import atws.activity.portfolio.PortfolioTotalsManager
import atws.app.R
import atws.shared.app.BaseTwsPlatform
import atws.shared.persistent.TwsPersistentSettings

import control.Control
import control.LinksManager

import links.LinksDescriptor

import portfolio.Partition
import portfolio.PartitionAllocationDataAdapter
import portfolio.PortfolioListener
import portfolio.RecentQuotesCounters
import portfolio.TradeLaunchpadManager

import utils.CommonUtils2

class AccountNavigationDrawer(view: View, activity: BaseActivity<*>) : NavMenuBase(view, activity),
    PortfolioTotalsManager.TotalsListener, PortfolioListener {
    /**
     * Inside the SAM lambda, this is the drawer. Selections go through onAccountSelected, which
     * forces applyAccount even when the account equals the current one.
     */
    private val accountSelectionListener = AccountSelectionListener { onAccountSelected(this, it) }
    override fun getLayoutId() = R.layout.drawer_layout

    override fun onShow() {
    }

    override fun onHide() {
    }

    override fun onReset() {
    }

    init {
        // Ties the portfolio totals subscription to the drawer's open and closed state, so totals
        // are not tracked while the drawer is shut.
        setupDrawerListener()
    }

    override fun onVisibilityChanged2(visible: Boolean) {
        super<PortfolioTotalsManager.TotalsListener>.onVisibilityChanged2(visible)
        // The rebuild and the summary refresh touch views, so they are run on the host activity's
        // UI thread.
        hostActivity.runOnUiThread { refreshAllItems(this) }
    }

    override fun onEvent(cv: RecentQuotesCounters.CounterValues) {
        // Only the transactions and alerts items are refreshed for counter changes; the rest of
        // the menu is left as built.
        BaseTwsPlatform.post { refreshAccountItems(this@AccountNavigationDrawer) }
    }

    private fun setupDrawerListener() {
        addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
            override fun onDrawerStateChanged(newState: Int) {}

            override fun onDrawerClosed(drawerView: View) {
                PortfolioTotalsManager.removeListener(this@AccountNavigationDrawer)
            }

            override fun onDrawerOpened(drawerView: View) {
                PortfolioTotalsManager.addListener(
                    this@AccountNavigationDrawer,
                    PartitionAllocationDataAdapter.ATWS_PORTFOLIO_TOTALS_NAVMENU_FLAGS
                )
            }
        })
    }

    /**
     * References kept from the last createMenuItems so that later events can refresh single items.
     * Each is null when its entry was not built.
     */
    private var accountSummaryItem: AccountNavMenuItem? = null
    private var accountSelectorItem: NavMenuItem? = null
    private var actionButtonsItem: NavMenuItem? = null
    private var transactionsItem: NavMenuItem? = null
    private var alertsItem: NavMenuItem? = null
    override fun onPause() {
        super.onPause()
        Control.getInstance().removeAccountListener(accountSelectionListener)
        PortfolioTotalsManager.removeListener(this)
        TradeLaunchpadManager.getInstance().removeListener(this)
    }

    override fun onResume() {
        super.onResume()
        Control.getInstance().addAccountListener(accountSelectionListener)
        // Totals are resubscribed on resume only if the drawer is already showing; otherwise
        // onDrawerOpened adds the listener when the drawer opens.
        if (drawerLayout().isDrawerVisible(GravityCompat.START)) {
            PortfolioTotalsManager.addListener(this, PartitionAllocationDataAdapter.ATWS_PORTFOLIO_TOTALS_NAVMENU_FLAGS)
        }
        TradeLaunchpadManager.getInstance().addListener(this)
        // Not forced: if the account equals the one applied before pausing, nothing is rebuilt.
        applyAccount(Control.getInstance().account)
    }

    /**
     * Last account passed to applyAccount. It is compared with != (equals) so that redundant
     * rebuilds are skipped.
     */
    private var currentAccount: AllocationAccount? = null
    override fun onPartitionChanged2(partition: Partition) {
        super<PortfolioTotalsManager.TotalsListener>.onPartitionChanged2(partition)
        refreshPartition(partition)
    }

    private fun refreshPartition(partition: Partition) {
        hostActivity.runOnUiThread { updatePartitionItem(this, partition) }
    }

    private fun applyAccount(account: AllocationAccount?, force: Boolean = false) {
        // Example: if onResume passes the same account A as before, nothing happens. If account A
        // is then chosen through the selection listener, force is true and the menu rebuilds
        // anyway.
        if (force || currentAccount != account) {
            currentAccount = account
            refreshNavigation()
            actionButtonsItem?.let { refreshItem(it) }
            accountSelectorItem?.let { refreshItem(it) }
        }
    }

    /**
     * The helpers take the drawer explicitly, so the posted lambdas call them with the captured
     * instance.
     */
    companion object {
        private fun updatePartitionItem(navigationDrawer: AccountNavigationDrawer, partition: Partition) {
            // Without a summary item (totals hidden or no ACCOUNT_SUMMARY entry), partition
            // updates are dropped.
            navigationDrawer.accountSummaryItem?.let {
                it.updateFromPartition(partition)
                navigationDrawer.refreshItemAndNotify(it, Unit)
            }
        }

        private fun refreshAccountItems(navigationDrawer: AccountNavigationDrawer) {
            navigationDrawer.transactionsItem?.let { navigationDrawer.refreshItem(it) }
            navigationDrawer.alertsItem?.let { navigationDrawer.refreshItem(it) }
        }

        private fun refreshAllItems(navigationDrawer: AccountNavigationDrawer) {
            navigationDrawer.refreshNavigation()
            navigationDrawer.accountSummaryItem?.let { navigationDrawer.refreshItem(it) }
        }

        private fun onAccountSelected(navigationDrawer: AccountNavigationDrawer, account: AllocationAccount?) {
            navigationDrawer.applyAccount(account, true)
        }
    }

    override fun refreshNavigation() {
        super.refreshNavigation()
        (hostActivity as? BaseActivity<*>)?.let { activity ->
            activity.getTwsToolbars().forEach { _ ->
                BaseActivity.updateToolbarNavigationView(activity)
            }
        }
    }

    override fun createMenuItems(activity: Activity?, showSubscriptionInfo: Boolean): List<NavMenuItem> {
        val result = mutableListOf<NavMenuItem>()
        // A null activity yields an empty list and leaves the stored item references unchanged.
        if (activity == null) {
            return mutableListOf()
        }
        val items = MenuIcons.getMenuItems(activity, showSubscriptionInfo)
        // the legacy menu (no ACCOUNT_MENU feature) keeps its header: the account opens the account page
        if (TwsPersistentSettings.instance.isShowLegacyMenu()) {
            result.add(BaseNavMenuItem(Type.HEADER, null))
        }
        // Reassigned on every build, so a missing ACCOUNT_SELECTOR entry clears the reference to
        // null.
        accountSelectorItem = items["ACCOUNT_SELECTOR"]?.let { BaseNavMenuItem(Type.ACCOUNT_SELECTOR, it) }
        accountSelectorItem?.let { result.add(it) }

        if (items["NAV_MENU_DEPRECATION_BANNER"] != null) {
            result.add(BaseNavMenuItem(Type.NAV_MENU_DEPRECATION_BANNER, null))
        }
        if (PortfolioTotalsManager.isVisible.get() && items["ACCOUNT_SUMMARY"] != null) {
            // Unlike the other kept items, the summary item is reused across rebuilds, so data
            // already taken from a partition stays on it.
            result.add(accountSummaryItem ?: AccountNavMenuItem().also {
                accountSummaryItem = it
            })
        }
        items["ALL_BALANCES"]?.let { result.add(BaseNavMenuItem(Type.ALL_BALANCES, it)) }
        items["DEPOSIT_FUNDS"]?.let { result.add(BaseNavMenuItem(Type.ACCOUNT_MENU_TOP_ACTION_BUTTON, it)) }

        // The action buttons row is added on every build, whatever the entry map holds.
        actionButtonsItem = BaseNavMenuItem(Type.ACCOUNT_MENU_ACTION_BUTTONS, null)
        result.add(actionButtonsItem!!)

        if (items["SESSION_PAUSED"] != null) {
            result.add(BaseNavMenuItem(Type.SESSION_PAUSED, items["SESSION_PAUSED"]))
        }
        // With no WHAT_IS_NEW entry, a divider takes its place, so exactly one of the two is
        // added.
        if (items["WHAT_IS_NEW"] != null) {
            result.add(BaseNavMenuItem(Type.WHAT_IS_NEW, items["WHAT_IS_NEW"]))
        } else {
            result.add(BaseNavMenuItem(Type.DIVIDER, null))
        }

        if (items["PENDING_PORTAL_TASKS"] != null) {
            result.add(BaseNavMenuItem(Type.ACCOUNT_MENU_GENERAL_ITEM, items["PENDING_PORTAL_TASKS"]))
        }

        if (items["CONFIG"] != null) {
            result.add(BaseNavMenuItem(Type.ACCOUNT_MENU_GENERAL_ITEM, items["CONFIG"]))
        }

        // also(result::add) both stores the item and appends it. Its position here places it after
        // CONFIG and before LORVAVIA_BANKING.
        transactionsItem = items["TRANSACTIONS"]?.let { BaseNavMenuItem(Type.ACCOUNT_MENU_GENERAL_ITEM, it).also(result::add) }
        if (items["LORVAVIA_BANKING"] != null) {
            result.add(BaseNavMenuItem(Type.ACCOUNT_MENU_GENERAL_ITEM, items["LORVAVIA_BANKING"]))
        }

        alertsItem = items["ALERTS"]?.let { BaseNavMenuItem(Type.ACCOUNT_MENU_GENERAL_ITEM, it).also(result::add) }
        if (items["CRYPTO_PLUS"] != null) {
            result.add(BaseNavMenuItem(Type.ACCOUNT_MENU_GENERAL_ITEM, items["CRYPTO_PLUS"]))
        }
        if (items["MESSAGE_CENTER"] != null) {
            result.add(BaseNavMenuItem(Type.ACCOUNT_MENU_GENERAL_ITEM, items["MESSAGE_CENTER"]))
        }
        if (items["ACCOUNT_MENU_TWO_FACTOR"] != null) {
            result.add(BaseNavMenuItem(Type.ACCOUNT_MENU_GENERAL_ITEM, items["ACCOUNT_MENU_TWO_FACTOR"]))
        }

        // Statements also show when any link of that type has a blank URL, whereas transfer
        // positions need a link whose title matches.
        items["STATEMENTS_AND_TAX"]?.let { item ->
            result.addIfLinked(
                BaseNavMenuItem(Type.ACCOUNT_MENU_GENERAL_ITEM, item),
                LinksDescriptor.STATEMENTS_AND_TAX,
                includeIfBlank = true
            )
        }

        items["TRANSFER_POSITIONS"]?.let { item ->
            result.addIfLinked(BaseNavMenuItem(Type.ACCOUNT_MENU_GENERAL_ITEM, item), LinksDescriptor.TRANSFER_POSITIONS)
        }

        if (items["HELP_AND_FEEDBACK"] != null) {
            result.add(BaseNavMenuItem(Type.ACCOUNT_MENU_GENERAL_ITEM, items["HELP_AND_FEEDBACK"]))
        }

        if (items["FRIEND_REFERRAL"] != null) {
            result.add(BaseNavMenuItem(Type.FRIEND_REFERRAL, items["FRIEND_REFERRAL"]))
        }
        // Common items come after all account entries and before the spacing and footer.
        addCommonItems(result)

        // The LOG_OUT entry itself is not added; its presence adds a spacing item followed by the
        // footer.
        if (items["LOG_OUT"] != null) {
            result.add(BaseNavMenuItem(Type.SPACING, null))
            result.add(BaseNavMenuItem(Type.FOOTER, null))
        }
        return result
    }

    // Adds the item when a link with a blank URL is allowed and present, or when a link titled with the descriptor's id exists.
    // If the links are not loaded yet, they are requested and the navigation is refreshed once they match.
    private fun MutableList<NavMenuItem>.addIfLinked(item: NavMenuItem, linkDescriptor: LinksDescriptor, includeIfBlank: Boolean = false) {
        // Links are looked up by this type string in the manager's map, and requiredIndicator is
        // the title a link must carry to qualify.
        val linkType = linkDescriptor.linkType().linkType()
        val requiredIndicator = linkDescriptor.linkId()
        val allLinks = LinksManager.getInstance().links.get(linkType)

        // When no links of this type are cached yet, the item is skipped on this pass and a
        // request is started instead.
        if (allLinks == null) {
            UarDataManager.requestLinks(linkType, object : LinksListener {
                override fun onLinks(linksMap: MutableMap<String, MutableList<Link>>) {
                    linksMap[linkType]?.let {
                        // Same test as the cached branch. With includeIfBlank, any blank-URL link
                        // qualifies; otherwise a title must equal the descriptor id. Example:
                        // titles ["A", null, id] become ["A", id] after mapNotNull, which matches.
                        if (includeIfBlank && it.any(Link::isLinkUrlBlank)
                            || it.mapNotNull(Link::getTitle).contains(requiredIndicator)
                        ) {
                            // No refresh is posted when nothing matches, so the item stays absent
                            // without an extra rebuild.
                            BaseTwsPlatform.post { refreshDrawer(this@AccountNavigationDrawer) }
                        }
                    }
                }

                override fun report(reason: String?) {
                    // A failure only logs, so the item stays absent until a later build finds the
                    // links.
                    CommonUtils2.logErrorMessage(
                        "Failed to get links for " + linkType + ". Reason: " + CommonUtils2.nullToEmpty(reason)
                    )
                }

                private fun refreshDrawer(navigationDrawer: AccountNavigationDrawer) {
                    navigationDrawer.refreshNavigation()
                }
            })
        } else if (includeIfBlank && allLinks.any(Link::isLinkUrlBlank)
            || allLinks.mapNotNull(Link::getTitle).contains(requiredIndicator)) {
            // Added to the receiver list, so the item's position follows the call order in
            // createMenuItems.
            this.add(item)
        }
    }
}
