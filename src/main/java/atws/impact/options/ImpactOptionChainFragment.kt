/*
 * Shows an option chain for one underlying: a toolbar header with symbol and price, a horizontal
 * expiry selector, buy/sell and calls/puts tabs, a table of option rows, an expandable market-data
 * strip, a market-hours banner and a floating button that counts the selected legs. User choices
 * (mode, side, expiry, exchange, selected contracts) are written into
 * ImpactOptionChainSubscription, which calls back into public methods such as onExpirationsLoaded,
 * reloadContracts, updateFromRecord, updateFromOptionRecord and
 * displayMultiLegOptionDetailBottomSheet. Most of those callbacks post their view work through
 * m_handler, so they can be called off the UI thread. A row click either builds a two-leg
 * roll-over combo, when a contract to roll is present, or opens or extends an option detail bottom
 * sheet. That sheet's listener toggles row highlighting and keeps the subscription's selected
 * contracts and the leg counter in step.
 */
package atws.impact.options

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.text.style.SuperscriptSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseActivityDelegate
import atws.activity.base.FeedbackPolicy
import atws.activity.base.ToolbarHost
import atws.activity.main.RootContainerActivity
import atws.app.R
import atws.impact.options.ImpactOptionChainSubscription.ComboDisplayMode
import atws.impact.options.details.ImpactOptionDetailBottomSheetFragment
import atws.impact.options.wizard.ImpactOptionChainDisclaimerBottomSheet
import atws.impact.options.wizard.ImpactOptionsWizardWebAppActivity
import atws.impact.quotes.ImpactQuotesFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.configmenu.ConfigMenuHost
import atws.shared.orderstrades.OrdersTradesPageType
import atws.shared.persistent.TwsPersistentSettings
import atws.shared.ui.SelectableAdapter
import atws.shared.ui.TwsToolbar
import atws.shared.ui.table.FixedColumnTableLayoutManager
import atws.shared.util.BaseUIUtil
import atws.shared.util.LinksUtils
import atws.shared.util.QuoteFormatUtil
import app.columnids.MarketField
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import utils.CommonUtils2
import app.contract3.ComboContract
import control.Control
import control.Record
import impact.ImpactFeature
import app.lifecycle.LoggerNameProvider
import options.ComboIdentifier
import app.options.ExpirationData
import app.options.LabelValuePair
import app.options.OptionChain
import portfolio.PositionUtils
import app.quotes2.QuotesAdapter
import app.quotes.QuotePage
import app.quotes.QuotesActivity2
import app.quotes.QuotesTableRow
import app.resources.AndroidResources
import telemetry.TelemetryAppComponent
import utils.DateFormats
import utils.DateTimeUtils
import utils.PrivacyModeSnackbar
import utils.StringUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Timer
import java.util.TimerTask

/**
 * Implements many host interfaces; most overrides near the end only forward to one chosen parent
 * with super<...>, which Kotlin requires when more than one inherited type supplies a body for the
 * same member.
 */
class ImpactOptionChainFragment : ImpactQuotesFragment<ImpactOptionChainSubscription>(), ToolbarHost, BaseActivityDelegate<Activity>, FeedbackPolicy, RootContainerActivity.RootFragment, QuotesActivity2, ConfigMenuHost,
    LoggerNameProvider, HasDefaultViewModelProviderFactory {

    /**
     * Created in onCreateViewGuarded; being lateinit, any use before the view is created throws
     * UninitializedPropertyAccessException.
     */
    lateinit var m_expiryAdapter: ExpiryAdapter
    /**
     * Marker drawn in the table at the underlying's last price; updateFromRecord moves it and
     * divider() hands it to the table.
     */
    lateinit var m_priceItemDecoration: ImpactMarkerDecoration
    lateinit var m_expiryRecycler: RecyclerView
    lateinit var m_buySellSelector: TabLayout
    lateinit var m_callsPutsSelector: TabLayout
    /**
     * Created with the no-argument Handler constructor during view creation, so it binds to that
     * thread's looper; timer ticks and subscription callbacks use it to reach the views.
     */
    lateinit var m_handler: Handler

    /**
     * Header and toolbar views are nullable and are only touched with ?., so updates that arrive
     * before or without these views do nothing.
     */
    var m_changePriceText: TextView? = null
    var m_symbolText: TextView? = null
    var m_twsToolBar: TwsToolbar? = null
    var m_lastPriceText: TextView? = null
    var m_marketHoursText: TextView? = null

    /**
     * Tapping the expander toggles the scroll area's visibility and flips the chevron's activated
     * state to match.
     */
    lateinit var m_marketDataExpander: View
    lateinit var m_marketDataChevron: View
    lateinit var m_marketDataScroll: View

    /**
     * Shown only while at least one contract is selected; updateSelectedCount sets its visibility
     * and its text.
     */
    private lateinit var m_legFab: ExtendedFloatingActionButton

    /**
     * Built on each resume, and only when the toolbar holds a view tagged "exchange_chooser";
     * while it is null every ?. call on it is skipped.
     */
    var m_exchangeSelectorLogic: ExchangeSelectorLogic? = null

    /**
     * Records every view added by addToolbarCustomToolView, so clearToolbarToolViews removes
     * exactly those and no others.
     */
    val m_toolBarCustomViews = ArrayList<View>()

    /**
     * Tabs are taken by position: buy is 0 and sell is 1 in the buy/sell selector, calls is 0 and
     * puts is 1 in the calls/puts selector.
     */
    lateinit var m_sellTab: TabLayout.Tab
    lateinit var m_buyTab: TabLayout.Tab
    lateinit var m_callsTab: TabLayout.Tab
    lateinit var m_putsTab: TabLayout.Tab

    /**
     * Latest option record; the market-hours timer reads it on every tick, so new records change
     * the banner without starting a new timer.
     */
    private var m_optionsRecord: Record? = null
    /**
     * At most one timer runs: it is created only while null and is cancelled and set back to null
     * in onStop, so a record that arrives after a restart starts a new one.
     */
    private var m_mktOpenTimer: Timer? = null
    /**
     * Theme colours resolved in onCreateViewGuarded; they stay 0 until then.
     */
    var m_buyBgColor = 0
    var m_sellBgColor = 0

    /**
     * Registered in onResumeGuarded and unregistered in onPauseGuarded, so exchange changes are
     * only applied while the fragment is resumed.
     */
    private var m_exchangeBCastReceiver = object : BroadcastReceiver() {
        override fun onReceive(p_context: Context?, p_intent: Intent?) {
            val exchangeCode = p_intent?.getStringExtra(ExchangeSelectorLogic.getSelectedExchangeKey())

            // A non-empty exchange code switches the subscription's exchange; an empty or missing
            // extra is only logged and the chain stays on its current exchange.
            if (CommonUtils2.isNotEmpty(exchangeCode)) {
                (getOrCreateSubscription() as ImpactOptionChainSubscription).changeExchange(exchangeCode!!)
            } else {
                CommonUtils2.logErrorMessage("ImpactOptionChainFragment Broadcast receiver. Exchange was not switched. Empty value")
            }
        }
    }

    /**
     * Filled once in onCreateViewGuarded; updateFromRecord binds each entry to every new
     * underlying record.
     */
    val m_expanderMdValues = ArrayList<MarketDataValue>()

    /**
     * Suffixes appended to the hour and minute numbers in the market countdown text.
     */
    private val m_hoursTxt: String = AndroidResources.getString(R.string.H)
    private val m_minsTxt: String = AndroidResources.getString(R.string.M)

    /**
     * Background of rows that are neither selected nor being rolled; it is set explicitly so that
     * recycled row views lose an earlier highlight.
     */
    val m_transparentColor: Int = AndroidResources.getColor(R.color.transparent_black)

    /**
     * ADDED means the table should still auto-scroll to the price marker; SCROLLED means it has
     * already done so. The value survives instance-state saving, and reloadContracts(true) sets it
     * back to ADDED.
     */
    private var m_priceItemDecorationState: PriceItemDecoratorState = PriceItemDecoratorState.ADDED

    enum class PriceItemDecoratorState {
        ADDED, SCROLLED
    }

    /**
     * Mandatory argument: a missing value throws IllegalArgumentException, and requireArguments
     * itself throws IllegalStateException when the fragment has no arguments bundle.
     */
    fun conidEx(): String {
        return requireArguments().getString("atws.activity.conidExchange")
            ?: throw IllegalArgumentException("Mandatory argument CONID_EXCHANGE missed")
    }

    /**
     * Read on each resume; showSettings removes this key, so the settings panel opens
     * automatically only once.
     */
    private val isOpenSettings: Boolean
        get() = arguments?.getBoolean("atws.impact.options.ImpactOptionChainActivity.open_settings") ?: false

    /**
     * Only the key's presence selects roll-over mode; its value is read separately in
     * onCreateViewGuarded as the initial Mode.
     */
    private val isRollOverMode: Boolean
        get() = arguments?.containsKey(BUNDLE_ROLLED_CONTRACT_MODE) ?: false

    /**
     * Builds a new list on each read from the subscription's selected contracts, with the
     * contract's string key as label and a signed size: BUY keeps the quantity and any other mode
     * negates it, so a SELL of 2 gives -2.
     */
    private val selectedComboLegsList: MutableList<LabelValuePair>
        get() {
            val selectedContractsMap = (getOrCreateSubscription() as ImpactOptionChainSubscription).selectedContracts
            val comboLegsList: MutableList<LabelValuePair> = ArrayList()
            for ((key, value) in selectedContractsMap) {
                val legSize = when (value.mode) {
                    ImpactOptionChainSubscription.Mode.BUY -> value.quantity
                    else -> value.quantity * -1
                }
                comboLegsList.add(LabelValuePair(key.toString(), legSize))
            }
            return comboLegsList
        }

    /**
     * Roll-over mode uses its own layout; every other case uses the common option-chain layout.
     */
    override fun layoutId(): Int {
        return if (isRollOverMode) R.layout.impact_option_chain_rollover else R.layout.impact_option_chain_common
    }

    /**
     * An empty saved column mode or the SIMPLE code name gives the simple layout type; any other
     * saved value gives the detailed one. The same string keys both the subscription and the
     * quotes adapter.
     */
    override fun layoutType(): String {
        return if (CommonUtils2.isEmptyText(TwsPersistentSettings.instance.getImpactOptionsColumnMode())
            || ImpactOptionSettingFragment.ColumnMode.SIMPLE.codeName() == TwsPersistentSettings.instance.getImpactOptionsColumnMode()
        ) "IMPACT_OPTION_CHAIN_SIMPLE" else "IMPACT_OPTION_CHAIN_DETAILED"
    }

    override fun orderSubmitSnackbarAction(): Boolean = super<RootContainerActivity.RootFragment>.orderSubmitSnackbarAction()

    /**
     * Returning false leaves the key to createSubscriptionKey() as used in createSubscription.
     */
    override fun createSpecificSubscriptionKey(): Boolean {
        return false
    }

    /**
     * Reuses an existing subscription when locateSubscription finds one, so the arguments below
     * are read only when a new subscription is built.
     */
    override fun createSubscription(p_subscriptionKey: BaseSubscription.SubscriptionKey, vararg data: Any): ImpactOptionChainSubscription {
        var res = locateSubscription() as ImpactOptionChainSubscription?
        if (res == null) {
            val args = requireArguments()
            val rolledContracts = args.getString("atws.activity.WebAppComboActivity.rolled_contracts")
            // getInt returns 0 when the argument is absent; rolledContracts and contractToShow may
            // be null.
            val rolledContractSize = args.getInt("atws.activity.WebAppComboActivity.rolled_contract_size")
            val contractToShow = requireArguments().getString("atws.impact.options.ImpactOptionChainActivity.contract_to_show")

            res = ImpactOptionChainSubscription(
                createSubscriptionKey(), layoutType(), rolledContracts,
                rolledContractSize, contractToShow
            )
        }
        return res
    }

    /**
     * Supplies an anonymous QuotesAdapter that draws selection and roll-over state on each row and
     * requests one extra column.
     */
    override fun createQuotesAdapter(p_page: QuotePage, createCust: Boolean): QuotesAdapter {
        return object : QuotesAdapter(
            this@ImpactOptionChainFragment, p_page, createCust, m_tableRowListener, quotesSubscription(), R.layout.impact_option_chain_row,
            R.layout.impact_option_chain_row_fake, R.layout.impact_table_header_row, layoutType()
        ) {
            /**
             * Called for each bound row; it reads the current underlying row and contract row from
             * the subscription every time, so a rebind reflects their latest state.
             */
            override fun onRowBound(view: View, row: QuotesTableRow) {
                val subscription = getOrCreateSubscription() as ImpactOptionChainSubscription
                val underlyingRow = subscription.underlyingRow
                val contractRow = subscription.contractRow

                val rowDecorationLayout = view.findViewById<ImpactOptionsRolledContractRowLayout>(R.id.rolled_contract_decoration)
                val selectedSide = subscription.getMode()

                // The row of the contract being rolled gets the order-mode decoration, no
                // highlight and no busy flag, and returns early, so the position and selection
                // logic below never applies to it.
                if (underlyingRow != null && underlyingRow.getConIdExRef() == row.getConId()) {
                    rowDecorationLayout.setOrderMode(true, selectedSide)
                    view.setBackgroundColor(m_transparentColor)
                    row.setBusy(false)
                    return
                } else {
                    rowDecorationLayout.setOrderMode(false, selectedSide)
                }
                // The record identifier is passed to PositionUtils.isNonZero; the badge shows when
                // that is non-zero or when the row is the subscription's contract row, but a value
                // is passed only in the non-zero case.
                val legRefPosition = row.getRecord().getIdentifier()
                val hasPosition = PositionUtils.isNonZero(legRefPosition)
                val showPosition = hasPosition || (contractRow != null && contractRow.getConIdExRef() == row.getConId())
                rowDecorationLayout.setPosition(showPosition, if (hasPosition) legRefPosition else null)

                // highlight the row when its contract is selected
                val currentSelectedContract = subscription.getSelectedContract(row.getConId())
                // The busy flag mirrors selection: onListItemClick treats a busy row as already
                // selected and opens the leg details instead of adding it.
                val mode = currentSelectedContract?.mode
                mode?.let {
                    if (it == ImpactOptionChainSubscription.Mode.BUY) {
                        view.setBackgroundColor(m_buyBgColor)
                        row.setBusy(true)
                    } else {
                        view.setBackgroundColor(m_sellBgColor)
                        row.setBusy(true)
                    }
                } ?: run {
                    // No selection for this contract, so background and busy flag are reset; a
                    // recycled view would otherwise keep the previous row's highlight.
                    view.setBackgroundColor(m_transparentColor)
                    row.setBusy(false)
                }
            }

            /**
             * Appends MarketField.OPTION_FIELD to the column ids reported by the base adapter.
             */
            override fun getColumnIds(): List<Int> {
                val list = super.getColumnIds()
                list.add(MarketField.OPTION_FIELD)
                return list
            }

        }
    }

    override fun onWindowFocusChanged(p_hasFocus: Boolean) {
        super<RootContainerActivity.RootFragment>.onWindowFocusChanged(p_hasFocus)
    }

    /**
     * The first back press pops a child fragment such as the settings panel; only when nothing was
     * popped is it passed to the base fragment.
     */
    public override fun onBackPressed(): Boolean {
        val backPressed: Boolean
        if (!childFragmentManager.popBackStackImmediate()) {
            backPressed = super<ImpactQuotesFragment>.onBackPressed()
        } else {
            backPressed = true
        }
        return backPressed
    }

    /**
     * Returns an empty list when the toolbar is missing or holds no view with that id, and a
     * one-element list otherwise.
     */
    override fun findViewInToolbar(p_id: Int): List<View> {
        val proposedView = m_twsToolBar?.findViewById<View>(p_id)

        val res = ArrayList<View>()
        proposedView?.let {
            res.add(proposedView)
        }
        return res
    }

    /**
     * Only this dialog id is handled here: its text comes from FAIL_DIALOG_TEXT_KEY and its action
     * finishes the activity; it cannot be cancelled, so the user cannot leave it without
     * finishing. Other ids go to the base fragment.
     */
    override fun onCreateDialog(dialogId: Int, bundle: Bundle?, cxt: Activity): Dialog? {
        if (dialogId == 193) {
            val acknowledgeFailDialog = BaseUIUtil.createDialog(cxt, CommonUtils2.toStringSafe(bundle?.get(FAIL_DIALOG_TEXT_KEY))) { cxt.finish() }
            acknowledgeFailDialog.setCancelable(false)
            return acknowledgeFailDialog
        }
        return super<ImpactQuotesFragment>.onCreateDialog(dialogId, bundle, cxt)
    }

    /**
     * The order matters: m_handler is set first because showProgressBar at the end posts through
     * it, and the tabs are selected before their listeners are attached, so the initial selection
     * is not written back to the subscription.
     */
    override fun onCreateViewGuarded(p_inflater: LayoutInflater, p_container: ViewGroup?, p_savedInstanceState: Bundle?): View {
        val result = super.onCreateViewGuarded(p_inflater, p_container, p_savedInstanceState)

        m_handler = Handler()

        m_twsToolBar = result.findViewById<TwsToolbar>(R.id.twsToolbar0)
        // Toolbar navigation goes through the activity's back handling, which can reach
        // onBackPressed below.
        m_twsToolBar?.navigationView
            ?.setOnClickListener { activity?.onBackPressed() }

        m_symbolText = result.findViewById(R.id.symbol_exchange)
        m_symbolText?.text = arguments?.getString("atws.activity.symbol")

        m_lastPriceText = result.findViewById(R.id.last_price)
        m_changePriceText = result.findViewById(R.id.change_price)

        if (isRollOverMode) {
            m_twsToolBar?.setTitleText(AndroidResources.getString(R.string.SELECT_A_NEW_OPTION))
        }
        val currentActivity = requireContext()

        // The price marker is created before any record arrives, because updateFromRecord and
        // divider() use it without a check.
        m_priceItemDecoration = ImpactMarkerDecoration(currentActivity)

        // Buy highlights use the ask background and sell highlights the bid background.
        m_buyBgColor = BaseUIUtil.getThemeColor(context, R.attr.impact_ask_background)
        m_sellBgColor = BaseUIUtil.getThemeColor(context, R.attr.impact_bid_background)

        m_expiryRecycler = result.findViewById(R.id.expiry_date_selector)
        m_expiryRecycler.setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false))

        val orCreateSubscription = getOrCreateSubscription() as ImpactOptionChainSubscription
        // The adapter keeps the subscription to read isExpirationAutoSelect when the expiries are
        // set.
        m_expiryAdapter = ExpiryAdapter(requireContext(), orCreateSubscription)

        m_expiryRecycler.setAdapter(m_expiryAdapter)
        // An expiry tap only forwards the chosen ExpirationData to the subscription; the adapter
        // itself does not change the table.
        m_expiryAdapter.setItemClickListener(object : SelectableAdapter.OnItemClickListener<ExpirationData> {
            override fun onItemClick(p_adapter: SelectableAdapter<*, *>?, p_data: ExpirationData?, p_view: View?) {
                (subscription as ImpactOptionChainSubscription?)?.selectExpiration(p_data)
            }
        })

        m_buySellSelector = result.findViewById(R.id.buy_sell_selector)
        m_callsPutsSelector = result.findViewById(R.id.calls_puts_selector)

        // roll-over mode hides the buy/sell and calls/puts selectors
        val rollOverMode: Boolean = isRollOverMode
        if (rollOverMode) {
            m_buySellSelector.visibility = View.GONE
            m_callsPutsSelector.visibility = View.GONE
        }
        // The !! throws NullPointerException if either layout has fewer than two tabs.
        m_buyTab = m_buySellSelector.getTabAt(0)!!
        m_sellTab = m_buySellSelector.getTabAt(1)!!
        m_callsTab = m_callsPutsSelector.getTabAt(0)!!
        m_putsTab = m_callsPutsSelector.getTabAt(1)!!

        // Only on a fresh creation in roll-over mode is the mode taken from the serialized
        // argument; after a restore the subscription keeps its own mode. The cast throws if the
        // argument is not a Mode.
        if (p_savedInstanceState == null && isRollOverMode) {
            orCreateSubscription.setMode(requireArguments().getSerializable(BUNDLE_ROLLED_CONTRACT_MODE) as ImpactOptionChainSubscription.Mode)
        }
        // Any mode other than BUY selects the sell tab, and any side other than CALL, including
        // null, selects puts.
        m_buySellSelector.selectTab(if ((subscription as ImpactOptionChainSubscription?)?.getMode() == ImpactOptionChainSubscription.Mode.BUY) m_buyTab else m_sellTab)
        m_callsPutsSelector.selectTab(if ((subscription as ImpactOptionChainSubscription?)?.getSide() == ImpactOptionChainSubscription.Side.CALL) m_callsTab else m_putsTab)

        // Buy switches the table's expanded level to ASK_MODE and sell to BID_MODE before the mode
        // is set on the subscription; reselecting a tab does nothing.
        m_buySellSelector.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(p_tab: TabLayout.Tab) {
                if (p_tab == m_buyTab) {
                    currentAdapter?.setAllExpandedLevel(ASK_MODE)
                    (subscription as ImpactOptionChainSubscription?)?.setMode(ImpactOptionChainSubscription.Mode.BUY)
                } else if (p_tab == m_sellTab) {
                    currentAdapter?.setAllExpandedLevel(BID_MODE)
                    (subscription as ImpactOptionChainSubscription?)?.setMode(ImpactOptionChainSubscription.Mode.SELL)
                }
            }

            override fun onTabUnselected(p_tab: TabLayout.Tab) {}

            override fun onTabReselected(p_tab: TabLayout.Tab) {}
        })

        // Both the contractSide property and setSide are given the new side, which reloadContracts
        // later reads back to choose the tab.
        m_callsPutsSelector.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(p_tab: TabLayout.Tab) {
                if (p_tab == m_callsTab) {
                    (subscription as ImpactOptionChainSubscription?)?.contractSide = ImpactOptionChainSubscription.Side.CALL
                    (subscription as ImpactOptionChainSubscription?)?.setSide(ImpactOptionChainSubscription.Side.CALL)
                } else if (p_tab == m_putsTab) {
                    (subscription as ImpactOptionChainSubscription?)?.contractSide = ImpactOptionChainSubscription.Side.PUT
                    (subscription as ImpactOptionChainSubscription?)?.setSide(ImpactOptionChainSubscription.Side.PUT)
                }
            }

            override fun onTabUnselected(p_tab: TabLayout.Tab) {}

            override fun onTabReselected(p_tab: TabLayout.Tab) {}
        })

        m_marketDataExpander = result.findViewById(R.id.market_data_expander)
        m_marketDataScroll = result.findViewById(R.id.market_data_scroll)

        m_marketDataChevron = result.findViewById(R.id.chevron)

        m_marketHoursText = result.findViewById(R.id.market_hours_text)

        // The first entry is bound to the expander view itself, the rest to cells inside the
        // scroll area; each hides its container when its value is empty.
        m_expanderMdValues.add(IvPercentileColumnOrExpander(m_marketDataExpander))
        m_expanderMdValues.add(OpenCloseColumn(m_marketDataScroll.findViewById(R.id.open_close)))
        m_expanderMdValues.add(VolumeAvgColumn(m_marketDataScroll.findViewById(R.id.volume_avg)))
        m_expanderMdValues.add(DividendColumn(m_marketDataScroll.findViewById(R.id.dividend)))
        m_expanderMdValues.add(ExDividendColumn(m_marketDataScroll.findViewById(R.id.ex_dividend)))
        m_expanderMdValues.add(VwapColumn(m_marketDataScroll.findViewById(R.id.vwap)))
        m_expanderMdValues.add(IvColumn(m_marketDataScroll.findViewById(R.id.iv)))
        m_expanderMdValues.add(HvColumn(m_marketDataScroll.findViewById(R.id.iv_hv)))
        m_expanderMdValues.add(OpenInterestColumn(m_marketDataScroll.findViewById(R.id.open_interest)))

        m_marketDataExpander.setOnClickListener {
            if (m_marketDataScroll.visibility == View.VISIBLE) {
                m_marketDataScroll.visibility = View.GONE
                m_marketDataChevron.isActivated = false
            } else {
                m_marketDataScroll.visibility = View.VISIBLE
                m_marketDataChevron.isActivated = true
            }
        }

        // Restores the expanded strip saved under MKT_DATA_EXPANDED; without saved state the strip
        // keeps the visibility from the layout.
        if (p_savedInstanceState != null && p_savedInstanceState.getBoolean(MKT_DATA_EXPANDED, false)) {
            m_marketDataScroll.visibility = View.VISIBLE
            m_marketDataChevron.isActivated = true
        }

        result.findViewById<View>(R.id.infoSign).setOnClickListener {
            LinksUtils.openFaqPageWithIcon("options_popular_data_definition", R.string.OPTIONS)
        }

        // The settings button is wired only outside roll-over mode and is shown only when the
        // allowed features include settings.
        if (!isRollOverMode) {
            result.findViewById<View>(R.id.settings).apply {
                visibility = if (Control.getInstance().allowedFeatures.isSettingsAvailable) View.VISIBLE else View.GONE
                setOnClickListener { showSettings() }
            }
        }

        // Keeps the auto-scroll from running again after a restore when it had already run;
        // without saved state the default ADDED is kept.
        if (p_savedInstanceState != null) {
            m_priceItemDecorationState = if (p_savedInstanceState.getBoolean(PRICE_DECORATION_SCROLLED, false))
                PriceItemDecoratorState.SCROLLED
            else
                PriceItemDecoratorState.ADDED
        }
        // The progress bar stays until reloadContracts hides it.
        showProgressBar()
        return result
    }

    /**
     * The tag check keeps repeated calls from stacking panels, removing the argument stops it
     * reopening on the next resume, and adding to the back stack lets onBackPressed close it.
     */
    private fun showSettings() {
        if (childFragmentManager.findFragmentByTag(SETTINGS_TAG) == null) {
            arguments?.remove("atws.impact.options.ImpactOptionChainActivity.open_settings")

            val fragmentTransaction = childFragmentManager.beginTransaction()
            fragmentTransaction.add(R.id.coordinator, ImpactOptionSettingFragment(), SETTINGS_TAG)
            fragmentTransaction.addToBackStack(SETTINGS_TAG)
            fragmentTransaction.commit()
        }
    }

    override fun attachAsDelegateToParent(p_parentSubscription: BaseSubscription<Activity>?) {
        super<BaseActivityDelegate>.attachAsDelegateToParent(p_parentSubscription)
    }

    /**
     * The receiver is removed before the base pause, so no exchange change is applied while the
     * fragment is paused.
     */
    override fun onPauseGuarded() {
        m_exchangeSelectorLogic?.unregisterReceiver(m_exchangeBCastReceiver)
        super.onPauseGuarded()
    }

    /**
     * A new ExchangeSelectorLogic is built and registered on each resume, matching the unregister
     * done in onPauseGuarded.
     */
    override fun onResumeGuarded() {
        super.onResumeGuarded()

        m_twsToolBar?.findViewWithTag<View>("exchange_chooser")?.let {
            m_exchangeSelectorLogic = ExchangeSelectorLogic(it, childFragmentManager).also { logic ->
                logic.registerReceiver(m_exchangeBCastReceiver)
            }
        }

        if (isOpenSettings) {
            showSettings()
        }

        // When tryShowOnFragment returns false the disclaimer check runs at once; otherwise it
        // runs from the callback once the snackbar is dismissed.
        if (!PrivacyModeSnackbar().tryShowOnFragment(
                this,
                this.view,
                object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    override fun onDismissed(transientBottomBar: Snackbar, event: Int) {
                        super.onDismissed(transientBottomBar, event)

                        //dismissed not because of the activity is stopping/stopped
                        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                            showDisclaimerIfNeeded()
                        }
                    }
                },
            )
        ) {
            showDisclaimerIfNeeded()
        }
    }


    /**
     * Saves the strip's expanded state and whether the auto-scroll has already run;
     * onCreateViewGuarded reads both back.
     */
    override fun onSaveInstanceGuarded(outState: Bundle) {
        super.onSaveInstanceGuarded(outState)

        outState.putBoolean(MKT_DATA_EXPANDED, m_marketDataScroll.visibility == View.VISIBLE)
        outState.putBoolean(PRICE_DECORATION_SCROLLED, (m_priceItemDecorationState == PriceItemDecoratorState.SCROLLED))
    }

    /**
     * Stops the countdown ticks while the fragment is stopped; updateFromOptionRecord starts a new
     * timer on the next record.
     */
    override fun onStop() {
        super.onStop()

        m_mktOpenTimer?.cancel()
        m_mktOpenTimer = null
    }

    /**
     * After a restore, a detail sheet restored by the fragment manager carries no listener, so a
     * new one is attached to keep leg edits in step with this fragment.
     */
    override fun onViewCreatedGuarded(p_view: View, p_savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(p_view, p_savedInstanceState)
        if (p_savedInstanceState != null) {
            (childFragmentManager.findFragmentByTag(ImpactOptionDetailBottomSheetFragment.TAG) as ImpactOptionDetailBottomSheetFragment?)?.m_fragmentListener = (
                createOnOptionDetailFragmentListener()
            )
        }
        m_legFab = p_view.findViewById(R.id.legs_fab)
        m_legFab.setOnClickListener { showLegDetails() }
        ImpactFeature.showExchangeChooser(accessor())
    }

    /**
     * hasUnavailableExpiration returning true or null resets the selection; only an explicit false
     * keeps it.
     */
    fun reloadTabs() {
        (subscription as ImpactOptionChainSubscription?)?.apply {
            if (hasUnavailableExpiration() != false) {
                resetSelection()
            }
        }
    }

    /**
     * Updates the header and market-data strip, moves the price marker to the last price, and
     * re-applies the expanded level for the current mode.
     */
    fun updateFromRecord(p_record: Record) {
        updateHeader(p_record)

        for (value in m_expanderMdValues) {
            value.bindRecord(p_record)
        }

        p_record.lastPrice?.apply {
            try {

                // countStrikesBelow gives the marker's row position; return@apply leaves the block
                // when there is no subscription, and a last price that is not a number ends it in
                // the catch below.
                val strikesUnderLastPrice = (subscription as ImpactOptionChainSubscription?)?.countStrikesBelow(this.toDouble()) ?: return@apply

                // In right-to-left layouts the price comes before the symbol so the label reads
                // correctly.
                val priceStr = if (BaseUIUtil.isRtl()) {
                    "${QuoteFormatUtil.formatQuotePrice(this, (subscription as ImpactOptionChainSubscription?)?.currency)} :${p_record.getSymbol()}"
                } else {
                    "${p_record.getSymbol()}: ${QuoteFormatUtil.formatQuotePrice(this, (subscription as ImpactOptionChainSubscription?)?.currency)}"
                }

                m_priceItemDecoration.setMarker(strikesUnderLastPrice, priceStr)

                // Auto-scroll centres the marker once: with 25 strikes below the price and 10
                // visible rows it scrolls to row 20. With 3 strikes below, scrollTo is -2, no
                // scroll happens and the state stays ADDED, so a later record can try again.
                currPageControlHolder?.recyclerView?.let {
                    it.invalidateItemDecorations()
                    if (m_priceItemDecorationState == PriceItemDecoratorState.ADDED) {
                        val lm = it.getLayoutManager() as FixedColumnTableLayoutManager
                        val visibleRowCount: Int = lm.getVisibleRowCount()
                        val scrollTo: Int = strikesUnderLastPrice - (visibleRowCount / 2)
                        if (scrollTo > 0) {
                            lm.scrollToRow(scrollTo)
                            m_priceItemDecorationState = PriceItemDecoratorState.SCROLLED
                        }
                    }
                }

            } catch (e: NumberFormatException) {
                // last price is not a double
                CommonUtils2.logErrorMessage("Last price is not a double")
            }
        }

        // The expanded level is set on every record so that rows bound since the last tab change
        // use the current mode.
        currentAdapter?.let {
            val selectedSubscription = subscription as ImpactOptionChainSubscription?
            it.setAllExpandedLevel(if (selectedSubscription?.getMode() == ImpactOptionChainSubscription.Mode.BUY)
                ASK_MODE else BID_MODE)
        }
    }

    /**
     * Recreating the activity builds a new view, so a changed column mode is read again through
     * layoutType.
     */
    fun reloadColumns() {
        activity().recreate()
    }

    /**
     * Posted to the handler so it can be called from the subscription's thread. After a reload the
     * state goes back to ADDED, so the next price update re-centres on the marker.
     */
    fun reloadContracts(recentlyReloadedContracts: Boolean) {
        m_handler.post {
            hideProgressBar()
            currentAdapter?.onPause()
            // the reloaded rows are subscribed as they show
            onQuotesAdapterChanged()

            if (recentlyReloadedContracts) {
                m_priceItemDecorationState = PriceItemDecoratorState.ADDED
            }

            (getOrCreateSubscription() as ImpactOptionChainSubscription).apply {
                // When both sides are set, contractSide wins because it is applied last; selecting
                // a different tab also runs the calls/puts listener, which writes that side back
                // to the subscription.
                if (underlyingSide != null) {
                    m_callsPutsSelector.selectTab(if (underlyingSide == ImpactOptionChainSubscription.Side.CALL) m_callsTab else m_putsTab)
                }
                if (contractSide != null) {
                    m_callsPutsSelector.selectTab(if (contractSide == ImpactOptionChainSubscription.Side.CALL) m_callsTab else m_putsTab)
                }
            }
        }
    }

    /**
     * With 0 contracts the button is hidden; 1 gives the single-leg text and, for example, 3 gives
     * LEGS_COUNT formatted with 3.
     */
    fun updateSelectedCount() {
        val amount = (subscription as ImpactOptionChainSubscription?)?.selectedContracts?.size ?: 0

        m_legFab.visibility = when (amount) {
            0 -> View.GONE
            else -> View.VISIBLE
        }
        m_legFab.text = when (amount) {
            1 -> AndroidResources.getString(R.string.ONE_LEG)
            else -> AndroidResources.getFormattedString(R.string.LEGS_COUNT, amount)
        }
    }

    /**
     * Posted to the handler. The adapter may drop non-regular expiries under auto-select, so the
     * position is looked up in the adapter's own list.
     */
    fun onExpirationsLoaded(expirations: List<ExpirationData>, selectedExpiry: ExpirationData?, optionChain: OptionChain?) {
        m_handler.post {
            m_expiryAdapter.setExpiries(expirations)
            m_expiryAdapter.setSelectedItem(selectedExpiry)
            m_expiryRecycler.scrollToPosition(m_expiryAdapter.indexOfItem(selectedExpiry))

            m_exchangeSelectorLogic?.apply{
                val activeExchange = optionChain?.getCurrentExchange()
                val exchanges = optionChain?.getExchanges()

                // The exchange chooser is shown only outside roll-over mode and only when the
                // chain offers more than one exchange; the list is set only when the active
                // exchange is non-empty.
                val showExCh = !isRollOverMode && (exchanges?.size ?: 0) > 1

                setVisible(showExCh)

                if (showExCh && CommonUtils2.isNotEmpty(activeExchange)) {
                    setExchanges(activeExchange!!, exchanges ?: ArrayList())
                }
            }
        }
    }

    /**
     * Ignored unless the fragment is added. The record is always stored, but the timer starts only
     * when none is running and the market is closed or the record has a close time.
     */
    fun updateFromOptionRecord(record: Record) {
        if (isAdded) {
            m_optionsRecord = record

            if (m_mktOpenTimer == null && (record.marketOpenStatus == Record.MktOpenStatus.CLOSED || record.closeTime != null)) {
                m_mktOpenTimer = Timer()
                // refreshes the market open/close countdown every second
                m_mktOpenTimer!!.scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        var textIsVisible = false
                        val r = m_optionsRecord
                        if (r != null) {
                            val now = System.currentTimeMillis()
                            // While the market is closed the banner counts down to the open time;
                            // a past or missing open time leaves the banner hidden.
                            if (r.marketOpenStatus === Record.MktOpenStatus.CLOSED) {
                                val open = r.getOpenTime()
                                if (open != null) {
                                    val time = open - now
                                    if (time > 0) {
                                        val hours = DateTimeUtils.hoursOf(time)
                                        val minutes = DateTimeUtils.minutesOf(time)
                                        textIsVisible = true
                                        val timeStr = "$hours${m_hoursTxt} $minutes$m_minsTxt"
                                        val text = AndroidResources.getFormattedString(R.string.MKT_OPENS_OPTION_CHAIN_2, timeStr)
                                        setMarketHours(R.attr.primary_text, R.attr.colorOnPrimary, text)
                                    }
                                }
                            } else {
                                val close = r.getCloseTime()
                                if (close != null) {
                                    val time = close - now
                                    if (time > 0) {
                                        // Milliseconds left are turned into hours and compared
                                        // with 0.25 hours, which is 15 minutes: 600,000 ms gives
                                        // about 0.167 and shows the warning, while 1,200,000 ms
                                        // gives about 0.333 and hides it.
                                        val diff: Double = ((time.toDouble()) / (60 * 60 * 1000))
                                        if (diff <= 0.25) {
                                            // < 15min
                                            val minutes = DateTimeUtils.minutesOf(time)
                                            textIsVisible = true
                                            val text = AndroidResources.getFormattedString(R.string.MKT_CLOSES_OPTION_CHAIN, "$minutes$m_minsTxt")
                                            setMarketHours(R.attr.impact_warning, R.attr.colorOnWarning, text)
                                        }

                                    }
                                }
                            }
                        }

                        // Visibility is posted on every tick, so the banner hides as soon as no
                        // branch above produced text.
                        m_handler.post {
                            m_marketHoursText?.visibility = if (textIsVisible) View.VISIBLE else View.GONE
                        }
                    }
                }, 0, 1000)

            }
        }
    }

    /**
     * Colours and text are applied only when the text changes, so the per-second ticks do not
     * restyle an unchanged banner.
     */
    private fun setMarketHours(bgResId: Int, textColor: Int, text: CharSequence) {
        m_handler.post {
            m_marketHoursText?.apply {
                if (text != this.text) {
                    setBackgroundColor(BaseUIUtil.getThemeColorForView(this, bgResId))
                    setTextColor(BaseUIUtil.getThemeColorForView(this, textColor))
                    setText(text)
                }
            }
        }
    }

    /**
     * Starts the wizard for the same contract with CLEAR_TOP and SINGLE_TOP, then finishes the
     * current activity.
     */
    fun showWizard() {
        activity?.run {
            val intent = ImpactOptionsWizardWebAppActivity.getStartActivityIntent(this, conidEx())
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            this@ImpactOptionChainFragment.startActivity(intent)
            activity?.finish()
        }
    }

    /**
     * The symbol gets the coloured change text only when QuoteFormatUtil.isRecordEligible accepts
     * the record; otherwise the plain symbol is shown.
     */
    private fun updateHeader(p_record: Record) {
        m_symbolText?.apply {
            text = if (QuoteFormatUtil.isRecordEligible(p_record)) {
                QuoteFormatUtil.buildChangeText(m_symbolText?.context, p_record.getSymbol(), BaseUIUtil.getRecordTextWithColor(requireContext(), p_record))
            } else {
                p_record.getSymbol()
            }
        }

        val status = BaseUIUtil.getStatusColor(p_record, p_record.lastPrice, false)

        m_lastPriceText?.text = BaseUIUtil.formatDisplayPrice(status, p_record.lastPrice)
        m_changePriceText?.apply {
            setTextColor(BaseUIUtil.getColorForValue(p_record.change, status == 6, this@ImpactOptionChainFragment.context))
        }
        m_changePriceText?.text = p_record.change
    }

    /**
     * Clicks on the row of the contract being rolled are ignored. With a contract to roll present,
     * the click builds a ROLL_OVER combo; otherwise it adds, shows or refuses a leg.
     */
    override fun onListItemClick(position: Int, p_adapter: RecyclerView.Adapter<*>) {
        (p_adapter as QuotesAdapter).getRowAt(position)?.let { row ->

            val conId = row.getConId()
            val underRefConidEx = (getOrCreateSubscription() as ImpactOptionChainSubscription).underlyingRow
            if (conId != underRefConidEx?.getConIdExRef()) {
                // with a contract to roll, the clicked row and that contract form a ROLL_OVER combo
                (getOrCreateSubscription() as ImpactOptionChainSubscription).underlyingConidEx?.let { refConId ->

                    val legs = ArrayList<LabelValuePair>()
                    // In BUY mode the rolled contract gets -1 and the clicked row +1; in SELL mode
                    // the signs are reversed, so the two legs always have opposite signs.
                    val isSide =
                        (getOrCreateSubscription() as ImpactOptionChainSubscription).getMode() == ImpactOptionChainSubscription.Mode.BUY
                    val underLegSize = if (isSide) -1 else 1
                    legs.add(
                        LabelValuePair(
                            if (refConId.getSymbol().isNullOrEmpty()) {
                                if (row.getConId().getSymbol().isNullOrEmpty()) {
                                    (getOrCreateSubscription() as ImpactOptionChainSubscription).underlyingConidEx!!.getUniqueKey()
                                } else {
                                    StringUtils.formatIdWithSuffix(
                                        (getOrCreateSubscription() as ImpactOptionChainSubscription).underlyingConidEx!!.conId,
                                        (getOrCreateSubscription() as ImpactOptionChainSubscription).getModelExchange()
                                    )
                                }
                            } else {
                                (getOrCreateSubscription() as ImpactOptionChainSubscription).underlyingConidEx!!.getUniqueKey()
                            },
                            underLegSize
                        )
                    )


                    val contractSize = if ((getOrCreateSubscription() as ImpactOptionChainSubscription).getMode() == ImpactOptionChainSubscription.Mode.BUY) {
                        1
                    } else {
                        -1
                    }
                    legs.add(
                        LabelValuePair(
                            row.getConId().toString(),
                            contractSize
                        )
                    )

                    (getOrCreateSubscription() as ImpactOptionChainSubscription).requestComboIdentifier(legs, ImpactOptionChainSubscription.ComboDisplayMode.ROLL_OVER)
                }
                    ?: if (row.isBusy()) {
                        // A busy row is already selected, so its click shows the current legs
                        // instead of toggling it.
                        showLegDetails()
                    } else {
                        val onDetailInteractionListener = createOnOptionDetailFragmentListener()
                        val selectedLegs = (subscription as ImpactOptionChainSubscription?)?.selectedContracts ?: mapOf()
                        // No legs yet opens a single-leg sheet; 1 to 5 legs adds the row through
                        // onAddToStrategy; 6 or more shows a toast, so a selection can reach six
                        // legs.
                        when (selectedLegs.size) {
                            0 -> {
                                val symbol = requireArguments().getString("atws.activity.symbol")!!
                                ImpactOptionDetailBottomSheetFragment.newSingleLegInstance((getOrCreateSubscription() as ImpactOptionChainSubscription).getMode(), row.getConId().getUniqueKey(), symbol, "SingleSidedOptionsChain")
                                    .apply {
                                        m_fragmentListener = onDetailInteractionListener
                                        show(childFragmentManager, ImpactOptionDetailBottomSheetFragment.TAG)
                                    }
                            }
                            in 1..5 -> {
                                val conidExchange = row.getConId().getUniqueKey()
                                onDetailInteractionListener.onAddToStrategy(conidExchange)
                            }
                            else -> {
                                Toast.makeText(context, R.string.IMPACT_MAX_LEGS_AMOUNT_SELECTED, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
            }
        }
    }

    /**
     * Hands the price marker to the table.
     */
    override fun divider(): ImpactMarkerDecoration {
        return m_priceItemDecoration
    }

    /**
     * Same as the id lookup above, but by tag; an empty list means the toolbar or the tagged view
     * is missing.
     */
    override fun findViewInToolbar(tag: String): List<View> {
        val targetView = m_twsToolBar?.findViewWithTag<View>(tag)
        val res = ArrayList<View>()

        targetView?.let { res.add(targetView) }

        return res
    }

    /**
     * Removes only the views this fragment added, then forgets them.
     */
    override fun clearToolbarToolViews() {
        val toolBar = m_twsToolBar ?: return

        for (view in m_toolBarCustomViews) {
            toolBar.removeToolView(view)
        }

        m_toolBarCustomViews.clear()
    }

    /**
     * Inflates against the toolbar without attaching, tags the view, adds it through addToolView
     * and records it for clearToolbarToolViews; without a toolbar it returns an empty list.
     */
    override fun addToolbarCustomToolView(p_id: Int, p_viewWidth: Int, p_viewId: Int, p_parentGravity: Int, leftMargin: Int, rightMargin: Int, tag: String?): List<View> {
        val control = m_twsToolBar
        val res = ArrayList<View>()

        if (control != null) {
            val custView = layoutInflater.inflate(p_id, control, false)
            custView.tag = tag
            control.addToolView(custView, p_viewWidth, p_viewId, p_parentGravity, leftMargin, rightMargin)
            m_toolBarCustomViews.add(custView)
            res.add(custView)
        }
        return res
    }

    override fun setTitle(p_title: String, p_titleId: Int) {
        m_twsToolBar?.setTitleText(p_title)
    }

    override fun setNavigationType(p_defaultDrawable: TwsToolbar.NavDefaultDrawable?) {
        m_twsToolBar?.setNavigationType(p_defaultDrawable)
    }

    fun toolbar(): TwsToolbar? {
        return m_twsToolBar
    }

    /**
     * Posted so it can be called from any thread; it needs m_handler to be set first, as
     * onCreateViewGuarded does.
     */
    override fun showProgressBar() {
        m_handler.post { super.showProgressBar() }
    }

    /**
     * Keeps an open detail sheet in step with the selection: no legs dismisses it, one leg
     * re-initialises it in place, and two or more request a combo identifier with
     * RE_INITIALIZE_CURRENT, the mode named by a branch of displayMultiLegOptionDetailBottomSheet.
     */
    fun updateDetailsBottomSheet() {
        val comboLegsList = selectedComboLegsList
        when (comboLegsList.size) {
            0 -> {
                (childFragmentManager.findFragmentByTag(ImpactOptionDetailBottomSheetFragment.TAG) as BottomSheetDialogFragment?)?.dismiss()
            }
            1 -> {
                // The sign of the stored size gives the side: -2 gives SELL and 3 gives BUY; a
                // size of 0 also gives SELL.
                val legSize = comboLegsList[0].value
                val mode = when {
                    legSize > 0 -> ImpactOptionChainSubscription.Mode.BUY
                    else -> ImpactOptionChainSubscription.Mode.SELL
                }
                ImpactOptionDetailBottomSheetFragment.buildArguments(
                    mode,
                    comboLegsList[0].key,
                    false,
                    0,
                    legSize,
                    "SingleSidedOptionsChain"
                ).apply {
                    val fragment =
                        (childFragmentManager.findFragmentByTag(ImpactOptionDetailBottomSheetFragment.TAG) as ImpactOptionDetailBottomSheetFragment?)
                    // Only an already shown sheet is re-initialised; when none is found nothing
                    // happens.
                    fragment?.reinitializeWithNewData(this)
                }
            }
            else -> {
                (getOrCreateSubscription() as ImpactOptionChainSubscription).requestComboIdentifier(comboLegsList, ImpactOptionChainSubscription.ComboDisplayMode.RE_INITIALIZE_CURRENT)
            }
        }
    }

    /**
     * Parses the parent combo from the identifier, swaps in each selected leg with its signed size
     * as ratio, and serializes the result. Each key must match a leg contract of the parent,
     * because replaceLeg uses first, which throws NoSuchElementException when nothing matches.
     */
    private fun adjustComboLegRatios(

        comboIdentifier: ComboIdentifier,
        comboLegs: List<LabelValuePair>
    ): String {
        // Get the [comboIdentifier] ...
        val parentCombo: ComboContract = ComboContract(comboIdentifier.conidEx, false)
        // Get the legs for the Parent Combo [parentCombo] ...
        val comboLeg = parentCombo.legs
        // convert to [ComboContract] ...
        comboLegs.forEach { leg: LabelValuePair ->
            val selectedCombo: ComboContract = ComboContract(leg.key)
            // Replace [selectedCombo] in [comboLeg] with the leg's ratio
            replaceLeg(
                comboLegs = comboLeg,
                with = selectedCombo,
                ratio = leg.value
            )
        }
        return ComboContract.serialize(parentCombo)
    }

    /**
     * Removing and re-inserting at the same index keeps the leg order while replacing its ratio.
     */
    private fun replaceLeg(
        comboLegs: MutableList<ComboContract.ComboLeg>,
        with: ComboContract,
        ratio: Int
    ) {
        val selectedLeg: ComboContract.ComboLeg? = comboLegs.first { it.contract == with }
        val index: Int = comboLegs.indexOf(selectedLeg)
        comboLegs.remove(selectedLeg)
        comboLegs.add(index, ComboContract.ComboLeg(with, ratio))
    }

    private fun findDetailsBottomSheetFragment(): ImpactOptionDetailBottomSheetFragment? =
        (childFragmentManager
            .findFragmentByTag(ImpactOptionDetailBottomSheetFragment.TAG) as ImpactOptionDetailBottomSheetFragment?)

    /**
     * Acts only while resumed; in any other state the call is dropped and nothing is queued, since
     * a sheet shown after state saving would fail.
     */
    fun displayMultiLegOptionDetailBottomSheet(
        comboIdentifier: ComboIdentifier,
        comboLegs: List<LabelValuePair>,
        displayMode: ComboDisplayMode,
        changedRatio: Int = 1
    ) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            when (displayMode) {
                // Rebuilds the open sheet's arguments from the adjusted combo; with no sheet open
                // nothing is shown.
                ComboDisplayMode.RE_INITIALIZE_CURRENT -> {
                    ImpactOptionDetailBottomSheetFragment.buildArguments(
                        null,
                        adjustComboLegRatios(comboIdentifier, comboLegs),
                        false,
                        0,
                        0,
                        "SingleSidedOptionsChain"
                    ).run {
                        findDetailsBottomSheetFragment()?.let { it.reinitializeWithNewData(this) }
                    }
                }

                // Opens a new sheet with the ratio-adjusted combo and a fresh listener.
                ComboDisplayMode.NEW_MULTI_LEG -> {
                    ImpactOptionDetailBottomSheetFragment.newMultiLegInstance(
                        null,
                        adjustComboLegRatios(comboIdentifier, comboLegs),
                        false,
                        0,
                        0,
                        "SingleSidedOptionsChain"
                    ).apply {
                        m_fragmentListener = createOnOptionDetailFragmentListener()
                        show(childFragmentManager, ImpactOptionDetailBottomSheetFragment.TAG)
                    }
                }

                // Roll-over uses the identifier's conidEx as it is, with the flag set to true and
                // changedRatio, which defaults to 1.
                ComboDisplayMode.ROLL_OVER -> {
                    val conIdEx = comboIdentifier.conidEx
                    ImpactOptionDetailBottomSheetFragment.newMultiLegInstance(
                        null,
                        conIdEx,
                        true,
                        0,
                        changedRatio,
                        "SingleSidedOptionsChain"
                    ).apply {
                        m_fragmentListener = createOnOptionDetailFragmentListener()
                        show(childFragmentManager, ImpactOptionDetailBottomSheetFragment.TAG)
                    }
                }
            }
        }
    }

    // Callbacks on click events from details BottomSheet
    private fun createOnOptionDetailFragmentListener(): ImpactOptionDetailBottomSheetFragment.FragmentListener = object : ImpactOptionDetailBottomSheetFragment.FragmentListener {
        // Deselects the leg in the table and the subscription, then updates the counter and the
        // sheet; with no legs left updateDetailsBottomSheet dismisses it.
        override fun onLegDeleted(conIdEx: String) {
            val currentAdapter = currentAdapter as QuotesAdapter
            toggleRow(currentAdapter, conIdEx) { contract ->
                (getOrCreateSubscription() as ImpactOptionChainSubscription).toggleContract(contract)
                updateSelectedCount()
                updateDetailsBottomSheet()
            }
        }

        // Each selected row is toggled back before the map is cleared, because the keys are read
        // from that map.
        override fun onClearAllLegs() {
            val contractsKeys = (getOrCreateSubscription() as ImpactOptionChainSubscription).selectedContracts.keys
            val currentAdapter = currentAdapter as QuotesAdapter
            contractsKeys.forEach {
                toggleRow(currentAdapter, it.toString(), null)
            }
            (subscription as ImpactOptionChainSubscription?)?.clearSelectedContracts()
            updateSelectedCount()
        }

        // Goes through toggleRow, then stores the new quantity and refreshes the sheet from the
        // updated selection.
        override fun onLegSizeChanged(conIdEx: String, changedLegSize: Int) {
            val currentAdapter = currentAdapter as QuotesAdapter
            toggleRow(currentAdapter, conIdEx) { contract ->
                (getOrCreateSubscription() as ImpactOptionChainSubscription).updateSelectedQuantity(contract, changedLegSize)
                updateDetailsBottomSheet()
            }
        }

        // Also used by onListItemClick for the second to sixth leg; it toggles the row and the
        // contract, then updates the counter.
        override fun onAddToStrategy(conIdEx: String) {
            val currentAdapter = currentAdapter as QuotesAdapter
            toggleRow(currentAdapter, conIdEx) { contract ->
                (getOrCreateSubscription() as ImpactOptionChainSubscription).toggleContract(contract)
                updateSelectedCount()
            }
        }

        // Looks up the record through Control, flips the busy flag of the matching row only if the
        // adapter has one, then always runs the callback with a new ComboContract for the same
        // key.
        fun toggleRow(adapter: QuotesAdapter, conIdEx: String, afterToggleExec: ((ComboContract) -> Unit)?) {
            val record = Control.getInstance().getRecord(ComboContract(conIdEx))
            adapter.findRowForRecord(record)?.let {
                it.setBusy(!it.isBusy())
                adapter.notifyRowChanged(it)
            }
            afterToggleExec?.invoke(ComboContract(conIdEx))
        }
    }

    /**
     * isReloadPending is set to true once the disclaimer is shown, and the tag check avoids a
     * second copy, so the disclaimer is shown once until that flag is reset.
     */
    private fun showDisclaimerIfNeeded() {
        if (isAdded && !(getOrCreateSubscription() as ImpactOptionChainSubscription).isReloadPending) {
            childFragmentManager.let { fragmentManager ->
                fragmentManager.findFragmentByTag(ImpactOptionChainDisclaimerBottomSheet.tag()) ?: run {
                    ImpactOptionChainDisclaimerBottomSheet.create().show(
                        fragmentManager,
                        ImpactOptionChainDisclaimerBottomSheet.tag()
                    )
                    (getOrCreateSubscription() as ImpactOptionChainSubscription).isReloadPending = true
                }
            }
        }
    }

    /**
     * One leg opens a sheet for that contract with the side and size taken from its signed value;
     * any other count requests a NEW_MULTI_LEG combo identifier.
     */
    private fun showLegDetails() {
        val comboLegsList = selectedComboLegsList
        when (comboLegsList.size) {
            1 -> {
                val legSize = comboLegsList[0].value
                val mode: ImpactOptionChainSubscription.Mode = when {
                    legSize > 0 -> ImpactOptionChainSubscription.Mode.BUY
                    else -> ImpactOptionChainSubscription.Mode.SELL
                }
                ImpactOptionDetailBottomSheetFragment.newMultiLegInstance(
                    mode,
                    comboLegsList[0].key,
                    false,
                    legSize,
                    0,
                    "SingleSidedOptionsChain"
                ).apply {
                    m_fragmentListener = createOnOptionDetailFragmentListener()
                    show(childFragmentManager, ImpactOptionDetailBottomSheetFragment.TAG)
                }

            }
            else -> {
                (getOrCreateSubscription() as ImpactOptionChainSubscription).requestComboIdentifier(comboLegsList, ImpactOptionChainSubscription.ComboDisplayMode.NEW_MULTI_LEG)
            }
        }
    }

    /**
     * Adapter of the expiry date selector
     */
    class ExpiryAdapter(context: Context, val subscription: ImpactOptionChainSubscription) :
        SelectableAdapter<SelectableAdapter.SelectableViewHolder, ExpirationData>(1, 1) {

        /**
         * Inflater taken from the context passed in, used for every expiry cell.
         */
        private val m_inflater: LayoutInflater = context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater
        /**
         * Replaced as a whole by setExpiries; it starts empty, so the selector shows nothing until
         * expiries load.
         */
        private var m_expiries: List<ExpirationData> = ArrayList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectableAdapter.SelectableViewHolder {
            val layout = m_inflater.inflate(R.layout.impact_transaction_history_page_item, parent, false)
            return SelectableAdapter.SelectableViewHolder(layout, this)
        }

        /**
         * Parses the API date; dates outside the current year also show a two-digit year after an
         * apostrophe, since a doubled quote in a SimpleDateFormat pattern is a literal apostrophe.
         */
        override fun onBindViewHolder(holder: SelectableAdapter.SelectableViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            val expiry = getItem(position)
            val parsedDate: Date = DateFormats.apiDate.parse(
                expiry.date
            )
            val c = Calendar.getInstance()
            c.time = parsedDate

            val displayedDate: String
            if (c[Calendar.YEAR] != Calendar.getInstance()[Calendar.YEAR]) {
                displayedDate = SimpleDateFormat("MMM d''yy").format(c.time)
            } else {
                displayedDate = SimpleDateFormat("MMM d").format(c.time)
            }


            // Non-regular expiries get a trailing W drawn as a half-size superscript over just
            // that last character; a trading class is appended in parentheses in both branches.
            if (!expiry.isRegular) {
                val wStr = "${displayedDate}W"
                val builder = SpannableStringBuilder(wStr)
                builder.setSpan(SuperscriptSpan(), wStr.length - 1, wStr.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                builder.setSpan(RelativeSizeSpan(0.5f), wStr.length - 1, wStr.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                if (CommonUtils2.isNotEmpty(expiry.tradingClass)) {
                    builder.append(" (" + expiry.tradingClass + ")")
                }

                (holder.itemView as TextView).text = builder
            } else {
                val dateText = if (CommonUtils2.isNotEmpty(expiry.tradingClass)) {
                    "$displayedDate (${expiry.tradingClass})"
                } else {
                    displayedDate
                }

                (holder.itemView as TextView).text = dateText
            }
        }

        override fun getItemCount(): Int {
            return m_expiries.size
        }

        override fun getItem(position: Int): ExpirationData {
            return m_expiries[position]
        }

        /**
         * Returns -1 when the expiry is null or not in the current list.
         */
        override fun indexOfItem(selectedExpiry: ExpirationData?): Int {
            return m_expiries.indexOf(selectedExpiry)
        }

        /**
         * Under auto-select only regular expiries are kept, so a selected non-regular expiry is
         * not found by indexOfItem.
         */
        fun setExpiries(expiries: List<ExpirationData>) {
            this.m_expiries = if (subscription.isExpirationAutoSelect)
                expiries.filter { it.isRegular }
            else
                expiries

            notifyDataSetChanged()
        }

    }


    /**
     * Base for one market-data cell: the container must hold views with ids market_data_name and
     * market_data_value. Subclasses only supply formatValue.
     */
    abstract class MarketDataValue(labelRes: Int, val container: View, val hideWhenEmpty: Boolean = true) {
        val valueText: TextView

        init {
            container.findViewById<TextView>(R.id.market_data_name).setText(labelRes)
            valueText = container.findViewById<TextView>(R.id.market_data_value)
        }

        /**
         * Sets the value text and, unless hideWhenEmpty is false, hides the whole container when
         * the value is null or empty.
         */
        fun bindRecord(record: Record) {
            val formattedValue: String? = formatValue(record)
            valueText.text = formattedValue
            if (hideWhenEmpty) {
                BaseUIUtil.setVisible(container, CommonUtils2.isNotEmpty(formattedValue))
            }
        }

        /**
         * @return record formatted value or empty String to hide the whole column
         */
        abstract fun formatValue(record: Record): String?
    }

    override val defaultViewModelCreationExtras: CreationExtras
        get() = super<HasDefaultViewModelProviderFactory>.defaultViewModelCreationExtras

    /**
     * Returns this fragment as the ToolbarHost, which onViewCreatedGuarded passes to
     * ImpactFeature.showExchangeChooser.
     */
    override fun accessor(): ToolbarHost = this

    override fun accountChooserRespectPrivacyMode(): Boolean = super<BaseActivityDelegate>.accountChooserRespectPrivacyMode()

    override fun configItemsList() = super<ConfigMenuHost>.configItemsList()

    override fun configItemsPresent(): Boolean = super<ConfigMenuHost>.configItemsPresent()

    override fun dismissPageConfigurationDialog() {
        super<ConfigMenuHost>.dismissPageConfigurationDialog()
    }

    override fun displayImportDialog(): Boolean = super<RootContainerActivity.RootFragment>.displayImportDialog()

    override fun enableImpactTradeLaunchpad(): Boolean = super<RootContainerActivity.RootFragment>.enableImpactTradeLaunchpad()

    override fun extraDataForPersistent(): String = super<BaseActivityDelegate>.extraDataForPersistent()

    override fun getTelemetryAppComponent(): TelemetryAppComponent = super<BaseActivityDelegate>.getTelemetryAppComponent()

    override fun getTitleView(): Int = super<RootContainerActivity.RootFragment>.getTitleView()

    override fun navigateAway(runnable: Runnable?): Boolean = super<RootContainerActivity.RootFragment>.navigateAway(runnable)

    override fun notifiesTelemetry(): Boolean = super<BaseActivityDelegate>.notifiesTelemetry()

    override fun onFyisUpdated(): Boolean = super<RootContainerActivity.RootFragment>.onFyisUpdated()

    override fun onResultCancel() = super<BaseActivityDelegate>.onResultCancel()

    override fun processTradeLaunchpadClick(type: OrdersTradesPageType?): Boolean = super<RootContainerActivity.RootFragment>.processTradeLaunchpadClick(type)

    override fun containsPartitions(): Boolean = super<RootContainerActivity.RootFragment>.containsPartitions()

    override fun loggerName(): String = super<LoggerNameProvider>.loggerName()

    override fun reconfigureIfNeeded(bundle: Bundle?): Boolean = super<BaseActivityDelegate>.reconfigureIfNeeded(bundle)

    override fun supportsBottomSheetConfigMenu(): Boolean = super<ConfigMenuHost>.supportsBottomSheetConfigMenu()

    override fun subscribeOnActivityResume(): Boolean = super<RootContainerActivity.RootFragment>.subscribeOnActivityResume()

    override fun canProvideQuotes(): Boolean = super<QuotesActivity2>.canProvideQuotes()

    override fun allowFeedback(): Boolean = super<FeedbackPolicy>.allowFeedback()

    override fun beforeThreeDotMenuAction() = super<RootContainerActivity.RootFragment>.beforeThreeDotMenuAction()

    override fun finishedOnIncorrectStartup() = super<RootContainerActivity.RootFragment>.finishedOnIncorrectStartup()

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean = super<RootContainerActivity.RootFragment>.onKeyDown(keyCode, event)

    override fun onNavMenuClick(view: View?): Boolean? = super<RootContainerActivity.RootFragment>.onNavMenuClick(view)

    override fun allowNotificationsOnToolbar(): Boolean = super<BaseActivityDelegate>.allowNotificationsOnToolbar()

    /**
     * Left empty, so no configure item is added to the toolbar.
     */
    override fun addConfigureToToolbar() {}

    companion object {
        const val BUNDLE_ROLLED_CONTRACT_MODE = "BUNDLE_ROLLED_CONTRACT_MODE"
        const val SETTINGS_TAG = "settings"
        const val FAIL_DIALOG_TEXT_KEY = "fail_dialog_text_key"

        /**
         * Expanded levels passed to setAllExpandedLevel: ASK_MODE for buy and BID_MODE for sell.
         */
        val ASK_MODE = 0
        val BID_MODE = 1

        /**
         * Instance-state keys written in onSaveInstanceGuarded and read in onCreateViewGuarded.
         */
        private val MKT_DATA_EXPANDED = "mkt_data_expanded"
        private val PRICE_DECORATION_SCROLLED = "price_decoration_scrolled"
    }

}
