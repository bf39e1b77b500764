/*
 * Shows a bottom sheet with quotes, legs, minimum investment and order actions for one option
 * contract or a multi-leg combo, all built from the Record that Control returns for the combo id
 * passed in the arguments. onCreate reads the arguments through initData, and onViewCreated then
 * binds views and wires buttons through initUI; after that the host pushes live data in through
 * updateFromRecordUi, updateLegsFromRecordUi and updateUiFromUnderlyingRecord. User actions leave
 * the sheet either through FragmentListener callbacks or by starting the order activity with an
 * Intent, and in both cases the sheet is dismissed. Watchlist toggling always works on the first
 * quote page held by WatchlistManager. A FragmentLogic receives the lifecycle events, and the
 * subscription is keyed by this class nested under the host's key.
 */
package atws.impact.options.details

import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.AsyncActivityHost
import atws.activity.base.BaseActivityDelegate
import atws.activity.base.FragmentLogic
import atws.app.R
import atws.impact.options.ImpactOptionChainSubscription
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.RoRwSwitchContext
import atws.shared.activity.base.RoRwSwitchLogic
import atws.shared.activity.quotes.QuotePageType
import atws.shared.fenlemex.WatchlistToCcpStorageMgr
import atws.shared.persistent.QuotePagePersistentItem
import atws.shared.ui.ImpactOptionDetailDividendView
import atws.shared.ui.ImpactOptionGreekView
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import atws.shared.util.QuoteFormatUtil
import app.contract3.ComboContract
import app.contract3.SecType
import app.orders.Contract
import control.Control
import control.Record
import app.impact.legs.ImpactLegsAdapter
import app.impact.legs.OptionDetailSubscription
import app.navigation.AppPlatformHolder
import contract.item.QuotePersistentItem
import app.quotes2.QuotesSubscription
import app.resources.AndroidResources
import app.platform.SubscriptionManager
import utils.CommonUtils2
import app.ui.AppUiUtil
import common.BaseUtils
import utils.Callback
import utils.NumberUtils
import app.watchlist.sync.WatchlistManager
import kotlin.math.absoluteValue

/**
 * Extension of TwsBottomSheetDialogFragment for impact option detail.
 * Contract is a [Record]
 */
class ImpactOptionDetailBottomSheetFragment : TwsBottomSheetDialogFragment(), BaseActivityDelegate<FragmentActivity> {

    /**
     * Looked up from Control for m_conIdEx in initData. updateFromRecordUi ignores any record that
     * is not equal to this one.
     */
    private lateinit var m_record: Record
    /**
     * Parsed from ARG_CON_ID_EX. For combos, its legs carry the signed ratios that initUI turns
     * into a side and a size for each leg.
     */
    private lateinit var m_conIdEx: ComboContract
    /**
     * Visible only when the leg list holds more than one leg. updateFromRecordUi checks this
     * visibility before writing the total.
     */
    private lateinit var m_comboTotalPriceTV: TextView
    private lateinit var m_changePercentTV: TextView
    private lateinit var m_priceTV: TextView
    private lateinit var m_volumeTodayValueTV: TextView
    private lateinit var m_openInterestValueTV: TextView
    private lateinit var m_impliedVolatilityTV: TextView
    private lateinit var m_addToWatchListIV: ImageView
    private lateinit var m_titleTV: TextView
    private lateinit var m_minInvestmentTV: TextView
    private lateinit var m_minInvestmentStampTV: TextView
    private lateinit var m_ivPercentileValueTV: TextView
    private lateinit var m_strategyMinInvestmentTV: TextView
    private lateinit var m_legListAdapter: ImpactLegsAdapter
    private lateinit var m_strategyMinInvestmentStamp: TextView
    private lateinit var m_greekView: ImpactOptionGreekView
    private lateinit var m_dividendView: ImpactOptionDetailDividendView
    private lateinit var m_bottomOrderSectionContainer: View
    /**
     * Set only for single-leg sheets, or for multi-leg sheets whose record has no related records.
     * It stays null for real combos, so the sec-type enablement check is skipped for them.
     */
    private var m_createOrderBtn: View? = null

    /**
     * The handlers for clear-all, add-to-strategy, leg delete and leg resize dereference this with
     * !!, so the host sets it before the user can tap them.
     */
    var m_fragmentListener: FragmentListener? = null

    /**
     * Resolved from theme attributes in initUI and used to tint the BUY or SELL prefix of the
     * title.
     */
    private var m_buyColor: Int = 0
    private var m_sellColor: Int = 0
    /**
     * Rollover replaces the title with a fixed summary, hides the leg editing buttons and makes a
     * combo order use m_rolloverSize.
     */
    private var m_rollOverOption: Boolean = false
    private lateinit var m_orderOriginator: String
    /**
     * The default is overwritten in initData: the flag is true only when the order origin equals
     * "SingleSidedOptionsChain". It gates add-to-strategy and the leg editing buttons.
     */
    private var m_optionChainOrderOriginator: Boolean = true

    private lateinit var m_logic: FragmentLogic
    /**
     * Null means the title gets no side prefix and orders are placed with side 'B'.
     */
    private var m_mode: ImpactOptionChainSubscription.Mode? = null
    private var m_underlying: String? = null
    /**
     * newSingleLegInstance stores true here and buildArguments stores false.
     */
    private var m_singleLegMode = true // Single Leg or Multi Leg Detail bottom sheet
    /**
     * Stored as an absolute value; the side comes from m_mode.
     */
    private var m_singleLegSize = 1
    /**
     * Read only by orderCombo, and only when m_rollOverOption is set.
     */
    private var m_rolloverSize = 1

    /**
     * Returns null when the storage is null or has no quote pages; otherwise returns the page at
     * index 0.
     */
    private fun getFirstQuotePage(): QuotePagePersistentItem? {
        return WatchlistManager.getStorage()?.quotePages?.takeIf { it.isNotEmpty() }?.let { it[0] }
    }

    /**
     * In rollover mode the summary string is returned whatever the mode. With mode SELL the text
     * becomes the SELL string, a space and the description, and only the first SELL.length
     * characters are colored with m_sellColor.
     */
    private fun getTitle(): CharSequence? {
        if (m_rollOverOption) {
            return AndroidResources.getString(R.string.ROLLOVER_SUMMARY)
        }
        val buyOrSellStampData: String?
        val buyOrSellStampColor: Int
        when (m_mode) {
            ImpactOptionChainSubscription.Mode.BUY -> {
                buyOrSellStampColor = m_buyColor
                buyOrSellStampData = AndroidResources.getString(R.string.BUY)
            }

            ImpactOptionChainSubscription.Mode.SELL -> {
                buyOrSellStampColor = m_sellColor
                buyOrSellStampData = AndroidResources.getString(R.string.SELL)
            }

            else -> {
                buyOrSellStampColor = 0
                buyOrSellStampData = null
            }
        }
        // With no mode, the plain description is returned, which may be null.
        return if (buyOrSellStampData == null) {
            m_record.descriptionText
        } else {
            val text = "$buyOrSellStampData ${m_record.descriptionText.orEmpty()}"
            val spannableText = SpannableString(text)
            spannableText.setSpan(ForegroundColorSpan(buyOrSellStampColor), 0, buyOrSellStampData.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            spannableText
        }
    }

    /**
     * Filled lazily by getSubscription. locateSubscription returns it as is.
     */
    private var m_subscription: OptionDetailSubscription? = null

    override fun getFragment() = this

    /**
     * When attached, the key nests under the host's key; this needs the activity to be an
     * AsyncActivityHost. When detached, the key stands alone.
     */
    override fun createSubscriptionKey(): BaseSubscription.SubscriptionKey {
        val activity = activity
        return if (activity != null) {
            val parentKey = (activity as AsyncActivityHost).createSubscriptionKey()
            BaseSubscription.SubscriptionKey(ImpactOptionDetailBottomSheetFragment::class.java.name, parentKey)
        } else {
            BaseSubscription.SubscriptionKey(ImpactOptionDetailBottomSheetFragment::class.java.name)
        }
    }

    /**
     * First reuses a subscription already registered under the same key in SubscriptionManager,
     * and only then creates a new one for m_record. m_record must already be set by initData.
     */
    override fun getSubscription(): BaseSubscription<*>? {
        if (m_subscription == null) {
            m_subscription = SubscriptionManager.getSubscription(createSubscriptionKey()) as OptionDetailSubscription?
            if (m_subscription == null) {
                m_subscription = OptionDetailSubscription(createSubscriptionKey(), m_record)
            }
        }
        return m_subscription
    }

    /**
     * Unlike getSubscription, this never creates a subscription and returns null until one is
     * cached.
     */
    override fun locateSubscription(): BaseSubscription<*>? {
        return m_subscription
    }

    override fun onPrepareDialog(id: Int, dialog: Dialog?, args: Bundle?) = false

    /**
     * Returns null for every id; views are looked up on the inflated root inside initUI instead.
     */
    override fun findViewById(id: Int): View? {
        return null
    }

    /**
     * initData runs before any view exists, so initUI can rely on the record, the mode and the
     * flags being set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        m_logic = FragmentLogic(this)
        initData()
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(
            R.layout.impact_option_details_bottom_sheet_fragment, container, false
        )
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI(view, savedInstanceState)
    }

    /**
     * Also runs again from reinitialize after new arguments are merged in. The keys must match
     * those written by the companion builders, and a missing ARG_CON_ID_EX or order origin throws
     * on !!.
     */
    private fun initData() {
        requireArguments().apply {
            m_mode = getSerializable(ARG_LEG_MODE) as ImpactOptionChainSubscription.Mode?
            m_conIdEx = ComboContract(getString(ARG_CON_ID_EX)!!)
            m_record = Control.getInstance().getRecord(m_conIdEx)
            m_underlying = getString("atws.activity.symbol")
            m_singleLegMode = getBoolean(ARG_SINGLE_LEG_MODE)
            // A stored size of -3 becomes 3 here; the side is carried separately by m_mode.
            m_singleLegSize = getInt(ARG_SINGLE_LEG_SIZE).absoluteValue
            m_rollOverOption = getBoolean(ARG_ROLL_OVER_OPTION)
            // Unlike the single-leg size, this value is kept with its sign as given.
            m_rolloverSize = getInt(ARG_ROLLOVER_SIZE)
            m_orderOriginator = getString("atws.act.contractdetails.orderOrigin")!!
            m_optionChainOrderOriginator = m_orderOriginator == "SingleSidedOptionsChain"
        }
    }

    /**
     * Each lifecycle override calls super first and then forwards the event to m_logic.
     */
    override fun onDestroy() {
        super.onDestroy()
        m_logic.onFragmentDestroy()
    }

    override fun onPause() {
        super.onPause()
        m_logic.onFragmentPause()
    }

    override fun onResume() {
        super.onResume()
        m_logic.onFragmentResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        m_logic.onSaveState()
    }

    override fun onStop() {
        super.onStop()
        m_logic.onFragmentStop()
    }

    /**
     * Binds views, sets visibility by mode and wires the click handlers. reinitialize calls it
     * again with a null state, which forces the performance child fragment to be replaced.
     */
    private fun initUI(view: View, savedInstanceState: Bundle?) {
        m_titleTV = view.findViewById(R.id.title)

        m_minInvestmentTV = view.findViewById(R.id.min_investment)
        m_minInvestmentStampTV = view.findViewById(R.id.min_investment_stamp)

        m_ivPercentileValueTV = view.findViewById(R.id.iv_percentile_value)
        m_volumeTodayValueTV = view.findViewById(R.id.volume_today_value)
        m_openInterestValueTV = view.findViewById(R.id.open_interest_value)
        m_impliedVolatilityTV = view.findViewById(R.id.implied_volatility_value)
        m_addToWatchListIV = view.findViewById(R.id.add_to_watchlist)

        m_greekView = view.findViewById(R.id.greek_section)
        m_dividendView = view.findViewById(R.id.dividend_section)
        // The listener fires on every layout pass. Writing layoutParams requests another layout,
        // so the margin is only changed when it differs from the section's height; otherwise every
        // pass would trigger another one.
        m_bottomOrderSectionContainer = view.findViewById<View>(R.id.bottom_order_section).apply {
            // keep the scrolling content above the bottom order section
            viewTreeObserver.addOnGlobalLayoutListener {
                val newHeight = height
                val scrollingView = view.findViewById<View>(R.id.scrolling_view)
                val layoutParams = scrollingView.layoutParams as ViewGroup.MarginLayoutParams
                if (newHeight != layoutParams.bottomMargin) {
                    layoutParams.bottomMargin = newHeight
                    scrollingView.layoutParams = layoutParams
                }
            }
        }
        m_strategyMinInvestmentTV = view.findViewById(R.id.min_investment_strategy_value)
        m_strategyMinInvestmentStamp = view.findViewById(R.id.min_investment_strategy_stamp)

        val addAnotherLegBtn = view.findViewById<View>(R.id.add_another_leg)
        val clearAllLegBtn = view.findViewById<View>(R.id.clear_all_legs)


        // Leg editing is offered only when the sheet comes from the single-sided options chain and
        // is not a rollover. "Add another leg" only dismisses the sheet.
        if (m_rollOverOption || !m_optionChainOrderOriginator) {
            addAnotherLegBtn.visibility = View.GONE
            clearAllLegBtn.visibility = View.GONE
            view.findViewById<View>(R.id.clear_all_leg_divider).visibility = View.GONE
        } else {
            addAnotherLegBtn.setOnClickListener {
                dismiss()
            }

            clearAllLegBtn.setOnClickListener {
                // The listener clears the legs before the sheet is dismissed.
                m_fragmentListener!!.onClearAllLegs()
                dismiss()
            }
        }

        m_comboTotalPriceTV = view.findViewById(R.id.combo_total_price)

        m_priceTV = view.findViewById(R.id.price)
        m_changePercentTV = view.findViewById(R.id.change_percent)

        initAddToWatchList()

        m_buyColor = BaseUIUtil.getThemeColorForView(view, R.attr.impact_blue)
        m_sellColor = BaseUIUtil.getThemeColorForView(view, R.attr.impact_red)

        val legsRecyclerView = view.findViewById<RecyclerView>(R.id.leg_list)
        // This uses the same condition that hides the leg editing buttons.
        val showMultipleLeg = m_rollOverOption || !m_optionChainOrderOriginator
        m_legListAdapter = ImpactLegsAdapter(showMultipleLeg, deleteLeg(), changeLegSize())
        // With no item animator, rows change in place when they are refreshed on each update.
        legsRecyclerView.itemAnimator = null
        legsRecyclerView.adapter = m_legListAdapter
        // Clears legs left from an earlier initUI run. In single-leg mode the list stays empty.
        m_legListAdapter.setLegs(emptyList())
        // initUI can run more than once through reinitialize, so the divider is added only the
        // first time.
        if (legsRecyclerView.itemDecorationCount < 1) {
            val dividerItemDecoration =
                DividerItemDecoration(legsRecyclerView.context, DividerItemDecoration.VERTICAL)
            val drawable = AppCompatResources.getDrawable(view.context, R.drawable.impact_preference_list_divider)!!
            dividerItemDecoration.setDrawable(drawable)
            legsRecyclerView.addItemDecoration(dividerItemDecoration)
        }
        val singleLegDivider = view.findViewById<View>(R.id.single_leg_divider)
        if (!m_singleLegMode) {
            // With no related records, the record itself forms one leg, which needs a non-null
            // m_mode. Otherwise each related record is matched to a leg of m_conIdEx, and records
            // without a matching leg are dropped. A ratio of -2 gives SELL with size 2; a ratio of
            // 1 gives BUY with size 1.
            val contractList: List<ImpactLegsAdapter.Leg> = if (m_record.relatedRecords.isEmpty()) {
                listOf(ImpactLegsAdapter.Leg(m_record, m_mode!!, m_singleLegSize))
            } else {
                m_record.relatedRecords.mapNotNull { legRecord ->
                    val leg = m_conIdEx.findLeg(ComboContract(legRecord.conidEx))
                    leg?.let {
                        val mode = if (leg.ratio < 0) ImpactOptionChainSubscription.Mode.SELL else ImpactOptionChainSubscription.Mode.BUY
                        val size = leg.ratio.absoluteValue
                        ImpactLegsAdapter.Leg(legRecord, mode, size)
                    }
                }
            }
            m_legListAdapter.setLegs(contractList)
            view.findViewById<View>(R.id.multi_leg_container).visibility = View.VISIBLE
            singleLegDivider.visibility = View.GONE

            m_bottomOrderSectionContainer.visibility = View.VISIBLE

            // Places a combo order when related records exist, and a single-contract order
            // otherwise.
            val createOrderBtn = m_bottomOrderSectionContainer.findViewById<View>(R.id.strategy_create_order)
            createOrderBtn.setOnClickListener {
                if (m_record.relatedRecords.isEmpty()) {
                    order()
                } else {
                    orderCombo()
                }
            }
            // Only the single-contract case keeps a reference, so the sec-type check can enable
            // the button once the record fills in.
            if (m_record.relatedRecords.isEmpty()) {
                m_createOrderBtn = createOrderBtn
            }
            m_comboTotalPriceTV.visibility =
                if (contractList.size > 1) View.VISIBLE else View.GONE
        } else {
            // Single-leg layout: the header is shown and the bottom order section is hidden, so
            // ordering goes through the inline create_order button.
            view.findViewById<View>(R.id.single_leg_header_container).visibility = View.VISIBLE
            singleLegDivider.visibility = View.VISIBLE

            m_bottomOrderSectionContainer.visibility = View.GONE
            view.findViewById<View>(R.id.create_order).apply {
                setOnClickListener {
                    order()
                }
                m_createOrderBtn = this
            }
        }
        // The button stays disabled while the record's sec type is null or unknown.
        // updateFromRecordUi repeats this check on every update.
        m_createOrderBtn?.let {
            it.isEnabled = !SecType.isNullOrUnknown(SecType.fromCode(m_record.secType))
        }

        // Passes the full combo id string to the host, then dismisses the sheet.
        if (m_optionChainOrderOriginator) {
            view.findViewById<View>(R.id.add_to_strategy).apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    m_fragmentListener!!.onAddToStrategy(m_conIdEx.toString())
                    dismiss()
                }
            }
        }

        // This runs only on a fresh start; after a restore, the child fragment manager restores
        // the child itself. Any existing fragment with the tag is removed first, so a reinitialize
        // cannot stack two of them.
        if (savedInstanceState == null) {
            val tag = "TAG_PERFORMANCE_DETAILS"
            childFragmentManager.findFragmentByTag(tag)?.also {
                childFragmentManager.beginTransaction()
                    .remove(it)
                    .commit()
            }
            // Combos pass 1. A single leg passes a signed size: SELL with size 2 gives -2, and BUY
            // with size 2 gives 2.
            val orderSize = if (m_conIdEx.hasLegs()) {
                1
            } else {
                if (m_mode == ImpactOptionChainSubscription.Mode.SELL) -m_singleLegSize.absoluteValue else m_singleLegSize
            }

            val perfDetailsFragment = ImpactOptPerfDetailFragment().apply {
                setData(m_record, orderSize)
            }
            childFragmentManager.beginTransaction()
                .add(R.id.opt_performance_container, perfDetailsFragment, tag)
                .commit()
        }

        // Attaches the help links for the performance graph and the greeks section.
        BaseUIUtil.setLinkText(view.findViewById(R.id.perf_infoSign), "options_profit_probability_performance_graph")
        BaseUIUtil.setLinkText(view.findViewById(R.id.infoSign), "options_greeks")

    }

    /**
     * Every tip other than DEBIT is styled as credit.
     */
    private fun applyDebitCreditStyle(view: TextView, debitCreditTip: BaseUIUtil.DebitCreditTip) {
        if (debitCreditTip == BaseUIUtil.DebitCreditTip.DEBIT) {
            view.text = AndroidResources.getString(R.string.DEBIT)
            view.setBackgroundResource(R.drawable.min_investment_debit_bg)
            view.setTextColor(BaseUIUtil.getThemeColorForView(view, R.attr.common_red_100))
        } else {
            view.setBackgroundResource(R.drawable.min_investment_credit_bg)
            view.setTextColor(BaseUIUtil.getThemeColorForView(view, R.attr.buy_blue_100))
            view.text = AndroidResources.getString(R.string.CREDIT)
        }
    }

    /**
     * The icon is shown and made clickable only when the first page is an editable watchlist;
     * otherwise it keeps the layout's visibility. A checked image means the contract is already on
     * that page.
     */
    private fun initAddToWatchList() {
        val quotePageData = getFirstQuotePage()
        val item = QuotePersistentItem(ComboContract(m_conIdEx.toString()))
        if (isQuotePageAllowed(quotePageData)) {
            val quotes = quotePageData!!.entries
            val isInWatchList = BaseUtils.isNotEmpty(quotes) && WatchlistManager.containsQuote(item, quotes)
            m_addToWatchListIV.setImageResource(
                if (isInWatchList) R.drawable.ic_select_checked else R.drawable.ic_select_add
            )
            m_addToWatchListIV.setOnClickListener { onAddToWatchlist() }
            m_addToWatchListIV.visibility = View.VISIBLE
        }
    }

    /**
     * Passed to the adapter; it forwards the id of the deleted leg to the host.
     */
    private fun deleteLeg(): (String) -> Unit = {
        m_fragmentListener!!.onLegDeleted(it)
    }

    /**
     * Passed to the adapter; it converts the leg's combo id to a string for the host.
     */
    private fun changeLegSize(): (conId: ComboContract, size: Int) -> Unit = { legConIdEx, size ->
        m_fragmentListener!!.onLegSizeChanged(legConIdEx.toString(), size)
    }

    /**
     * Requires a page that is non-null, not read-only and of type WATCHLIST.
     */
    private fun isQuotePageAllowed(quotePageData: QuotePagePersistentItem?): Boolean {
        return quotePageData != null && !quotePageData.isReadOnly && quotePageData.pageType == QuotePageType.WATCHLIST
    }

    /**
     * The first page is read again at tap time. A page with isChecked set is first added by id
     * asynchronously, and the toggle runs only on success; otherwise the toggle runs at once. On
     * failure the user sees a snackbar and the reason is logged.
     */
    private fun onAddToWatchlist() {
        val quotePageData = getFirstQuotePage()
        if (isQuotePageAllowed(quotePageData)) {
            val callback = object : Callback<Any> {
                override fun onSuccess(p: Any?) {
                    onAddToWatchlistInt(quotePageData!!)
                }

                override fun onError(reason: String) {
                    val strMsg = AndroidResources.getString(R.string.IMPACT_ERROR_ADDING_TO_WATCHLIST)
                    showSnackbar(strMsg)
                    BaseUtils.logErrorMessage("callback fail reason=$reason")
                }
            }
            if (quotePageData!!.isChecked) {
                WatchlistToCcpStorageMgr.addWatchlistById(quotePageData.symbol, callback)
            } else {
                callback.onSuccess(null)
            }
        }
    }

    /**
     * Waits for watchlist snapshots and then, once the UI is ready, resolves the page again
     * through findPage, skipping it if it no longer resolves. After a successful toggle, the pages
     * are saved and the icon is updated on the UI.
     */
    private fun onAddToWatchlistInt(quotePageData: QuotePagePersistentItem) {
        val liPageTb2Item = listOf(quotePageData).map { WatchlistManager.findPage(it) }
        WatchlistToCcpStorageMgr.runAfterSnapshots(liPageTb2Item, Runnable {
            BaseUIUtil.runWhenReady {
                val liPageItem = liPageTb2Item.mapNotNull { item -> WatchlistManager.findPage(item) }
                if (liPageItem.isNotEmpty()) {
                    val checked = addOrRemoveQuoteToPage(liPageItem[0])
                    if (checked != null) {
                        WatchlistManager.getStorage().saveQuotePagesIfModified {
                            BaseUIUtil.runWhenReady {
                                m_addToWatchListIV.setImageResource(
                                    if (checked) R.drawable.ic_select_checked else R.drawable.ic_select_add
                                )
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * A true result is reported as added and false as removed, and both mark the primary panel as
     * loading. A null result is reported as an error. The result is returned so the caller can
     * choose the icon.
     */
    private fun addOrRemoveQuoteToPage(quotePageData: QuotePagePersistentItem): Boolean? {
        val checked = WatchlistManager.addOrRemoveQuote(
            QuotePersistentItem(ComboContract(m_conIdEx.toString())), quotePageData
        )
        if (checked != null) {
            SubscriptionManager.getPrimaryPanel()?.setLoadingFlag(true)
            val textToShow = if (checked) AndroidResources.getString(R.string.IMPACT_ADDED_TO_WATCHLIST) else AndroidResources.getString(R.string.IMPACT_CONTRACT_REMOVED_FROM_WATCHLIST)
            showSnackbar(textToShow)
        } else {
            val strMsg = AndroidResources.getString(R.string.IMPACT_ERROR_ADDING_TO_WATCHLIST)
            showSnackbar(strMsg)
        }
        return checked
    }

    /**
     * Builds a single-contract order from the record's conidEx and sec type. The underlying falls
     * back to the record's symbol when the argument is null or empty. Nothing happens unless the
     * activity is a RoRwSwitchContext, and in that case the sheet stays open.
     */
    private fun order() {
        val mode = SecType.fromCode(m_record.secType)
        val underlying = if (m_underlying.isNullOrEmpty()) m_record.underlyingSymbol else m_underlying
        val quoteItem = QuotePersistentItem.Builder(ComboContract(m_record.conidEx))
            .setUnderlying(underlying)
            .setSecType(mode.code)
            .build()
        val contractDetailsData = Contract(quoteItem)
        val activity = activity
        if (activity is RoRwSwitchContext) {
            // Only SELL maps to 'S'; BUY and a null mode both map to 'B'.
            val orderSide = if (m_mode == ImpactOptionChainSubscription.Mode.SELL) 'S' else 'B'
            val intent = Intent(activity, AppPlatformHolder.getActivityRouter().getOrderActivityClass()).apply {
                putExtra("atws.contractdetails.data", contractDetailsData)
                putExtra("atws.act.contractdetails.orderSize", m_singleLegSize.toDouble())
                putExtra("atws.act.contractdetails.orderSide", orderSide)
                putExtra("atws.act.contractdetails.orderOrigin", m_orderOriginator)
            }

            RoRwSwitchLogic.startActivityWithResult(activity, intent, null)
            // The order screen is launched first; then the sheet is dismissed and the host's legs
            // are cleared.
            dismissAndClearSelection()
        }
    }

    /**
     * Orders the whole combo as a BAG, using the underlying as its trading class. The size is 0.0
     * unless this is a rollover, where a rolloverSize of 3 gives 3.0.
     */
    private fun orderCombo() {
        val underlying = if (m_underlying.isNullOrEmpty()) m_record.underlyingSymbol else m_underlying
        val quoteItem = QuotePersistentItem.Builder(m_conIdEx)
            .setUnderlying(underlying)
            .setSecType(SecType.BAG.code)
            .setTradingClass(underlying)
            .build()
        val contractDetailsData = Contract(quoteItem)

        val activity = activity
        if (activity is RoRwSwitchContext) {
            val orderSide = if (m_mode == ImpactOptionChainSubscription.Mode.SELL) 'S' else 'B'
            val orderSize = if (m_rollOverOption) m_rolloverSize.toDouble() else 0.0
            val intent = Intent(activity, AppPlatformHolder.getActivityRouter().getOrderActivityClass()).apply {
                putExtra("atws.contractdetails.data", contractDetailsData)
                putExtra("atws.act.contractdetails.orderSize", orderSize)
                putExtra("atws.act.contractdetails.orderSide", orderSide)
                putExtra("atws.act.contractdetails.orderOrigin", m_orderOriginator)
            }

            RoRwSwitchLogic.startActivityWithResult(activity, intent, null)
            dismissAndClearSelection()
        }
    }

    /**
     * Keys missing from newArgs keep their old values in the merged bundle. The view must already
     * exist, because reinitialize calls requireView.
     */
    fun reinitializeWithNewData(newArgs: Bundle) {
        requireArguments().putAll(newArgs)
        reinitialize()
    }

    /**
     * Forwards a leg record update to the adapter, which refreshes the matching row.
     */
    fun updateLegsFromRecordUi(record: Record) {
        m_legListAdapter.refreshLegFor(record)
    }

    /**
     * The underlying's record drives the IV percentile and the dividend section, not the option's
     * own record.
     */
    fun updateUiFromUnderlyingRecord(record: Record) {
        m_ivPercentileValueTV.text = record.impliedVolPercentile()
        m_dividendView.bind(record)
    }

    /**
     * Updates for any other record are ignored. For m_record, this refreshes enablement, greeks,
     * quotes, the change, the title and the minimum investment.
     */
    fun updateFromRecordUi(record: Record) {
        if (m_record == record) {
            m_createOrderBtn?.let {
                it.isEnabled = !SecType.isNullOrUnknown(SecType.fromCode(m_record.secType))
            }
            m_greekView.bind(m_record)

            // The total uses the ask and is written only while the total is visible and the ask
            // parses.
            val comboPrice = m_record.ask
            val comboPriceObj = NumberUtils.parseDoubleSafe(comboPrice)
            if (m_comboTotalPriceTV.visibility == View.VISIBLE && comboPriceObj != null) {
                val price = NumberUtils.format(comboPriceObj)
                m_comboTotalPriceTV.text = AndroidResources.getFormattedString(
                    R.string.TOTAL_PRICE,
                    QuoteFormatUtil.formatQuotePrice(price, m_record.currency)
                )
            }

            m_openInterestValueTV.text = m_record.openInterest
            m_volumeTodayValueTV.text = m_record.volume
            m_impliedVolatilityTV.text = m_record.impliedVolatility
            m_priceTV.text = QuoteFormatUtil.formatQuotePrice(m_record.lastPrice, m_record.currency)

            // A value starting with a digit gets a plus sign, so "1.25%" becomes "+1.25%", while
            // "-0.5%" stays as it is. The whole string, suffix included, takes the negative or
            // positive theme color, and the view is left untouched when there is no text.
            var todayChange = record.changePercent
            if (CommonUtils2.hasText(todayChange)) {
                //for positive change add '+'
                todayChange = if (todayChange!!.first().isDigit()) {
                    "+$todayChange"
                } else {
                    todayChange
                }

                val val2String = SpannableString("$todayChange ${AndroidResources.getString(R.string.TODAY_LOWERCASE)}")
                val color = if (BaseUIUtil.isNegative(todayChange))
                    BaseUIUtil.getThemeColor(context, R.attr.negative)
                else
                    BaseUIUtil.getThemeColor(context, R.attr.positive)
                val2String.setSpan(ForegroundColorSpan(color), 0, val2String.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                m_changePercentTV.text = BaseUIUtil.forceLTRTextDirection(val2String)
            }

            m_titleTV.text = getTitle()

            // Minimum investment is the multiplier times the ask for BUY, or times the bid
            // otherwise; a multiplier of 100 and an ask of 1.25 give 125. A zero or max-long
            // multiplier, or a price that does not parse, hides the figures instead.
            val multiplier = m_record.multiplier.toLong()
            val priceString = if (m_mode == ImpactOptionChainSubscription.Mode.BUY) m_record.ask else m_record.bid
            val priceObj = NumberUtils.parseDoubleSafe(priceString)
            if (!BaseUtils.isZeroOrMaxLong(multiplier) && priceObj != null) {
                try {
                    val minInvestmentVal = multiplier * priceObj
                    val priceText = BaseUIUtil.forceLTRTextDirection(
                        QuoteFormatUtil.formatQuotePrice(NumberUtils.format(minInvestmentVal), m_record.currency)
                    )
                    val minInvestmentLabel = AndroidResources.getString(R.string.MIN_INVESTMENT)
                    val spannableText = SpannableString("$minInvestmentLabel $priceText")
                    spannableText.setSpan(StyleSpan(Typeface.BOLD), minInvestmentLabel.length, spannableText.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                    m_minInvestmentStampTV.visibility = View.VISIBLE
                    // The top stamp asks BaseUIUtil with the side. The strategy stamp uses only
                    // the sign: a negative value gives CREDIT, and zero or a positive value gives
                    // DEBIT.
                    val debitCreditTip = BaseUIUtil.getDebitCreditTip(if (m_mode == ImpactOptionChainSubscription.Mode.BUY) 'B' else 'S', minInvestmentVal)
                    applyDebitCreditStyle(m_minInvestmentStampTV, debitCreditTip)
                    m_minInvestmentTV.visibility = View.VISIBLE
                    m_minInvestmentTV.text = spannableText

                    m_strategyMinInvestmentStamp.visibility = View.VISIBLE
                    val debitCreditTipStrategy = if (minInvestmentVal < 0) BaseUIUtil.DebitCreditTip.CREDIT else BaseUIUtil.DebitCreditTip.DEBIT
                    applyDebitCreditStyle(m_strategyMinInvestmentStamp, debitCreditTipStrategy)
                    m_strategyMinInvestmentTV.visibility = View.VISIBLE
                    m_strategyMinInvestmentTV.text = priceText
                } catch (e: NumberFormatException) {
                    BaseUtils.logErrorMessage("ImpactOptionDetailBottomSheetFragment.updateFromRecordUi can't parse string to double. multiplier: $multiplier price: $priceObj")
                }
            } else {
                // The single-leg figures collapse with GONE, while the strategy figures use
                // INVISIBLE and keep their space in the layout.
                m_minInvestmentStampTV.visibility = View.GONE
                m_minInvestmentTV.visibility = View.GONE


                m_strategyMinInvestmentStamp.visibility = View.INVISIBLE
                m_strategyMinInvestmentTV.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * The order matters: initData must run first so that initUI and setRecord see the new record.
     * The null state makes initUI replace the performance fragment.
     */
    private fun reinitialize() {
        initData()
        initUI(requireView(), null)
        (getSubscription() as OptionDetailSubscription?)?.setRecord(m_record)
    }

    /**
     * The sheet is dismissed first, then the host's legs are cleared if a listener is set.
     */
    private fun dismissAndClearSelection() {
        dismiss()
        m_fragmentListener?.onClearAllLegs()
    }

    /**
     * Implemented by the host. The ids it receives are combo id strings.
     */
    interface FragmentListener {
        fun onLegDeleted(legId: String)
        fun onClearAllLegs()
        fun onLegSizeChanged(legId: String, size: Int)
        fun onAddToStrategy(contractId: String)
    }

    /**
     * Passes the fragment's root view, which is null once the view is gone.
     */
    private fun showSnackbar(message: String) {
        AppUiUtil.showSnackOrToast(view as ViewGroup?, message)
    }

    /**
     * These keys must match the ones initData reads.
     */
    companion object {
        private const val ARG_LEG_MODE = "ARG_LEG_MODE"
        private const val ARG_CON_ID_EX = "ARG_CON_ID_EX"
        private const val ARG_SINGLE_LEG_MODE = "ARG_SINGLE_LEG_MODE"
        private const val ARG_SINGLE_LEG_SIZE = "ARG_SINGLE_LEG_SIZE"
        private const val ARG_ROLLOVER_SIZE = "ARG_ROLLOVER_SIZE"
        private const val ARG_ROLL_OVER_OPTION = "ARG_ROLL_OVER_OPTION"

        @JvmField
        val TAG: String = ImpactOptionDetailBottomSheetFragment::class.java.simpleName

        /**
         * This builder always sets multi-leg mode and stores no symbol, so orders take the
         * record's underlying symbol.
         */
        fun buildArguments(
            mode: ImpactOptionChainSubscription.Mode? = null,
            conIdEx: String,
            rollOverOption: Boolean = false,
            rolloverSize: Int = 1,
            singleLegSize: Int = 1,
            orderOriginator: String
        ) = Bundle().apply {
            putString(ARG_CON_ID_EX, conIdEx)
            putSerializable(ARG_LEG_MODE, mode)
            putBoolean(ARG_SINGLE_LEG_MODE, false)
            putBoolean(ARG_ROLL_OVER_OPTION, rollOverOption)
            putInt(ARG_ROLLOVER_SIZE, rolloverSize)
            putInt(ARG_SINGLE_LEG_SIZE, singleLegSize)
            putString("atws.act.contractdetails.orderOrigin", orderOriginator)
        }

        @JvmStatic
        @JvmOverloads
        fun newMultiLegInstance(
            mode: ImpactOptionChainSubscription.Mode? = null,
            conIdEx: String,
            rollOverOption: Boolean = false,
            singleLegSize: Int = 1,
            rolloverSize: Int = 1,
            orderOriginator: String
        ) = ImpactOptionDetailBottomSheetFragment().apply {
            // The positional order here matches buildArguments, which lists rolloverSize before
            // singleLegSize, unlike this function's own parameter order.
            arguments = buildArguments(mode, conIdEx, rollOverOption, rolloverSize, singleLegSize, orderOriginator)
        }

        /**
         * The mode is required here, the size is fixed at 1 and the symbol is stored as the
         * order's underlying.
         */
        @JvmStatic
        fun newSingleLegInstance(
            mode: ImpactOptionChainSubscription.Mode,
            conIdEx: String,
            symbol: String?,
            orderOriginator: String
        ) = ImpactOptionDetailBottomSheetFragment().apply {
            arguments = Bundle().apply {
                putSerializable(ARG_LEG_MODE, mode)
                putString(ARG_CON_ID_EX, conIdEx)
                putString("atws.activity.symbol", symbol)
                putBoolean(ARG_SINGLE_LEG_MODE, true)
                putInt(ARG_SINGLE_LEG_SIZE, 1)
                putString("atws.act.contractdetails.orderOrigin", orderOriginator)
            }
        }
    }
}
