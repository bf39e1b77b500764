/*
 * Builds the navigation menu entries: a bottom-bar set keyed by screen name, and a larger
 * account-menu set that starts from that bar set and adds entries based on permissions, feature
 * flags, connection state and stored settings. Each entry is a NavMenuItemDescriptor that holds
 * strings resolved when the map is built, plus an intent, a fragment class, an SSO action, a link
 * or a click lambda. The three Badge classes work out their counter text again on every read, from
 * live singletons, so the counts stay current after the map is built. The lambdas look up the
 * current activity only when the item is clicked.
 */
package app.navmenu.items

import AlvoVik.AlvoVikClient
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import atws.activity.account.AccountActivity
import atws.activity.alerts.AlertsListActivity
import atws.activity.base.BaseActivity
import atws.activity.changelog.ChangelogActivity
import atws.activity.closeallpositions.CloseAllPositionsActivity
import atws.activity.config.SettingsActivity
import atws.activity.deposit.DepositBottomSheetFragment
import atws.activity.fxconversion.ConvertOrCloseCurrencyBottomSheetFragment
import atws.activity.homepage.HomepageActivity
import atws.activity.homepage.HomepageFragment
import atws.activity.lorvavia.debitcard.LorvaViaCardPreAuthActivity
import atws.activity.lorvavia.debitcard.LorvaViaCardPreAuthController
import atws.activity.lorvavia.directdebit.LorvaViaDdActivity
import atws.activity.jaltavio.OrdersTradesFragment
import atws.activity.navmenu.NavMenuItemDescriptor
import atws.activity.navmenu.accountmenu.AccountMenuSubActivity
import atws.activity.portfolio.PortfolioContainerActivity
import atws.activity.portfolio.PortfolioContainerFragment
import atws.activity.portfolio.PortfolioPages
import atws.activity.quotes.QuotesFragment
import atws.activity.tradelaunchpad.TwsTradeLaunchpadFragment
import atws.activity.melneno.restapiwebapp.markets.MarketsWebAppContainerFragment
import atws.app.R
import atws.shared.activity.base.RoRwSwitchLogic
import atws.shared.activity.config.SettingsBuilder
import atws.shared.app.BaseClient
import atws.shared.orderstrades.OrdersTradesPageType
import atws.shared.persistent.PersistentSettings
import atws.shared.persistent.UserPersistentStorage
import atws.shared.selectcontract.RedirectTarget
import atws.shared.util.ContractIntents
import atws.shared.util.OrdersTradesIntentBuilder
import app.contract3.SecType
import control.AllowedFeatures
import control.Control
import lorvavia.model.LorvaViaModel
import app.melneto.LorvaViaAppFactory
import app.melneto.LorvaViaPlatformAccessor
import app.launch.LaunchConfig
import links.LinksDescriptor
import app.navigation.AppPlatformHolder
import app.payment.MerchantController
import app.platform.ClientController
import portfolio.TradeLaunchpadManager
import app.remote.CqeManager
import app.resources.AndroidResources
import ssoserver.SsoAction
import utils.FinancialPermissions
import utils.LinkUtils

/**
 * Holds no state of its own: every call to either builder makes a new map with new intents, so
 * callers can change what they get without affecting later calls.
 */
object NavMenuItems {

    /**
     * Badge for the pending-tasks entry, based on the status code from CqeManager.
     */
    class PendingTasksBadge : NavMenuItemDescriptor.Badge {
        override val counterText: String? get() {
            // The status code is used directly as the count. For example, 150 shows as "99+", 7 as
            // "7", and 0 or any negative value gives null, meaning no counter.
            val count = CqeManager.getInstance().status.code
            if (count > 99) {
                return "99+"
            }
            return if (count > 0) count.toString() else null
        }
    }

    /**
     * Badge used on the ALERTS entry. It shows the current trade-launchpad snapshot value
     * unchanged, or nothing.
     */
    class PortfolioCountBadge : NavMenuItemDescriptor.Badge {
        override val counterText: String? get() {
            val snapshot = TradeLaunchpadManager.getInstance().currentSnapshot()
            val value = snapshot?.getValue() ?: return null
            // No counter when the value holds no digit other than zero
            val digits = value.filter { Character.isDigit(it) }
            // all() on an empty list is true, so a value with no digits, such as "N/A", also gives
            // null. "0.00" gives digits "000" and so null, while "1,234" is returned as it stands.
            if (digits.all { it == '0' }) {
                return null
            }
            return value
        }
    }

    /**
     * Badge for the TRANSACTIONS entry, based on the symbol of the current trade-launchpad
     * snapshot.
     */
    class TransactionsBadge : NavMenuItemDescriptor.Badge {
        override val counterText: String? get() {
            val snapshot = TradeLaunchpadManager.getInstance().currentSnapshot()
            val symbol = snapshot?.getSymbol() ?: return null
            if (symbol.isEmpty()) {
                return null
            }
            // Any non-digit character, as in "12a", gives an empty string instead of null, so this
            // case is kept apart from the no-counter case.
            if (!TextUtils.isDigitsOnly(symbol)) {
                return ""
            }
            // Digits-only text can still be too large for an Int, for example "99999999999".
            // parseInt then throws, and the catch turns that into "99+", which matches the result
            // for any parsed value over 99. "0" gives null and "42" gives "42".
            return try {
                val count = Integer.parseInt(symbol)
                if (count == 0) null else if (count > 99) "99+" else symbol
            } catch (e: NumberFormatException) {
                "99+"
            }
        }
    }

    /**
     * Returns the bottom-bar entries in a LinkedHashMap so that insertion order is kept: HOMEPAGE
     * (only when allowed), PORTFOLIO, TRADE, SEARCH, QUOTES, MARKETS, ORDERS_TRADES. The key
     * strings are the identifiers that callers and getAccountMenuItems use.
     */
    fun getMainMenuItems(context: Context?): Map<String, NavMenuItemDescriptor> {
        val linkedHashMap = LinkedHashMap<String, NavMenuItemDescriptor>()
        if (HomepageFragment.isHomePageAllowed()) {
            val homepageTitle = AndroidResources.getString(R.string.HOMEPAGE)
            val homepageShortTitle = AndroidResources.getString(R.string.HOMEPAGE_SHORT)
            val homepageIntent = Intent(context, HomepageActivity::class.java)
            // The HOMEPAGE_EXTRA extra and the open_in_root flag travel with the intent. The
            // fragment class given next lets a host show the screen in place instead of starting
            // the activity.
            homepageIntent.putExtra("HOMEPAGE_EXTRA", "HOMEPAGE_EXTRA")
            homepageIntent.putExtra("open_in_root", true)
            linkedHashMap.put("HOMEPAGE", NavMenuItemDescriptor(homepageTitle, homepageShortTitle, R.drawable.home_outlined, homepageIntent, null, HomepageFragment::class.java, null, "Home page", null, null, selectedIconRes = R.drawable.home_filled))
        }
        val portfolioTitle = AndroidResources.getString(R.string.PORTFOLIO)
        val portfolioShortTitle = AndroidResources.getString(R.string.PORTFOLIO_SHORT)
        val portfolioIntent = Intent(context, PortfolioContainerActivity::class.java)
        portfolioIntent.putExtra("open_in_root", true)
        linkedHashMap.put("PORTFOLIO", NavMenuItemDescriptor(portfolioTitle, portfolioShortTitle, R.drawable.portfolio_outlined, portfolioIntent, null, PortfolioContainerFragment::class.java, null, "Portfolio", null, null, selectedIconRes = R.drawable.portfolio_filled))
        // TRADE has no intent and only a fragment class, so it can open only through the fragment
        // route.
        linkedHashMap.put("TRADE", NavMenuItemDescriptor(AndroidResources.getString(R.string.TRADE_VERB), AndroidResources.getString(R.string.TRADE_VERB_SHORT), R.drawable.trade, null, null, TwsTradeLaunchpadFragment::class.java, null, "TradeLaunchpad"))
        // The active security types are copied into a new list so that removing INDEX does not
        // change what SecType returns. INDEX is passed on its own as the first argument, and the
        // remaining types are passed joined by SecType.joinCodes.
        val secTypes = ArrayList(SecType.getActiveTypes())
        val indexType = SecType.INDEX
        secTypes.remove(indexType)
        val searchTitle = AndroidResources.getString(R.string.SEARCH)
        // Search uses the same string for both its title and its short title.
        val searchShortTitle = AndroidResources.getString(R.string.SEARCH)
        val searchIntent = ContractIntents.createRedirectIntent(context, arrayOf(indexType.toString()), SecType.joinCodes(secTypes), RedirectTarget.DEFAULT)
        searchIntent.putExtra("open_in_root", true)
        // no_collapse is set as the string "true", while the collapse-stack flag on the next line
        // is a boolean. Readers of each extra must use the matching type.
        searchIntent.putExtra("no_collapse", "true")
        searchIntent.putExtra("atws.intent.collapse.stack.on.done", true)
        linkedHashMap.put("SEARCH", NavMenuItemDescriptor(searchTitle, searchShortTitle, R.drawable.ic_impact_search, searchIntent, null, null, null, "Search"))
        val watchlistsTitle = AndroidResources.getString(R.string.WATCHLISTS)
        val watchlistsShortTitle = AndroidResources.getString(R.string.WATCHLISTS_SHORT)
        // The quotes and markets activity classes come from the platform activity router, not from
        // fixed class references.
        val quotesIntent = Intent(context, AppPlatformHolder.getActivityRouter().getQuotesActivityClass())
        quotesIntent.putExtra("open_in_root", true)
        linkedHashMap.put("QUOTES", NavMenuItemDescriptor(watchlistsTitle, watchlistsShortTitle, R.drawable.watchlist_outlined, quotesIntent, null, QuotesFragment::class.java, null, "Watchlists", null, null, selectedIconRes = R.drawable.watchlist_filled))
        val marketsTitle = AndroidResources.getString(R.string.MARKETS)
        val marketsShortTitle = AndroidResources.getString(R.string.MARKETS_SHORT)
        val marketsIntent = Intent(context, AppPlatformHolder.getActivityRouter().getMarketsWebApp())
        marketsIntent.putExtra("open_in_root", true)
        linkedHashMap.put("MARKETS", NavMenuItemDescriptor(marketsTitle, marketsShortTitle, R.drawable.markets_outlined, marketsIntent, null, MarketsWebAppContainerFragment::class.java, null, "Markets", null, null, selectedIconRes = R.drawable.markets_filled))
        val transactionsTitle = AndroidResources.getString(R.string.TRANSACTIONS)
        val transactionsShortTitle = AndroidResources.getString(R.string.TRANSACTIONS)
        // The builder sets open-in-root, transparent and skip-tab on the Trades page intent.
        // no_collapse is then added by hand, because the builder does not set it here.
        val ordersTradesIntent = OrdersTradesIntentBuilder(OrdersTradesPageType.TRADES).setOpenInRoot(true).setTransparent(true).setSkipTab(true).buildIntent(context)
        ordersTradesIntent.putExtra("no_collapse", "true")
        // The last argument, "noFilter", is the only non-null value in that position among the bar
        // entries.
        linkedHashMap.put("ORDERS_TRADES", NavMenuItemDescriptor(transactionsTitle, transactionsShortTitle, R.drawable.ic_transactions, ordersTradesIntent, null, OrdersTradesFragment::class.java, null, "TradesAndTrades", null, "noFilter"))
        return linkedHashMap
    }

    /**
     * Starts from every bar entry and then adds the account-menu entries. A plain HashMap is used,
     * so iteration order is not defined, and any later put with an existing key would replace the
     * earlier entry.
     */
    fun getAccountMenuItems(context: Context): Map<String, NavMenuItemDescriptor> {
        val map = HashMap<String, NavMenuItemDescriptor>()
        map.putAll(getMainMenuItems(context))
        // The empty descriptors (ACCOUNT_SELECTOR, ACCOUNT_SUMMARY, the deprecation banner and
        // LOG_OUT) carry no title, icon or intent. Only the presence of the key is recorded.
        map.put("ACCOUNT_SELECTOR", NavMenuItemDescriptor())
        map.put("ACCOUNT_SUMMARY", NavMenuItemDescriptor())
        val balancesPage = PortfolioPages.BALANCES
        // When the Balances portfolio page is enabled, the intent has no component and names the
        // page through an extra, for PortfolioContainerFragment to open. Otherwise a normal
        // AccountActivity intent is used.
        if (PortfolioPages.pageEnabled(balancesPage)) {
            val intent = Intent()
            intent.putExtra("atws.activity.tabbed.page.name", balancesPage.symbol())
            val balancesTitle = AndroidResources.getString(R.string.ALL_BALANCES)
            map.put("ALL_BALANCES", NavMenuItemDescriptor(balancesTitle, null, null, intent, null, PortfolioContainerFragment::class.java))
        } else {
            val balancesTitle = AndroidResources.getString(R.string.ALL_BALANCES)
            val intent = Intent(context, AccountActivity::class.java)
            intent.putExtra("no_collapse", "true")
            map.put("ALL_BALANCES", NavMenuItemDescriptor(balancesTitle, null, null, intent))
        }
        if (FinancialPermissions.canUseFinancialInbound()) {
            // These entries have no intent and a click lambda instead. The lambda finds the
            // current activity only when the item is tapped, so nothing is resolved while the map
            // is built.
            map.put("DEPOSIT_FUNDS", NavMenuItemDescriptor(AndroidResources.getString(R.string.DEPOSIT_FUNDS), null, null, null, null, null, null, null, null, null, null, null, null, action = { showDepositSheet() }))
        }
        if (FinancialPermissions.canUseFinancialOutbound()) {
            // WITHDRAW_FUNDS has no intent or action, only the "account_withdraw" string in the
            // twelfth position for whoever handles the click.
            map.put("WITHDRAW_FUNDS", NavMenuItemDescriptor(AndroidResources.getString(R.string.WITHDRAW), null, R.drawable.ic_shortcuts_withdraw, null, null, null, null, null, null, null, null, "account_withdraw"))
        }
        if (FinancialPermissions.isTradingWithoutAccount()) {
            map.put("CONVERT_CURRENCY", NavMenuItemDescriptor(AndroidResources.getString(R.string.CONVERT), null, R.drawable.convert_currency, null, null, null, null, null, null, null, null, null, null, action = { showConvertCurrencySheet() }))
        }
        if (FinancialPermissions.isAccountAccessible()) {
            map.put("CLOSE_ALL_POSITIONS", NavMenuItemDescriptor(AndroidResources.getString(R.string.CLOSE_POSITIONS), null, R.drawable.ic_cd4_close_position, null, null, null, null, null, null, null, null, null, null, action = { openCloseAllPositions(context) }))
        }
        // The read-only-mode notice is added only when BaseClient reports that it is synced.
        if (BaseClient.instance().isSynced()) {
            map.put("SESSION_PAUSED", NavMenuItemDescriptor(AndroidResources.getString(R.string.YOUR_ARE_IN_READ_ONLY_MODE)))
        }
        if (FinancialPermissions.isOfflineMode()) {
            // The escaped dollar sign makes "${mobileTws}" a literal argument to getJoinedString,
            // not Kotlin string interpolation.
            val whatIsNewText = AndroidResources.getJoinedString(R.string.WHAT_IS_NEW_DESC_V2, "\${mobileTws}")
            val changelogIntent = Intent(context, ChangelogActivity::class.java)
            changelogIntent.putExtra("no_collapse", "true")
            map.put("WHAT_IS_NEW", NavMenuItemDescriptor(whatIsNewText, null, null, changelogIntent))
        }
        val settingsSubtitle = AndroidResources.getString(R.string.SETTINGS_SUBTITLE)
        val settingsTitle = AndroidResources.getString(R.string.SETTINGS)
        val settingsIntent = Intent(context, SettingsActivity::class.java)
        settingsIntent.putExtra("no_collapse", "true")
        // Here, as in the rest of the account menu, the subtitle string goes first and the title
        // second, which is the reverse of the bar entries' title and short-title order.
        map.put("CONFIG", NavMenuItemDescriptor(settingsSubtitle, settingsTitle, R.drawable.ic_configuration, settingsIntent, null, null, null, "Configuration"))
        val transactionsSubtitle = AndroidResources.getString(R.string.TRANSACTIONS_SUBTITLE)
        val transactionsTitle = AndroidResources.getString(R.string.TRANSACTIONS)
        val userPersistentStorage = UserPersistentStorage.getInstance()
        // The Orders/Trades fragment is attached only when stored user settings mark transactions
        // as a leaf screen. In that case the intent below also opens in root.
        val transactionsLeafFragment: Class<out androidx.fragment.app.Fragment>? = if (userPersistentStorage != null && userPersistentStorage.isSuoTransactionsLeaf()) OrdersTradesFragment::class.java else null
        val ordersTradesIntentBuilder = OrdersTradesIntentBuilder(OrdersTradesPageType.TRADES)
        // UserPersistentStorage.getInstance() is read a second time here. Both reads are
        // null-checked, so a null storage gives a null fragment and openInRoot false, and never
        // throws.
        val userPersistentStorage2 = UserPersistentStorage.getInstance()
        val transactionsIntent = ordersTradesIntentBuilder.setOpenInRoot(userPersistentStorage2?.isSuoTransactionsLeaf() ?: false).setSkipTab(true).buildIntent(context)
        transactionsIntent.putExtra("no_collapse", "true")
        map.put("TRANSACTIONS", NavMenuItemDescriptor(transactionsSubtitle, transactionsTitle, R.drawable.ic_transactions, transactionsIntent, TransactionsBadge(), transactionsLeafFragment, null, "TradesAndTrades"))
        // ALERTS, CRYPTO_PLUS, MESSAGE_CENTER and TRANSFER_POSITIONS all require a live connection
        // to be available. CRYPTO_PLUS also needs both crypto feature flags, and MESSAGE_CENTER is
        // left out in LorvaVia mode.
        if (ClientController.getInstance().isLiveAvailable()) {
            val alertsSubtitle = AndroidResources.getString(R.string.ALERTS_SUBTITLE)
            val alertsTitle = AndroidResources.getString(R.string.ALERTS)
            val alertsIntent = Intent(context, AlertsListActivity::class.java)
            alertsIntent.putExtra("no_collapse", "true")
            map.put("ALERTS", NavMenuItemDescriptor(alertsSubtitle, alertsTitle, R.drawable.ic_create_alert, alertsIntent, PortfolioCountBadge(), null, null, "Alerts"))
        }
        if (Control.getInstance().getAllowedFeatures().isCrypto() && Control.getInstance().getAllowedFeatures().isCryptoPlus() && ClientController.getInstance().isLiveAvailable()) {
            // The SSO action takes the place of an intent, so this entry opens through the SSO
            // flow.
            map.put("CRYPTO_PLUS", NavMenuItemDescriptor(AndroidResources.getString(R.string.CRYPTO_PLUS_SUBTITLE), AndroidResources.getString(R.string.CRYPTO_PLUS), R.drawable.ic_crypto, null, null, null, SsoAction.cryptoPlus, "CryptoPlus"))
        }
        if (ClientController.getInstance().isLiveAvailable() && !Control.isLorvaViaMode()) {
            map.put("MESSAGE_CENTER", NavMenuItemDescriptor(AndroidResources.getString(R.string.MESSAGE_CENTER_SUBTITLE), AndroidResources.getString(R.string.MESSAGE_CENTER), R.drawable.ic_message_center, null, null, null, SsoAction.csWebTicket, "MessageCenter"))
        }
        // The two-factor entry and the whole banking block depend on this stored setting. The
        // two-factor icon is ic_two_factor_authentication in LorvaVia mode and ic_lorvavia
        // otherwise.
        if (PersistentSettings.instance.isAuthKeyInNavmenu()) {
            val twoFactorItem = NavMenuItemDescriptor(AndroidResources.getJoinedString(R.string.TWO_FACTOR_SUBTITLE_WITH_KEY_PARAM, "\${keyApp}"), AndroidResources.getString(R.string.LORVAVIA_LANDING_TWO_FACTOR_TITLE), if (Control.isLorvaViaMode()) R.drawable.ic_two_factor_authentication else R.drawable.ic_lorvavia, null, null, null, null, "AccountMenuTwoFactor", null, null, null, null, null, action = { openSecuritySettings(context) })
            map.put("ACCOUNT_MENU_TWO_FACTOR", twoFactorItem)
            val debugLogging = LorvaViaModel.isDebugLogging()
            // The same debug flag and platform accessor are passed to the activation check, both
            // feature checks and the account build, so all of them use the same inputs.
            val platformAccessor = LorvaViaPlatformAccessor(AppPlatformHolder.getApplicationHolder().application)
            if (AlvoVikClient.isAppActivatedLite2(debugLogging, platformAccessor)) {
                val debitCardAllowed = Control.getInstance().getAllowedFeatures().isDebitCardAllowed(debugLogging, platformAccessor)
                val directDebitAllowed = Control.getInstance().getAllowedFeatures().isDirectDebitAllowed(debugLogging, platformAccessor)
                val debitCards = MerchantController.buildAccounts(platformAccessor)
                // Banking is shown only when at least one merchant account exists or direct debit
                // is allowed. Both allowed gives the card pre-auth screen with the combined
                // description. Direct debit alone gives the direct-debit screen. The last branch
                // runs when accounts exist and direct debit is not allowed, whatever
                // debitCardAllowed says.
                if (!debitCards.isEmpty() || directDebitAllowed) {
                    if (directDebitAllowed && debitCardAllowed) {
                        val cardIntent = LorvaViaCardPreAuthActivity.createStartIntent(context, null, LorvaViaCardPreAuthController.LorvaViaCardPreAuthMode.LEAF_MODE)
                        cardIntent.putExtra("no_collapse", "true")
                        val bankingTitle = AndroidResources.getString(R.string.LORVAVIA_DEBITCARD_BANKING_TITLE)
                        val bankingDescription = AndroidResources.getString(R.string.BANKING_DIRECT_DEBIT_CARD_DESCRIPTION)
                        map.put("LORVAVIA_BANKING", NavMenuItemDescriptor(bankingDescription, bankingTitle, R.drawable.ic_debit_card, cardIntent, null, null, null, "DebitCards"))
                    } else if (directDebitAllowed) {
                        // The direct-debit start intent is built with the fixed arguments 1 and
                        // true.
                        val directDebitIntent = LorvaViaDdActivity.createStartIntent(context, 1, true)
                        directDebitIntent.putExtra("no_collapse", "true")
                        val bankingTitle = AndroidResources.getString(R.string.LORVAVIA_DEBITCARD_BANKING_TITLE)
                        val bankingDescription = AndroidResources.getString(R.string.BANKING_DIRECT_DEBIT_DESCRIPTION)
                        map.put("LORVAVIA_BANKING", NavMenuItemDescriptor(bankingDescription, bankingTitle, R.drawable.directdebit, directDebitIntent, null, null, null, "DebitCards"))
                    } else {
                        val cardIntent = LorvaViaCardPreAuthActivity.createStartIntent(context, null, LorvaViaCardPreAuthController.LorvaViaCardPreAuthMode.LEAF_MODE)
                        cardIntent.putExtra("no_collapse", "true")
                        val bankingTitle = AndroidResources.getString(R.string.LORVAVIA_DEBITCARD_BANKING_TITLE)
                        val bankingDescription = AndroidResources.getString(R.string.BANKING_DEBIT_CARD_DESCRIPTION_)
                        map.put("LORVAVIA_BANKING", NavMenuItemDescriptor(bankingDescription, bankingTitle, R.drawable.ic_debit_card, cardIntent, null, null, null, "DebitCards"))
                    }
                }
            }
        }
        // Statements and tax needs a pending session request, a non-CN build and a
        // non-paper-trading login, all three at once.
        if (AppPlatformHolder.getSessionController().hasPendingRequest() && !AllowedFeatures.isCnBuild() && !PersistentSettings.instance.isPaperTrading()) {
            val statementsSubtitle = AndroidResources.getString(R.string.STATEMENTS_AND_TAX_SUBTITLE)
            val statementsTitle = AndroidResources.getString(R.string.STATEMENTS_AND_TAX)
            val statementsIntent = Intent(context, AccountMenuSubActivity::class.java)
            statementsIntent.putExtra("no_collapse", "true")
            statementsIntent.putExtra("SUB_SCREEN", "STATEMENTS_AND_TAX")
            map.put("STATEMENTS_AND_TAX", NavMenuItemDescriptor(statementsSubtitle, statementsTitle, R.drawable.ic_statements, statementsIntent, null, null, null, "StatementsAndTax"))
        }
        if (ClientController.getInstance().isLiveAvailable()) {
            map.put("TRANSFER_POSITIONS", NavMenuItemDescriptor(AndroidResources.getString(R.string.TRANSFER_POSITIONS_SUBTITLE), AndroidResources.getString(R.string.TRANSFER_POSITIONS), R.drawable.ic_transfer_positions, null, null, null, null, "TransferPositions", null, null, null, null, LinksDescriptor.TRANSFER_POSITIONS))
        }
        // One flag chooses both the help title and the help subtitle, so the two always change
        // together.
        val notWhiteLabelOrCesRating = AllowedFeatures.isNotWhiteLabelOrCesRating()
        val helpSubtitle = AndroidResources.getString(if (notWhiteLabelOrCesRating) R.string.HELP_AND_FEEDBACK_SUBTITLE else R.string.HELP_SUBTITLE)
        val helpTitle = AndroidResources.getString(if (notWhiteLabelOrCesRating) R.string.HELP_AND_FEEDBACK else R.string.HELP)
        val helpIntent = Intent(context, AccountMenuSubActivity::class.java)
        helpIntent.putExtra("no_collapse", "true")
        helpIntent.putExtra("SUB_SCREEN", "HELP_AND_FEEDBACK")
        map.put("HELP_AND_FEEDBACK", NavMenuItemDescriptor(helpSubtitle, helpTitle, R.drawable.ic_help_cropped, helpIntent, null, null, null, "HelpAndFeedback"))
        val launchConfig = LaunchConfig(context)
        // The referral entry takes its caption, icon value and intent from LaunchConfig.
        // getStartIntent is called once to add the extra and again to build the descriptor.
        if (launchConfig.hasLaunchIntent()) {
            launchConfig.getStartIntent().putExtra("no_collapse", "true")
            map.put("FRIEND_REFERRAL", NavMenuItemDescriptor(AndroidResources.getString(launchConfig.getCaptionResId()), null, launchConfig.getResultCode(), launchConfig.getStartIntent()))
        }
        if (CqeManager.getInstance().status.isValid) {
            val pendingSubtitle = AndroidResources.getString(R.string.REQUIRED_TO_BEGIN_TRADING)
            val pendingTitle = AndroidResources.getString(R.string.CQE_PENDING_TASKS)
            // The pending-tasks intent has no component. Its boolean PENDING_PORTAL_TASKS extra is
            // what marks it for the handler.
            val pendingIntent = Intent()
            pendingIntent.putExtra("PENDING_PORTAL_TASKS", true)
            map.put("PENDING_PORTAL_TASKS", NavMenuItemDescriptor(pendingSubtitle, pendingTitle, R.drawable.ic_pending_tasks, pendingIntent, PendingTasksBadge(), null, null, null, -2147483647))
        }
        val persistentSettings = PersistentSettings.instance
        // Unlike the earlier reads of PersistentSettings.instance, this one is null-checked, so a
        // null instance simply leaves out the banner.
        if (persistentSettings != null && !persistentSettings.isNavMenuDeprecationBannerDismissed()) {
            map.put("NAV_MENU_DEPRECATION_BANNER", NavMenuItemDescriptor())
        }
        // LOG_OUT is always added last, with no condition.
        map.put("LOG_OUT", NavMenuItemDescriptor())
        return map
    }

    /**
     * Only a current activity that is a BaseActivity can start the screen. Any other activity, or
     * none, means the tap does nothing. RoRwSwitchLogic starts the activity for a result.
     */
    private fun openCloseAllPositions(context: Context) {
        val baseActivity = AppPlatformHolder.getCurrentActivity() as? BaseActivity<*>
        if (baseActivity != null) {
            val intent = Intent(context, CloseAllPositionsActivity::class.java)
            intent.putExtra("no_collapse", "true")
            RoRwSwitchLogic.startActivityWithResult(baseActivity, intent, null)
        }
    }

    /**
     * The sheet needs the FragmentActivity's support fragment manager. "AccountMenu" is passed on
     * as the source tag.
     */
    private fun showConvertCurrencySheet() {
        val fragmentActivity = AppPlatformHolder.getCurrentActivity() as? FragmentActivity
        if (fragmentActivity != null) {
            ConvertOrCloseCurrencyBottomSheetFragment.convertCurrencyOrShowDialog(fragmentActivity.supportFragmentManager, fragmentActivity, "AccountMenu")
        }
    }

    /**
     * Any non-null current activity is enough here; no subtype is required.
     */
    private fun showDepositSheet() {
        val activity = AppPlatformHolder.getCurrentActivity()
        if (activity != null) {
            DepositBottomSheetFragment.depositOrShowDialog(activity)
        }
    }

    /**
     * When LorvaVia is active and its factory returns an intent, that app screen is opened and the
     * method returns. A null intent, or LorvaVia not being active, falls back to the security
     * settings screen, which is started with authentication.
     */
    private fun openSecuritySettings(context: Context) {
        val activity = AppPlatformHolder.getCurrentActivity()
        if (activity != null) {
            if (LinkUtils.impl.isLorvaViaActive()) {
                val intent = LorvaViaAppFactory.createDefaultIntent(context)
                if (intent != null) {
                    intent.putExtra("no_collapse", "true")
                    activity.startActivity(intent)
                    return
                }
            }
            SettingsActivity.startScreenWithAuth(activity, SettingsBuilder.SettingScreen.SECURITY)
        }
    }
}
