/*
 * Runs the trade launchpad screen: a symbol search entry, a list of recent or most active
 * contracts, a grid of trading tools and the daily P&L figures. Views are built in
 * onCreateViewGuarded, but the list's layout manager is only set on resume because the tablet
 * landscape grid needs the parent's measured width. Logo and account listeners are added on resume
 * and removed on pause, and the view references are cleared when the view is destroyed. The public
 * update methods refresh the label, the list, single records and the totals from the
 * TradeLaunchpadController subscription. Logo requests are tracked in one map that is shared by
 * the UI thread and a background worker.
 */
package atws.activity.tradelaunchpad

import account.AccountRefreshListener
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.doOnNextLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragment
import atws.activity.calendar.CalendarActivity
import atws.activity.fenlemex.ScannersWebAppActivity
import atws.activity.main.RootContainerActivity
import atws.activity.mta.MtaActivity
import atws.activity.portfolio.BaseTradeLaunchpadFragment
import atws.activity.portfolio.PortfolioDataSubscription
import atws.activity.portfolio.RecurringPortfolioFragment
import atws.activity.scanners.ScannerFiltersActivity
import atws.activity.trades.TradingSettingsActivity
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.RoRwSwitchLogic
import atws.shared.activity.configmenu.ConfigMenuHost
import atws.shared.activity.configmenu.PageConfigContext
import atws.shared.app.BackgroundWorker
import atws.shared.app.BaseTwsPlatform
import atws.shared.logos.CompanyLogoLoader
import atws.shared.torvitec.TorviTecManager
import atws.shared.selectcontract.RedirectTarget
import atws.shared.util.BaseUIUtil
import atws.shared.util.ContractIntents
import atws.shared.util.ResultCallback
import app.bot.BotLauncher
import contract.OptionsWizardMode
import app.orders.Contract
import control.Record
import app.navigation.AppPlatformHolder
import app.events.OptionChainIntents
import portfolio.Partition
import contract.item.QuotePersistentItem
import ixrivik.IxriVik
import app.resources.AndroidResources
import app.contract3.SecType
import app.alerts.SsoAuthenticator
import ssoserver.SsoAction
import utils.CommonUtils2

class TwsTradeLaunchpadFragment : BaseFragment<TradeLaunchpadController>(),
    RecurringPortfolioFragment,
    RootContainerActivity.RootFragment,
    ConfigMenuHost {

    companion object {
        /**
         * Only used in the tablet landscape grid, where it is multiplied by the items per row to
         * cap the adapter's item count.
         */
        private const val MAX_RECENT_ROWS_COUNT = 2
        /**
         * Used for tablet landscape and phone portrait, and TOOLBOX_COLUMNS_COUNT_LANDSCAPE for
         * the other two cases, so a phone in landscape gets 4 columns.
         */
        private const val TOOLBOX_COLUMNS_COUNT_PORTRAIT = 2
        private const val TOOLBOX_COLUMNS_COUNT_LANDSCAPE = 4
    }

    private var recentRecycler: RecyclerView? = null
    private var recentAdapter: RecentItemAdapter? = null
    private var toolboxGrid: GridLayout? = null
    private var dailyPnl: TextView? = null
    private var dailyPnlPerc: TextView? = null
    private var recentPanel: View? = null
    private var recentLabel: TextView? = null

    /**
     * Rebuilds the toolbox when account data refreshes, because allowedTools may then return a
     * different set. The rebuild is posted and then skipped if activityIfSafe is null, so nothing
     * is inflated after the fragment loses its activity.
     */
    private val recInvListener = AccountRefreshListener {
        BaseTwsPlatform.post { if (activityIfSafe != null) initToolbox() }
    }
    /**
     * Maps conidEx to true once a logo prefetch was asked for. A missing key means no request yet,
     * and every access locks on the map itself.
     */
    private val logoRequested = HashMap<String, Boolean>()

    /**
     * Each read inflates a new view, so every initToolbox call gets fresh views instead of
     * re-adding views that already have a parent. A click routes BUY to onToolboxItemClick.
     */
    private val toolboxBuyItem: View
        get() = ToolboxToolType.BUY.let {
            layoutInflater.inflate(R.layout.tws_trade_launchpad_toolbox_buy_item, toolboxGrid, false).apply {
                it.getString()?.let { s -> findViewById<TextView>(R.id.text)?.text = s }
                it.iconRes?.let { i -> findViewById<ImageView>(R.id.icon)?.setImageResource(i) }
                setOnClickListener { _ -> onToolboxItemClick(context, it) }
            }
        }

    /**
     * Same as toolboxBuyItem but with the sell layout, and a click routes SELL.
     */
    private val toolboxSellItem: View
        get() = ToolboxToolType.SELL.let {
            layoutInflater.inflate(R.layout.tws_trade_launchpad_toolbox_sell_item, toolboxGrid, false).apply {
                it.getString()?.let { s -> findViewById<TextView>(R.id.text)?.text = s }
                it.iconRes?.let { i -> findViewById<ImageView>(R.id.icon)?.setImageResource(i) }
                setOnClickListener { _ -> onToolboxItemClick(context, it) }
            }
        }

    override fun allowGlobalSearch() = false

    override fun getTitle(): String = ""

    override fun getCounterCallback(): PortfolioDataSubscription.CounterCallback? = null

    /**
     * The menu has a single FEEDBACK entry.
     */
    override fun configItemsList() = ArrayList<PageConfigContext<*>>().apply {
        add(PageConfigContext<Any?>(null, PageConfigContext.PageConfigType.FEEDBACK, null, null, true, "Feedback", null))
    }

    override fun updateFromRecord(record: Record) {
        // The adapter gets the record first, so the row updates even when no logo request follows.
        recentAdapter?.updateFromRecord(record)
        // Each record whose underlying symbol is not empty asks for its logo at most once per
        // fragment instance. The conidExch value is the key, so duplicate updates do not fetch
        // again.
        synchronized(logoRequested) {
            if (CommonUtils2.isNotEmpty(record.underlyingSymbol) && !CommonUtils2.booleanOrDefault(logoRequested[record.conidEx], false)) {
                CompanyLogoLoader.getInstance().prefetchLogo(record, BaseTradeLaunchpadFragment.RECENT_COMPANY_LOGO_TYPE)
                logoRequested[record.conidEx] = true
            }
        }
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?) =
        TradeLaunchpadController(key)

    override fun onCreateViewGuarded(
        layoutInflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Makes sure the controller exists before initUI builds the adapter on it.
        getOrCreateSubscription()
        return layoutInflater.inflate(R.layout.tws_trade_launchpad_fragment, container, false)
            .apply { initUI(this) }
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) = Unit

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Drops the views and detaches the adapter so the destroyed view hierarchy is not held by this
     * fragment.
     */
    override fun onDestroyViewGuarded() {
        super.onDestroyViewGuarded()
        recentAdapter = null
        recentRecycler?.adapter = null
        recentRecycler = null
        recentPanel = null
        recentLabel = null
        toolboxGrid = null
    }

    override fun onPauseGuarded() {
        // Mirrors onResumeGuarded so the logo loader and the account manager hold no callback
        // while the fragment is paused.
        CompanyLogoLoader.getInstance().removeListener(companyLogoCallback)
        TorviTecManager.getInstance().removeAccountListener(recInvListener)
        super.onPauseGuarded()
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        CompanyLogoLoader.getInstance().addListener(companyLogoCallback)
        TorviTecManager.getInstance().addAccountListener(recInvListener)
        // Runs on every resume, but only acts while the recycler has no layout manager.
        setRecentLayoutManagerIfNeeded()
    }

    private fun initUI(view: View) {
        // Without an activity nothing is wired, and the logged name identifies the fragment.
        val activity = activity ?: run {
            logger().err("FragmentActivity was null inside ${loggerName()}")
            return
        }

        view.findViewById<View>(R.id.search_symbols).setOnClickListener {
            startActivity(ContractIntents.baseIntent(activity))
        }

        recentRecycler = view.findViewById(R.id.recents_list)
        val isTablet = BaseUIUtil.isTablet()
        val isPortrait = BaseUIUtil.isPortrait(activity)
        recentPanel = view.findViewById(R.id.recent_panel)
        recentLabel = view.findViewById(R.id.recent_label)

        recentRecycler?.setHasFixedSize(true)
        recentRecycler?.setItemAnimator(null)
        recentAdapter = RecentItemAdapter(getOrCreateSubscription(), requireContext())
        recentAdapter?.setItemClickListener { _, record, _ ->
            openContractDetails(record)
        }

        recentRecycler?.setAdapter(recentAdapter)

        toolboxGrid = view.findViewById(R.id.toolbox_grid_layout)
        // Tablet landscape and phone portrait get 2 columns, and tablet portrait and phone
        // landscape get 4.
        toolboxGrid?.columnCount =
            if ((isTablet && !isPortrait) || (!isTablet && isPortrait)) TOOLBOX_COLUMNS_COUNT_PORTRAIT
            else TOOLBOX_COLUMNS_COUNT_LANDSCAPE
        initToolbox()

        dailyPnl = view.findViewById(R.id.daily_pnl)
        dailyPnlPerc = view.findViewById(R.id.daily_pnl_perc)
    }

    private fun setRecentLayoutManagerIfNeeded() {
        recentRecycler?.run {
            if (layoutManager == null) {
                val isTablet = BaseUIUtil.isTablet()
                val isPortrait = BaseUIUtil.isPortrait(activity)
                // Tablet landscape: a grid sized to the parent's width, limited to MAX_RECENT_ROWS_COUNT rows
                val layoutManager = if (isTablet && !isPortrait) {
                    val itemWidth = this@TwsTradeLaunchpadFragment.resources.getDimensionPixelSize(R.dimen.trade_launchpad_recent_item_width)
                    val itemMargin = this@TwsTradeLaunchpadFragment.resources.getDimensionPixelSize(R.dimen.trade_launchpad_recent_item_margin)

                    // If the parent is not a ViewGroup, the method returns with no layout manager
                    // set, so a later resume will try again. When the parent is not measured yet
                    // or too narrow for one item, it tries again after the parent's next layout,
                    // because GridLayoutManager rejects a span count below one.
                    val parentView = parent as? ViewGroup ?: return@run
                    // For example, a 1000 px parent with 200 px items and 10 px margins fits 1000
                    // / 220 = 4 items per row.
                    val itemsPerRow = (parentView.measuredWidth / (itemWidth + itemMargin * 2)).takeIf { it > 0 }
                        ?: return@run parentView.doOnNextLayout { setRecentLayoutManagerIfNeeded() }
                    // With 4 items per row the adapter shows at most 2 × 4 = 8 items, and
                    // notifyDataSetChanged makes it recount with the new limit.
                    recentAdapter?.itemLimit = MAX_RECENT_ROWS_COUNT * itemsPerRow
                    recentAdapter?.notifyDataSetChanged()
                    GridLayoutManager(activity, itemsPerRow)
                } else {
                    // A null limit lifts the cap, so the horizontal list can show every record.
                    recentAdapter?.itemLimit = null
                    recentAdapter?.notifyDataSetChanged()
                    LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
                }
                // Once this is set, later resumes skip the whole block, so the layout is chosen
                // once per view.
                this.layoutManager = layoutManager
            }
        }
    }

    /**
     * Maps each tool to its screen. Most branches use requireActivity or requireContext, which
     * throw if the fragment is detached, and the passed context is only used by the SSO, bot and
     * assistant branches.
     */
    private fun onToolboxItemClick(context: Context, item: ToolboxToolType) {
        when (item) {
            // 'B' and 'S' are passed on as the order action of the edit order intent once the user
            // is logged in.
            ToolboxToolType.BUY -> startSearchScreenForOrder('B')
            ToolboxToolType.SELL -> startSearchScreenForOrder('S')
            // The wizard mode travels as the enum ordinal, an Int, so the receiver must read it as
            // one. The chain opens in DO_NOT_ADD mode, while the wizard below uses
            // REPLACE_OPTION_CHAIN.
            ToolboxToolType.OPTION_CHAIN -> startActivity(OptionChainIntents.defaultIntent(requireActivity()).apply {
                putExtra("no_collapse", "true")
                putExtra("atws.intent.option.wizard.mode", OptionsWizardMode.DO_NOT_ADD.ordinal)
            })

            ToolboxToolType.OPTION_WIZARD -> startActivity(
                OptionChainIntents.buildIntent(
                    requireActivity(), AndroidResources.getString(R.string.SEARCH_TITTLE_OPTION_WIZARD)
                ).apply {
                    putExtra("no_collapse", "true")
                    putExtra("atws.intent.option.wizard.mode", OptionsWizardMode.REPLACE_OPTION_CHAIN.ordinal)
                }
            )

            ToolboxToolType.STOCK_SCANNER -> ScannerFiltersActivity.startScannerFilters(requireContext())
            ToolboxToolType.ADVANCED_SCANNER -> startActivity(Intent(requireContext(), ScannersWebAppActivity::class.java))
            ToolboxToolType.EVENT_CALENDAR -> CalendarActivity.startCalendarActivity(requireContext())
            // The redirect intent gets a fixed list of six security type strings and the joined
            // basic type codes, and then leads to the book trader target.
            ToolboxToolType.BOOK_TRADER -> startActivity(
                ContractIntents.createRedirectIntent(
                    requireActivity(),
                    arrayOf(
                        SecType.INDEX.toString(),
                        SecType.BAG.toString(),
                        SecType.BOND.toString(),
                        SecType.BILL.toString(),
                        SecType.FIXED.toString(),
                        SecType.FUND.toString()
                    ),
                    SecType.joinCodes(SecType.getBasicTypes()),
                    RedirectTarget.BOOK_TRADER
                ).apply {
                    putExtra("no_collapse", "true")
                }
            )
            // Recurring investment opens through SSO with a request built by TorviTecManager, and
            // the other SSO tools use a fixed SsoAction.
            ToolboxToolType.RECURRING_INVESTMENT -> SsoAuthenticator.launchSsoDefault(
                context,
                TorviTecManager.createRequest()
            )
            ToolboxToolType.EVENT_TRADER -> SsoAuthenticator.launchSsoDefault(context, SsoAction.getEventTraderAction())
            ToolboxToolType.TAX_OPTIMIZER -> startSearchScreenForTaxOptimizer()
            ToolboxToolType.CRYPTO_PLUS -> SsoAuthenticator.launchSsoDefault(context, SsoAction.cryptoPlus)
            ToolboxToolType.IPO_SUBSCRIPTIONS -> SsoAuthenticator.launchSsoDefault(context, SsoAction.ipoSubscription)
            ToolboxToolType.ASK_IBOT -> BotLauncher.openInFyiMode(context)
            ToolboxToolType.TRADING_ASSISTANT -> startActivity(Intent(context, MtaActivity::class.java))
            ToolboxToolType.TRADING_SETTINGS -> TradingSettingsActivity.openMainScreen(
                requireActivity() as BaseActivity<*>,
                AndroidResources.getString(R.string.TRADING_PRESETS)
            )

            else -> Unit
        }
    }

    /**
     * The list is copied so that the worker iterates a snapshot. If getInstance returns null,
     * nothing is queued. Unlike updateFromRecord, this does not check logoRequested first, so each
     * call asks again for every record whose underlying symbol is not empty.
     */
    private fun downloadIcons(records: List<Record>) {
        val shallowCopy = ArrayList(records)
        BackgroundWorker.getInstance()?.enqueue {
            shallowCopy.forEach {
                if (CommonUtils2.isNotEmpty(it.underlyingSymbol)) {
                    CompanyLogoLoader.getInstance().prefetchLogo(it, BaseTradeLaunchpadFragment.RECENT_COMPANY_LOGO_TYPE)
                    // This map is written from the background worker while updateFromRecord reads
                    // and writes it on the UI thread, so both lock on the map.
                    synchronized(logoRequested) { logoRequested[it.conidEx] = true }
                }
            }
        }
    }

    /**
     * Any finished logo load redraws the whole recent list, because the callback ignores which
     * file arrived.
     */
    private val companyLogoCallback = IxriVik.FileLoadListener { _, _ ->
        recentAdapter?.notifyDataSetChanged()
    }

    /**
     * Clears the grid and inflates one view per allowed tool, in the order allowedTools returns.
     * It is called from initUI and from the account refresh listener, and it does nothing while
     * toolboxGrid is null.
     */
    fun initToolbox() {
        toolboxGrid?.removeAllViews()
        ToolboxToolType.allowedTools().forEach {
            val tool: View = when (it) {
                ToolboxToolType.BUY -> toolboxBuyItem
                ToolboxToolType.SELL -> toolboxSellItem
                else -> layoutInflater.inflate(R.layout.tws_trade_launchpad_toolbox_tool_item, toolboxGrid, false).apply {
                    it.getString()?.let { str -> findViewById<TextView>(R.id.text)?.text = str }
                    it.iconRes?.let { i -> findViewById<ImageView>(R.id.icon)?.setImageResource(i) }
                    setOnClickListener { _ -> onToolboxItemClick(context, it) }
                }
            }
            toolboxGrid?.addView(tool)
        }
    }

    private fun openContractDetails(record: Record) {
        // Wraps the record's contract with its security type and underlying symbol, and the
        // router's current activity class becomes the intent target.
        val contract = QuotePersistentItem(record.contract)
        contract.setSecType(record.secType)
        contract.setUnderlying(record.underlyingSymbol)

        val activity = requireActivity()
        activity.startActivity(
            Intent(activity, AppPlatformHolder.getActivityRouter().getCurrentActivity())
                .putExtra("atws.contractdetails.data", Contract(contract))
        )
    }

    /**
     * A null value shows as empty text, and the colour comes from the sign of the value.
     */
    private fun setTextAndColor(textView: TextView?, value: String?) {
        textView?.text = CommonUtils2.nullToEmpty(value)
        textView?.setTextColor(BaseUIUtil.getSignColor(value, context))
    }

    private fun showRecentPanel(size: Int) {
        // The panel is hidden only when the list has no records.
        BaseUIUtil.setVisible(recentPanel, size != 0)
    }

    private fun startSearchScreenForOrder(action: Char) {
        val callback = ResultCallback<Context> { context ->
            context.startActivity(
                ContractIntents.createEditOrderIntent(
                    context,
                    action,
                    null,
                    false
                )
            )
        }
        // The callback opens the order screen only through startIfLoggedIn, and nothing happens
        // when the fragment has no activity.
        activity?.let { RoRwSwitchLogic.startIfLoggedIn(it, callback) }
    }

    private fun startSearchScreenForTaxOptimizer() {
        // Same login gate as startSearchScreenForOrder, but the redirect passes index, combo and
        // forex types plus the joined trading type codes, and leads to the tax optimizer.
        val callback: ResultCallback<Context> =
            ResultCallback<Context> { context: Context ->
                context.startActivity(
                    ContractIntents.createRedirectIntent(
                        context,
                        arrayOf(SecType.INDEX.toString(), SecType.BAG.toString(), SecType.FOREX.toString()),
                        SecType.joinCodes(SecType.getTradingTypes()),
                        RedirectTarget.TAX_OPTIMIZER
                    )
                )
            }
        activity?.let { RoRwSwitchLogic.startIfLoggedIn(it, callback) }
    }

    override fun updateTorviTecData() = Unit

    /**
     * The label changes even without a subscription, but the list is only refreshed when one
     * exists, so getOrCreateSubscription in updateRecentList never creates one here.
     */
    fun onPopularListUpdated() {
        recentLabel?.text = AndroidResources.getString(R.string.MOST_ACTIVE)
        if (getSubscription() != null) updateRecentList()
    }

    fun onRecentListUpdated() {
        recentLabel?.text = AndroidResources.getString(R.string.RECENTLY_VIEWED)
        if (getSubscription() != null) updateRecentList()
    }

    /**
     * Shows or hides the panel, queues logo prefetches and then redraws, all from the same records
     * list.
     */
    private fun updateRecentList() {
        val recents = getOrCreateSubscription().records
        showRecentPanel(recents.size)
        downloadIcons(recents)
        recentAdapter?.notifyDataSetChanged()
    }

    /**
     * A null partition or null attributes leave the previous P&L text and colour unchanged.
     */
    fun onPortfolioTotals(partition: Partition?) {
        partition?.attributes?.also {
            setTextAndColor(dailyPnl, it.dailyPnl)
            setTextAndColor(dailyPnlPerc, it.dailyPnlPct)
        }
    }
}
